package a.a.a.a;

import android.content.Context;
import android.util.TypedValue;

/** Unit conversion. */
public final class a_2 {
    private a_2() {
    }

    /** dp to px. */
    public static int g(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
