/*
 * Shows one line of text that scrolls as an endless marquee; isFocused is overridden to report
 * focusToScroll, so the marquee runs without real focus, and setFocusToScroll also sets the
 * selected state.
 */
package b00li.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line text that scrolls as a marquee while focusToScroll is set (the default). */
public class MarqueenTextView extends TextView {

    public boolean focusToScroll = true;

    public MarqueenTextView(Context context) {
        this(context, null);
    }

    public MarqueenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without limit.
        setMarqueeRepeatLimit(-1);
    }

    public void setFocusToScroll(boolean scroll) {
        focusToScroll = scroll;
        setSelected(scroll);
    }

    @Override
    public boolean isFocused() {
        return focusToScroll;
    }
}
