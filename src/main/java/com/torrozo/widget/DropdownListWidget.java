/*
 * A Spinner that loads its rows from the android:entries string array and maps the chosen row to a
 * numeric type code returned by getType. Each row view is inflated fresh by the inner adapter,
 * which tags it with its position and title and applies the shared typeface field. setTypeFace
 * updates that field and restyles rows already built. The first selection callback, which a
 * Spinner fires when it first lays out, is absorbed by the initialized flag, so only later choices
 * change type.
 */
package com.torrozo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrozo.R;

import java.util.ArrayList;
import java.util.Collections;

public class DropdownListWidget extends Spinner implements AdapterView.OnItemSelectedListener {
	
	public Boolean initialized = false;
	public Typeface typeface;
	public int entriesResId = 0;
	/**
	 * Starts at 1, the code that row 0 maps to, so it matches the initial selection.
	 */
	public int type = 1;
	
	/**
	 * 构造函数(指定上下文和属性集合),用于从XML中加载参数
	 * @param context
	 * @param attrs
	 */
	public DropdownListWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int attCount = attrs.getAttributeCount();
		for (int i = 0; i < attCount; i++) {
			String attName = attrs.getAttributeName(i);
			if (attName.equals("entries")) {
				// Only a resource id in the android namespace is read; a literal value or a
				// missing attribute gives 0.
				entriesResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", attName, 0);
			} 
		}
		
		ArrayList<String> entryList = new ArrayList<String>();
		// With no entries attribute the adapter gets an empty list.
		Collections.addAll(entryList, entriesResId != 0 ? getResources().getStringArray(entriesResId) : new String[0]);
		
		DropdownAdapter adapter = new DropdownAdapter(getContext(), R.layout.adapter_spinner, entryList, getResources());
		setAdapter(adapter);
		setOnItemSelectedListener(this);
		
		// setPopupBackgroundResource exists only from API 16, so older devices keep the default
		// popup background.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			setPopupBackgroundResource(R.color.search_spinner_type_background);
		}
	}
	
	public int getType(){
		return this.type;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {
		if( initialized ){
			Integer position = Integer.parseInt(view.getTag(R.string.meta_position).toString().trim());
			String title = view.getTag(R.string.meta_title).toString().trim();
			
			// Row 0 gives type 1, row 1 gives type 0, and row 2 or any later row gives type 2.
			switch( i ){
			case 0:
				type = 1;
				break;
			case 1:
				type = 0;
				break;
			case 2:
			default:
				type = 2;
				break;
			}
		}else{
			initialized = true;
			return;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
		
	}

	public void setTypeFace(Typeface typeface) {
		this.typeface = typeface;
		
		if (getAdapter() == null) return;
		if (this.typeface == null) return;
		
		// drop down item
		int count = getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			// getItemView ignores convertView, so each call inflates a new row; rows built later
			// still take the typeface from the field set above.
			View v = getAdapter().getDropDownView(i, null, null);
			TextView tv = (TextView) v.findViewById(R.id.list_item);
			if (tv != null)
				tv.setTypeface(this.typeface);
		}
		
		// selected item
		View v = getSelectedView();
		if( v!=null ){
			TextView tv = (TextView) v.findViewById(R.id.list_item);
			if (tv != null)
				tv.setTypeface(this.typeface);
		}
	}
	
	public class DropdownAdapter extends ArrayAdapter {
		public LayoutInflater inflater;
		public ArrayList items;
		
		public DropdownAdapter(Context context, int textViewResourceId, ArrayList<String> items, Resources res) {
			super(context, textViewResourceId, items);
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, parent);
		}
		
		/**
		 * setTag V包括从darray中取出的项目位于项集中的位置和对应的label
		 * @param position
		 * 			项集中的位置
		 * @param parent
		 * 			父视图
		 * @return
		 * 			视图
		 */
		public View getItemView(int position, ViewGroup parent) {
			// Inflated with the parent's layout params but not attached, since the adapter's
			// caller attaches the returned view.
			View v = inflater.inflate(R.layout.adapter_spinner, parent, false);
			
			TextView tv = (TextView) v.findViewById(R.id.list_item);
			tv.setText(items.get(position).toString());
			
			// Position is kept as a string under the meta_position key and the title under
			// meta_title; onItemSelected reads them back with toString, trim and parseInt.
			v.setTag(R.string.meta_position, Integer.toString(position));
			v.setTag(R.string.meta_title, items.get(position).toString());

			if (typeface != null)
				tv.setTypeface(typeface);
			return v;
		}
	}
}
