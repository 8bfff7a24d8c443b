package b00li.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view of the app's screens (user center, diagnose). */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
