package com.solbetro.roprocam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * An on/off switch of the settings page; its look comes from the button drawable in the layout.
 */
public class CheckSwitchButton extends CheckBox {
    public CheckSwitchButton(Context context) {
        super(context);
    }

    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
