package c.c.a.b.q;

import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class b_2 extends c_2 {
	

	public b_2(ImageView imageView) {
		super(imageView);
	}

	@Override
	public View d() {
		return (ImageView) super.d();
	}
	
	// Reads an int field of ImageView by reflection; 0 when unset or unreadable
	public static int f(Object owner, String fieldName) {
		int fieldValue = 0;
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue2 = (Integer) field.get(owner);
			// Zero and Integer.MAX_VALUE both count as unset, giving 0.
			if (fieldValue2 > 0 && fieldValue2 < Integer.MAX_VALUE) {
				fieldValue = fieldValue2;
			}
		} catch (Exception e) {
			// Any failure, such as a missing field, is reported here and yields 0.
			c.c.a.c.c_2.c(e);
		}
		return fieldValue;
	}
	
	@Override
	public int a() {
		int callMaxHeight = super.a();
		// Falls back to the view's own limit only when the parent gives none and a view is still
		// held.
		if (callMaxHeight <= 0) {
			ImageView view = (ImageView) a.get();
			if (view != null) {
				return f(view, "mMaxHeight");
			}
		}
		return callMaxHeight;
	}
	
	@Override
	public int c() {
		int callMaxWidth = super.c();
		if (callMaxWidth <= 0) {
			ImageView view = (ImageView) a.get();
			if (view != null) {
				return f(view, "mMaxWidth");
			}
		}
		return callMaxWidth;
	}
}
