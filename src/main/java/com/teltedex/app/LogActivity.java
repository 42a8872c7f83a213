/*
 * Shows one day's log records as two linked lists: the left list holds each record's first value,
 * and the right list shows the fields of the record picked on the left. init reads the date from
 * the launching Intent, loads rows through DBHelper and fills titles and items. onCreate then
 * builds the adapters, selects row 0 through selectDefault and wires the click listeners. A
 * language button switches the heading between Chinese and English and refreshes both lists.
 */
package com.teltedex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends Activity{
	
	private String date;
	private LogAdapter myAdapter;
	private LogSubAdapter subAdapter;
	private LogListView  myListView;
	private LogListView  subListView;
	private TextView myTextView=null;

	public String[][] items;
	
	public String[] titles;

	public int rowcount= 0;

	private List<LogData> mLogData = new ArrayList<LogData>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The full-screen flag and the no-title request are set before setContentView, because
		// window features must be requested before content is added.
		super.onCreate(savedInstanceState);

		// 隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_log);
		
		// Found before init, since init sets the heading text.
		myTextView=(TextView) findViewById(R.id.log_title);
		
		//第一层listview数据
		init();
		myAdapter = new LogAdapter(this.getApplicationContext(), titles);
		myListView.setAdapter(myAdapter);
		
		selectDefault();
		
		//第一层listview的点击监听
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				myAdapter.setSelectedPosition(position);
				myAdapter.notifyDataSetInvalidated();
				
				subAdapter = new LogSubAdapter(getApplicationContext(), items, position);
				//选中I第一层时改变第二层的listview的数据
				subListView.setAdapter(subAdapter);

				// Copies the outer position into a final local so the inner listener, whose own
				// position parameter shadows it, can index the chosen row.
				final int im = position;
				subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Toast.makeText(getApplicationContext(), items[im][position], Toast.LENGTH_SHORT  ).show();
					}
				});
			}
		});
		
		
		//切换中英文
		android.widget.ImageButton top_lang = (android.widget.ImageButton) findViewById(R.id.top_lang_log);
		top_lang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PubParam.getInstance().changeLang();
				if(PubParam.iLanguage==0) {
					myTextView.setText("日志");
				}else {
					myTextView.setText("LOG");
				}
				myAdapter.notifyDataSetChanged();
				// subAdapter is non-null here because selectDefault created it during onCreate.
				subAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
    protected void onResume() {
		super.onResume();
	}
	
	private void init() {
		date = getIntent().getStringExtra("date");
		mLogData.clear();
		mLogData.addAll(DBHelper.getInstance(PubParam.getInstance()).getLogList(date));
		
		myListView = (LogListView) findViewById(R.id.myListView);
		subListView = (LogListView) findViewById(R.id.subListView);
		if(PubParam.iLanguage==0) {
			myTextView.setText("日志");
		}else {
			myTextView.setText("LOG");
		}

		rowcount = mLogData.size();  //每天有多少行记录
		// The 14-wide rows are placeholders; each is replaced below by the array getStr returns,
		// whatever its length.
		items = new String[rowcount][14];
		titles =  new String[rowcount];

		LogUtils.i("MyLog", "Row = "+rowcount);
		
		for(int i=0;i<rowcount;i++)
		{
			items[i] = mLogData.get(i).getStr();
			// The left list shows each record's first field, e.g. items[2][0] becomes titles[2].
			titles[i] = items[i][0];

		}


		
	}
	
	private void selectDefault() { //initialize the listview
		myAdapter.setSelectedPosition(0);
		myAdapter.notifyDataSetInvalidated();
				
		subAdapter = new LogSubAdapter(getApplicationContext(), items, 0);
		//选中I第一层时改变第二层的listview的数据
		subListView.setAdapter(subAdapter);
		
		// Toasts the name from subAdapter; once a left-hand row is clicked, a new listener
		// replaces this one and toasts items[row][position] instead.
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(getApplicationContext(), subAdapter.getItemName(position), Toast.LENGTH_SHORT  ).show();
			}
		});
	}

	
}
