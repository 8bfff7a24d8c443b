package com.torrozo;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while the app's requests travel on worker threads. */
public final class Wait {
    private Wait() {
    }

    /** Idles the main looper until the condition holds (at most 10 s of real time). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** The text of the latest toast: the app's own toast view (ToastHelper) or a plain one. */
    public static String toastText() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View v = ShadowToast.getLatestToast().getView();
        TextView t = v == null ? null : (TextView) v.findViewById(R.id.tvToastContent);
        return t != null ? t.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
