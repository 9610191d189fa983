/*
 * Wraps a title-less Dialog that ignores taps outside it; its show and close calls can be repeated
 * freely.
 */
package com.solbetro.roprocam.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog that shows the given layout while a request runs.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, int layout) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        // Checked first so repeated calls neither show the dialog twice nor dismiss one that is
        // already closed.
        if (!isShowing()) {
            show();
        }
    }

    public void closeDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
