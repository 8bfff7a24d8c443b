package com.torrozo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Waits and looks used by the VOD screen tests. */
final class VodScreens {
    private VodScreens() {
    }

    /** Runs the main looper in 16 ms frames until the condition holds (at most 400 frames). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Stores an account, opens the VOD home, clicks its nav row at position and opens the screen that click starts. */
    static <T extends Activity> T fromHomeNav(int position, Class<T> screen) throws Exception {
        AppHost.start();
        TestAccounts.store(RuntimeEnvironment.getApplication(), 300);
        BonatvVODActivity home = Robolectric.setupActivity(BonatvVODActivity.class);
        assertTrue(until(() -> home.navList.getChildCount() > position));
        click(home.navList, position);
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Clicks the row at position as the user would, with its on-screen view. */
    static void click(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Presses the key in the screen's focused window, as the device does: an arrow no view takes moves the focus. */
    static void press(Activity screen, int code) {
        ViewRootImpl root = screen.getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
