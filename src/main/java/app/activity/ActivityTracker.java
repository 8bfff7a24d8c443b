package app.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Start-of-onCreate hook of every screen: records the activity (weakly, so a finished screen can
 * still be collected).
 */
public class ActivityTracker {
    public static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public static synchronized void add(Activity activity) {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        activities.add(new WeakReference<Activity>(activity));
    }
}
