/*
 * Wraps an AlertDialog whose body is a view inflated from a layout resource, and tracks whether it
 * has been shown and whether a show is pending. requestShow does the first display through
 * showWithWidth, which sizes the view full-screen or at a given width; later requests only call
 * show() again. Cancelling and dismissDialog both go through hideDialog, which clears the pending
 * flag so a later requestShow can display the dialog again.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torrozo.R;

public class ContentDialog {

    public boolean dimDisabled = false;
    public View contentView;
    public boolean throwOnHide;
    public boolean shown;
    public boolean showRequested;
    public AlertDialog dialog;
    public DialogInterface.OnCancelListener cancelListener;
    public boolean fullscreen;
    public Handler handler;
    /**
     * The fullscreen flag picks the DialogFullscreen theme here and later picks the layout
     * parameters in showWithWidth.
     */
    public ContentDialog(Context context, int source, boolean fullscreen) {

        AlertDialog.Builder builder =
                (fullscreen
                        ? new AlertDialog.Builder(context, R.style.DialogFullscreen)
                        : new AlertDialog.Builder(context));
        dialog = builder.create();

        // Inflated with no parent, so the layout's root params are not applied; showWithWidth
        // supplies them.
        contentView = LayoutInflater.from(context).inflate(source, null);

        shown = false;
        throwOnHide = false;
        // A no-argument Handler binds to the looper of the thread running this constructor, so the
        // task posted in hideDialog runs there.
        handler = new Handler();
        showRequested = false;
        this.fullscreen = fullscreen;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel resets showRequested before the optional cancelListener is told.
                hideDialog();
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
    }

    /**
     * width is a pixel size or a LayoutParams constant such as WRAP_CONTENT; it is ignored when
     * fullscreen, where the view fills both axes.
     */
    public final void showWithWidth(int width) {

        shown = true;
        if (fullscreen) {
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.show();
            dialog.setContentView(contentView, layoutParams);
        } else {
            dialog.show();

            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog.setContentView(contentView, layoutParams);
        }
        // Clearing these window flags lets the dialog's views take focus and bring up the soft
        // keyboard.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        if (dimDisabled) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.0f;

            dialog.getWindow().setAttributes(lp);

        }
    }

    public void dismissDialog() {
        hideDialog();
        dialog.dismiss();
    }

    public void hideDialog() {
        dialog.hide();
        showRequested = false;

        // If throwOnHide is still set when the posted task runs, it throws on the handler's thread.
        if (throwOnHide) {
            // Posting at the front of the queue makes the check run before other pending messages;
            // because the flag is read again inside, clearing throwOnHide before then means
            // nothing is thrown.
            handler.postAtFrontOfQueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (throwOnHide) {
                                throw new DismissedException();
                            }
                        }
                    });
        }
    }

    public void setBackgroundRes(int source) {
        if (dialog == null) {
            return;
        }

        // 0 stands for no resource and gives the window a transparent background.
        if (source == 0) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } else {
            dialog.getWindow().setBackgroundDrawableResource(source);
        }
    }

    /**
     * Later calls are ignored until hideDialog clears showRequested; only the first call lays out
     * the view through showWithWidth with WRAP_CONTENT width, and later calls show the existing
     * window.
     */
    public void requestShow()
    {
        if (showRequested)
        {
            return;
        }
        showRequested = true;
        if ( !shown )
            showWithWidth(
                ViewGroup.LayoutParams.WRAP_CONTENT );
        else
            dialog.show();
    }
    public static class DismissedException extends RuntimeException {
        public DismissedException() {
        }
    }
}
