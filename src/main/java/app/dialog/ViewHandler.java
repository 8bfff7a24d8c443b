package app.dialog;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A main-looper handler that keeps the view it works for. */
public class ViewHandler extends Handler {
    public final View view;

    public ViewHandler(View view) {
        super(Looper.getMainLooper());
        this.view = view;
    }
}
