/*
 * Builds a menu tile by inflating lu_main_part into itself and forwards taps to one optional
 * listener.
 */
package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zxkeji.ltg.R;

/**
 * A main menu tile: an image with a title. A tap is handed to the custom click listener.
 */
public class LuMainPartView extends FrameLayout {

    public interface customClickListener {
        void onClick(View view);
    }

    private ImageView imageView;
    private TextView titleView;
    private customClickListener clickListener;

    public LuMainPartView(Context context) {
        this(context, null);
    }

    public LuMainPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching the layout to this view makes its image and title children of the tile, which
        // is why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.lu_main_part, this, true);
        imageView = (ImageView) findViewById(R.id.main_part_image);
        titleView = (TextView) findViewById(R.id.main_part_title);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap is ignored.
                if (clickListener != null) {
                    // The tile itself is passed, so one listener shared by several tiles can tell
                    // which one was tapped.
                    clickListener.onClick(LuMainPartView.this);
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * A later call replaces the earlier listener; null turns taps off.
     */
    public void setCustomClickListener(customClickListener listener) {
        clickListener = listener;
    }
}
