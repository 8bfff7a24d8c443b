package c.c.a.b.q;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/** Holds a view weakly and tells its size: a() height, c() width, d() the view. */
public class c_2 {
	protected Reference<View> a;

	public c_2(View view) {
		a = new WeakReference<>(view);
	}

	public int a() {
		View view = a.get();
		if (view == null) {
			return 0;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		return view.getHeight() > 0 ? view.getHeight() : (params != null && params.height > 0 ? params.height : 0);
	}

	public int c() {
		View view = a.get();
		if (view == null) {
			return 0;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		return view.getWidth() > 0 ? view.getWidth() : (params != null && params.width > 0 ? params.width : 0);
	}

	public View d() {
		return a.get();
	}
}
