/*
 * Inflates common_title_bar into a RelativeLayout and gives pages setters for its three parts:
 * visibility, title text, left image and left click, plus a top margin.
 */
package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zxkeji.ltg.R;

/**
 * A page's title bar: a left button, the title and a right button.
 */
public class TitleBarView extends RelativeLayout {
    private ImageView btnLeft;
    private TextView titleText;
    private TextView btnRight;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated views become children of this bar, so the lookups below read them from it.
        LayoutInflater.from(context).inflate(R.layout.common_title_bar, this, true);
        btnLeft = (ImageView) findViewById(R.id.title_btn_left);
        titleText = (TextView) findViewById(R.id.title_text);
        btnRight = (TextView) findViewById(R.id.title_btn_right);
    }

    /**
     * Each argument is a View visibility constant such as View.VISIBLE or View.GONE, applied to
     * the left button, the title and the right button in that order.
     */
    public void setCommonTitle(int leftVisibility, int titleVisibility, int rightVisibility) {
        btnLeft.setVisibility(leftVisibility);
        titleText.setVisibility(titleVisibility);
        btnRight.setVisibility(rightVisibility);
    }

    public void setTitleText(int resId) {
        titleText.setText(resId);
    }

    public void setTitleTextStr(String text) {
        titleText.setText(text);
    }

    public void setBtnLeftImage(int resId) {
        btnLeft.setImageResource(resId);
    }

    public void setBtnLeftOnclickListener(View.OnClickListener listener) {
        btnLeft.setOnClickListener(listener);
    }

    /** Moves the bar down by the given height, e.g. below a translucent status bar. */
    public void setTitleTopMaging(int top) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the bar is attached getLayoutParams gives null, and a parent whose params carry
        // no margins fails this check as well; in either case the call does nothing.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = top;
            // Set again so the changed margin is laid out.
            setLayoutParams(params);
        }
    }
}
