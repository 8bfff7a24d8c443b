/*
 * Converts density-independent pixels to device pixels with the context's display metrics.
 */
package app.util;

import android.content.Context;
import android.util.TypedValue;

/** Unit conversion. */
public final class DisplayUnits {
    private DisplayUnits() {
    }

    /** dp to px. */
    public static int dpToPx(Context context, float dp) {
        // The cast truncates, e.g. 10.5 dp at density 1.5 is 15.75, giving 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
