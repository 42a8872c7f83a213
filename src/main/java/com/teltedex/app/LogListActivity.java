/*
 * Lists the log dates read from DBHelper and lets the user open or export each one. Tapping a row
 * starts LogActivity with the date in the "date" extra. Tapping its details text loads that date's
 * LogData list and passes it to ExcelUtil.writeExcel. The top button switches PubParam's language,
 * and the title follows it on each click and in onResume.
 */
package com.teltedex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 日志列表显示
 */
public class LogListActivity extends Activity {

	private ItemAdapter mAdapter;
	private ListView listView;
	private TextView myTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature before setContentView and throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log_list);
		
		ImageButton bt_log = (ImageButton) findViewById(R.id.top_lang_log);
		// The listener uses myTextView, which is assigned below; this works because a click can
		// only arrive after onCreate returns.
		bt_log.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PubParam.getInstance().changeLang();
				if (PubParam.iLanguage == 0) {
					myTextView.setText("日志列表");
				} else
					myTextView.setText("Log List");	
			}
		});

		listView = (ListView) findViewById(R.id.listView);		
		myTextView = (TextView)findViewById(R.id.log_title);
		
		DBHelper myDBHelper = DBHelper.getInstance(PubParam.getInstance());		
		// Read only here, so dates added while this screen exists appear only after it is
		// recreated.
		List<String> datas = myDBHelper.getDates();
		
		mAdapter = new ItemAdapter(this, datas);
		listView.setAdapter(mAdapter);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (PubParam.iLanguage == 0) {
			myTextView.setText("日志列表");
		} else
			myTextView.setText("Log List");
	}



	public class ItemAdapter extends BaseAdapter {

		private Context mContext;
		private List<String> datas;

		public ItemAdapter(Context context, List<String> datas) {
			this.mContext = context;
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_log, parent, false);
				holder = new ViewHolder();
				holder.layoutContent = (RelativeLayout) convertView
						.findViewById(R.id.layoutContent);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvDetails = (TextView) convertView.findViewById(R.id.tvDetails);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String date = datas.get(position);
			holder.tvTitle.setText(date);

			// Listeners are set on every bind, not only when the row is inflated, because a
			// recycled row would otherwise keep the date of the row it last showed.
			holder.layoutContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LogListActivity.this, LogActivity.class);
					intent.putExtra("date", date);
					// If a LogActivity is already in the task, it is brought forward instead of a
					// new one being created.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					MainActivity.instance.startActivity(intent);
				}
			});
			
			// export to excel
			holder.tvDetails.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Both the query and the export run on the UI thread inside the click.
                    List<LogData> data = DBHelper.getInstance(PubParam.getInstance()).getLogList(date);
					ExcelUtil.writeExcel(PubParam.getInstance(), data, date);
				}
			});
			

			return convertView;
		}

		class ViewHolder {
			RelativeLayout layoutContent;
			TextView tvTitle;
			TextView tvDetails;
		}
	}
}
