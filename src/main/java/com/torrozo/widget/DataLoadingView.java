/*
 * A RelativeLayout subclass adding nothing beyond the XML inflation constructor.
 */
package com.torrozo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DataLoadingView extends RelativeLayout {
	public DataLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
