/*
 * Shows one log as fourteen label/value rows. Each label comes from the Chinese or English array
 * according to PubParam.iLanguage, and each value comes from row logposition of logdata. The label
 * array fixes the row count, so each logdata row needs at least fourteen entries, as
 * LogData.getStr produces.
 */
package com.teltedex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LogSubAdapter extends BaseAdapter{

	String[][] logdata;
	Context context;
	LayoutInflater layoutInflater;
	public int logposition;
	/**
	 * Both label arrays must keep the length and order of the values; the empty last entry pairs
	 * with getStr's empty slot.
	 */
	String[] logitem_cn = new String[] { "开始时间", "持续时间", "里程(km)",
			"最快速度(km/h)", "最快转速(rpm)", "平均速度(km/h)", "最大电压(v)",
			"最小电压(v)", "最大电流(a)", "能耗(w.h)", "百公里能耗(w.h)",
			"电机最高温度(℃)", "控制器最高温度(℃)", "" };
	String[] logitem_en = new String[] { "Start Time", "Duration",
			"Distance(km)", "Max Speed(km/h)", "Max M-Speed(rpm)",
			"Ave Speed(km/h)", "Max Voltage(v)", "Min Voltage(v)",
			"Max Current(a)", "Battery Consumed(w.h)", "100KM Consumption(w.h)",
			"Max Motor Temp(℃)", "Max Ctrl Temp(℃)", "" };
	
	public LogSubAdapter(Context context,String[][] logdata,int logposition){
		this.context=context;
		this.logdata=logdata;
		layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		this.logposition = logposition;
		
	}
	
	@Override
	public int getCount() {
		return logitem_cn.length;
	}

	@Override
	public Object getItem(int arg0) {
		return logdata[logposition][arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the root's XML layout parameters are not applied.
			convertView = layoutInflater.inflate(R.layout.sublist, null);
			// 获得组件实例
			holder = new ViewHolder();
			
			holder.textView1 = (TextView) convertView.findViewById(R.id.textview1);
			holder.textView2 = (TextView) convertView.findViewById(R.id.textview2);
			holder.layout = (LinearLayout)convertView.findViewById(R.id.colorlayout1);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();			
		}
		// Language is read on each bind, so rebinding after a language change relabels rows
		// already shown.
		if ( PubParam.iLanguage == 0) {
			holder.textView1.setText(logitem_cn[position]);
		} else
			holder.textView1.setText(logitem_en[position]);	
		
		
		// The row of logdata shown is chosen by logposition, which the constructor sets and outside
		// code may change because it is public.
		holder.textView2.setText(logdata[logposition][position]);
		
		return convertView;
	}

	/**
	 * Returns the English label whatever the current language.
	 */
	public String getItemName(int position) {
		return logitem_en[position];
	}
	
	public static class ViewHolder {
		public LinearLayout layout;
		public TextView textView1;
		public TextView textView2;
	}

}
