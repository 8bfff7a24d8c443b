/*
 * A key-pad view that fills itself with a centred grid of keys, taking its column count and key
 * labels from resources. The adapter, item click listener and key listener are each constructed
 * with this widget, so they can reach its public keyMap, columnCount and stored callback.
 * setTypeFace stores the typeface and restyles the key label in each grid child that currently
 * exists.
 */
package com.torrozo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.widget.CustomGridView;

import app.search.ui.KeyPadAdapter;
import app.search.ui.KeyPadItemClickListener;
import app.search.ui.KeyPadKeyListener;

import com.torrozo.R;

public class KeyPadWidget extends RelativeLayout {
	/**
	 * keypadGrid为指定的CustomGridView对象
	 */
	public CustomGridView keypadGrid = new CustomGridView(getContext());
	/**
	 * typeface为设置KeyPad的字体类型
	 */
	public Typeface typeface;
	/**
	 * keyDownCallback是OnKeyDownCallback类型的对象
	 */
	public OnKeyDownCallback keyDownCallback;
	public int columnCount;
	public String[] keyMap;
	/**
	 * 构造方法(非默认)
	 * @param context 为该对象设置xml信息的上下文环境
	 * @param attrs 创建布局的参数
	 */
	public KeyPadWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 增加Rules
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// 保持Grid View的Column Counts
		columnCount = getResources().getInteger(R.integer.keypad_column_counts);
		// keypadGrid was created by its field initializer right after super returned, so it
		// already exists and has a context here.
		keypadGrid.setNumColumns(columnCount);
		
		keypadGrid.setLayoutParams(params);
		// A transparent selector drops the grid's default highlight.
		keypadGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		addView(keypadGrid);
		// keyMap is filled before the adapter is built with this widget.
		keyMap = getResources().getStringArray(R.array.dictionary_key_map);
		
		keypadGrid.setDataAndView(new KeyPadAdapter(this), R.layout.key_pad_view_item);
		keypadGrid.setOnItemClickListener(new KeyPadItemClickListener(this));
		keypadGrid.setOnKeyListener(new KeyPadKeyListener(this));
	}
	
	/**
	 * OnKeyDownCallback接口
	 *
	 */
	public interface OnKeyDownCallback {
		
	}
	
	public void setOnKeyDownCallback(OnKeyDownCallback keyDownCallback) {
		this.keyDownCallback = keyDownCallback;
	}

	/**
	 * 设置KeyPad的字体类型
	 * @param tf 字体类型
	 */
	public void setTypeFace(Typeface tf) {
		
		this.typeface = tf;
		// 如果typeface为空
		if (typeface == null) return;
		// 如果keypadGrid为空
		if (keypadGrid == null) return;
		
		if (keypadGrid.getCount() > 0) {
			// getChildAt returns null past the last child view, so such positions are skipped and
			// only existing key views are restyled.
			int count = keypadGrid.getCount();
			// 遍历TextView
			for (int i = 0; i < count; i++) {
				// 返回指定索引的子View
				View v = keypadGrid.getChildAt(i);
				// 如果ViewGroup为空就跳过
				if (v == null) continue;
				// 如这里tv 变量就包含应用程序在res/layout中定义的名为tv_keycode的textview的信息
				TextView tv = (TextView) v.findViewById(R.id.tv_keycode);
				if (tv == null) continue;
				tv.setTypeface(typeface);
			}
		}
	}

}
