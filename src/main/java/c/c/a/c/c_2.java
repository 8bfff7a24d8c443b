package c.c.a.c;

import android.util.Log;

/** Log of the image helpers. */
public final class c_2 {
	private c_2() {
	}

	public static void c(Throwable e) {
		Log.e("ImageLoader", "", e);
	}
}
