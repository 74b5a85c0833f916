package com.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small progress dialog: a spinner tinted with a colour resource on a transparent window. The
 * dialog is created on the first run() and reused afterwards.
 */
public class ProgressView {
    private Context context;
    private Dialog dialog;
    private ProgressBar progressBar;
    /**
     * Used when setColor is never called.
     */
    private int color = Color.BLACK;
    private boolean cancelable;

    public ProgressView(Context context) {
        this.context = context;
    }

    /**
     * Takes a colour resource id (such as R.color.loader), not a colour value.
     */
    public void setColor(int colorRes) {
        color = ContextCompat.getColor(context, colorRes);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Shows the dialog with the current colour and cancelable flag; does nothing more when it is
     * already showing.
     */
    public void run() {
        // Built once; later calls reuse the same dialog and bar, so colour and cancelable changes
        // apply on the next run().
        if (dialog == null) {
            progressBar = new ProgressBar(context);
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(progressBar);
            // A transparent window background leaves only the spinner visible, with no dialog
            // frame around it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // SRC_IN keeps the spinner's shape and replaces its colour. It is applied on every run, so
        // a setColor between runs takes effect.
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        dialog.setCancelable(cancelable);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Hides the dialog; safe to call when it was never shown.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
