/*
 * Builds the settings screen in code. It has a title and three buttons for read, save and default.
 * Then, for each of six groups, it adds a heading and one labelled row per item, with an EditText
 * per row except for the speed unit spinner. showParam copies PubParam's string values into the
 * fields, and save validates the edited ones, sets all of them and writes to the controller.
 * Replies arrive as RECV_CMD broadcasts whose cmd extra selects a toast, and a read reply also
 * refreshes the fields.
 */
package com.teltedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * 参数设置: the controller's parameter groups and the APP group, read, saved and reset to default.
 */
public class ParamActivity extends Activity {

	private static final int GROUPS = 6;

	private PubParam mParam;
	/**
	 * One array per group, sized to its item count; the spinner's slot stays null, and that null
	 * is how showParam and getValue find it.
	 */
	private EditText[][] mValues = new EditText[GROUPS][];
	// APP group, row 1: the speed unit, chosen from getList(5)
	private Spinner mUnits;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields CMD_INVALID, which matches no branch.
			byte cmd = intent.getByteExtra("cmd", PubParam.CMD_INVALID);
			if (cmd == PubParam.CMD_READ) {
				Toast.makeText(ParamActivity.this, mParam.getDlg(5), Toast.LENGTH_SHORT).show();
				showParam();
			} else if (cmd == PubParam.CMD_STORE_OK) {
				Toast.makeText(ParamActivity.this, mParam.getDlg(6), Toast.LENGTH_SHORT).show();
			} else if (cmd == PubParam.CMD_STORE_ERR) {
				Toast.makeText(ParamActivity.this, mParam.getDlg(7), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mParam = PubParam.getInstance();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(mParam.getTabTitle(0));
		title.setTextSize(22);
		root.addView(title);

		LinearLayout buttons = new LinearLayout(this);
		for (int i = 0; i < 3; i++) {
			Button button = new Button(this);
			button.setText(mParam.getTitle(i));
			// Copied to a final so the listener can capture the loop index.
			final int iButton = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (iButton == 0) {
						mParam.readData();
					} else if (iButton == 1) {
						save();
					} else {
						mParam.defaultData();
					}
				}
			});
			buttons.addView(button);
		}
		root.addView(buttons);

		for (int i = 0; i < GROUPS; i++) {
			TextView heading = new TextView(this);
			// Offset by one because tab title 0 is the screen title above.
			heading.setText(mParam.getTabTitle(i + 1));
			heading.setTextSize(18);
			root.addView(heading);
			String[] items = mParam.getTItem(i);
			mValues[i] = new EditText[items.length];
			for (int j = 0; j < items.length; j++) {
				LinearLayout row = new LinearLayout(this);
				TextView label = new TextView(this);
				label.setText(items[j]);
				row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				View value;
				// Only the last group's second row gets the spinner, so that group needs at least
				// two items.
				if (i == GROUPS - 1 && j == 1) {
					mUnits = new Spinner(this);
					mUnits.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mParam.getList(5)));
					value = mUnits;
				} else {
					mValues[i][j] = new EditText(this);
					value = mValues[i][j];
				}
				row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				root.addView(row);
			}
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(root);
		setContentView(scroll);

		// Fields are filled from PubParam's current values before the receiver starts listening.
		showParam();
		registerReceiver(mReceiver, new IntentFilter(PubParam.RECV_CMD));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void showParam() {
		for (int i = 0; i < GROUPS; i++) {
			String[] values = mParam.getTParam(i);
			for (int j = 0; j < values.length; j++) {
				if (mValues[i][j] != null) {
					mValues[i][j].setText(values[j]);
				}
			}
		}
		// An unknown unit gives indexOf -1, which Math.max turns into the first list entry.
		mUnits.setSelection(Math.max(0, Arrays.asList(mParam.getList(5)).indexOf(mParam.getTParam(GROUPS - 1)[1])));
	}

	private String getValue(int i, int j) {
		if (mValues[i][j] == null) {
			// The null slot belongs to the spinner, so its selected item is returned.
			return mUnits.getSelectedItem().toString();
		}
		return mValues[i][j].getText().toString().trim();
	}

	/**
	 * Every changed value must pass its limits before any is set; then all go to the controller.
	 */
	private void save() {
		for (int i = 0; i < GROUPS; i++) {
			String[] values = mParam.getTParam(i);
			for (int j = 0; j < values.length; j++) {
				String value = getValue(i, j);
				// Unchanged values skip the limit check, so a value already out of range can be
				// saved again as it is.
				if (!value.equals(values[j]) && mParam.isInvalidParam(i, j, value)) {
					new AlertDialog.Builder(this).setTitle(mParam.getDlg(4)).setMessage(mParam.getLimitMsg())
							.setPositiveButton(android.R.string.ok, null).show();
					// Returning at the first refusal means no setParam call has run yet, so
					// nothing is half applied.
					return;
				}
			}
		}
		for (int i = 0; i < GROUPS; i++) {
			for (int j = 0; j < mValues[i].length; j++) {
				// Every field is set, changed or not, before a single writeData.
				mParam.setParam(i, j, getValue(i, j));
			}
		}
		mParam.writeData();
	}
}
