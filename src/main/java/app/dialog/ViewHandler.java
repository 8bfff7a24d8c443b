package app.dialog;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A main-looper handler made for a view; the view itself is not kept. */
public class ViewHandler extends Handler {
    public ViewHandler(View view) {
        super(Looper.getMainLooper());
    }
}
