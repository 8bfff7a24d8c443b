package b00li.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/** The scrolling message strip of the screens; hidden while there is no message. */
public class MarqueenMessge extends MarqueenTextView {

    public MarqueenMessge(Context context) {
        this(context, null);
    }

    public MarqueenMessge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    public void setMessage(String message) {
        setText(message);
        setVisibility(TextUtils.isEmpty(message) ? View.INVISIBLE : View.VISIBLE);
    }
}
