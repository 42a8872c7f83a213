/*
 * Supplies the left list of record start times: each row shows one titles entry in the platform's
 * one-line item layout, and the selected row gets a fixed highlight colour while the rest stay
 * transparent.
 */
package com.teltedex.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The left list of LogActivity: one record start time a row, the selected row highlighted.
 */
public class LogAdapter extends BaseAdapter{

	String[] titles;
	Context context;
	LayoutInflater layoutInflater;
	/**
	 * -1 matches no index, so no row is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public LogAdapter(Context context,String[] titles){
		this.context=context;
		this.titles=titles;
		layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelectedPosition(int position) {
		// Only stored; rows change colour when the list next calls getView.
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView textView;
		if (convertView == null) {
			convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			textView = (TextView) convertView.findViewById(android.R.id.text1);
			// The tag keeps the TextView so a recycled row skips findViewById.
			convertView.setTag(textView);
		}else {
			textView = (TextView) convertView.getTag();
		}
		textView.setText(titles[position]);
		// Set on every call, even to transparent, since a recycled row keeps the colour of the row
		// it showed before.
		convertView.setBackgroundColor(position == selectedPosition ? Color.rgb(0x1A, 0x52, 0x76) : Color.TRANSPARENT);
		return convertView;
	}
}
