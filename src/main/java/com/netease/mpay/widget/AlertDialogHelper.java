/*
 * Wraps one activity so a caller can show a dialog with a single call. The three show methods pass
 * a null title and differ only in their buttons and cancelability; each one ends in buildDialog,
 * which creates the dialog, shows it and returns it so the caller can dismiss it later. Short
 * messages go to ToastView instead. LoadingDialog is only built, so its caller must call show on
 * it.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

/**
 * Message dialogs over one activity, and the loading dialog.
 */
public class AlertDialogHelper {
    private final Activity activity;

    public AlertDialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Cancelable: the back key and touches outside close it, and there is no negative button.
     */
    public AlertDialog showPositiveDialog(String message, String button, DialogInterface.OnClickListener listener) {
        return buildDialog(null, message, button, listener, null, null, true);
    }

    /**
     * Only the button closes it, because the back key and outside touches are both turned off.
     */
    public AlertDialog showNonCancelableDialog(String message, String button, DialogInterface.OnClickListener listener) {
        return buildDialog(null, message, button, listener, null, null, false);
    }

    public AlertDialog showDialog(String message, String positive, DialogInterface.OnClickListener positiveListener,
            String negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return buildDialog(null, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    /**
     * Shows a dialog; a null title or negative button is left out. A button without a listener
     * just closes the dialog.
     */
    public AlertDialog buildDialog(String title, String message, String positive,
            DialogInterface.OnClickListener positiveListener, String negative,
            DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setCancelable(cancelable);
        if (title != null) {
            builder.setTitle(title);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        AlertDialog dialog = builder.create();
        // Outside touches get the same flag as the back key, so a touch outside cancels the dialog
        // exactly when back does.
        dialog.setCanceledOnTouchOutside(cancelable);
        // The dialog is shown before it is returned, so the activity must still have a live window
        // at this point.
        dialog.show();
        return dialog;
    }

    /**
     * A short message that goes away by itself.
     */
    public void showMessage(String message) {
        new ToastView(activity).showMessage(message);
    }

    /**
     * A dialog of the given layout; the text goes into its text view unless it is null.
     */
    public static class LoadingDialog extends Dialog {

        public LoadingDialog(Context context, int layout, int textViewId, String text, boolean cancelable) {
            super(context);
            // This must come before setContentView, because Android throws if a window feature is
            // requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(layout);
            if (text != null) {
                ((TextView) findViewById(textViewId)).setText(text);
            }
            setCancelable(cancelable);
            // Outside touches never cancel it, even when cancelable lets the back key do so.
            setCanceledOnTouchOutside(false);
        }

        public static LoadingDialog create(Activity activity, int layout, int textViewId, String text,
                boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            LoadingDialog dialog = new LoadingDialog(activity, layout, textViewId, text, cancelable);
            // The listener runs only on cancel, that is the back key when the dialog is
            // cancelable, and not on a plain dismiss.
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
