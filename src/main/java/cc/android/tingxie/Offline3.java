/*
 * Receives a ＃-joined word string, plus a folder and a label, and splits it into five
 * semicolon-separated columns. It shows one row per entry of the first column, with every row
 * checked at first. The arrays demos and character share the row index. ButtonClick1 and
 * ButtonClick2 set every flag in demos and every laid-out checkbox. ButtonClick3 rebuilds the same
 * ＃/; format from the checked rows only, adds the checked descriptions to the label and starts
 * Offline4.
 */
package cc.android.tingxie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Offline3 extends ActionBarActivity {

	private Context mContext;
	private DemoInfo[] demos = new DemoInfo[0];
	private String[][] character;
	private String words = "";
	private String folder = "";
	private String total = "";
	private String totals = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online3);
		mContext = this;
		try {
			Bundle bundle = getIntent().getExtras();
			words = bundle.getString("words");
			folder = bundle.getString("folder");
			total = bundle.getString("total");
		} catch (Exception e) {
			e.printStackTrace();
		}
		init();
	}

	private void init() {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		// A missing "words" extra leaves the field null, and this throws.
		if (words.length() > 0) {
			String[] temp = words.split("＃");
			// Expects exactly five ＃-separated fields; trailing empty fields are dropped by split,
			// so an empty fifth field makes this fail.
			if (temp.length == 5) {
				// split drops trailing empty strings, so "a;b;" gives two items; this matches the
				// ";"-terminated items ButtonClick3 builds.
				String[] temp1 = temp[0].split(";");
				String[] temp2 = temp[1].split(";");
				String[] temp3 = temp[2].split(";");
				String[] temp4 = temp[3].split(";");
				String[] temp5 = temp[4].split(";");
				// The third column is left out of the count check. Rows past its length get ""
				// (see below), so it may be shorter than the others.
				if (temp1.length == temp2.length && temp2.length == temp4.length
						&& temp4.length == temp5.length) {
					// If the counts differ, demos stays empty and no adapter is set.
					demos = new DemoInfo[temp1.length];
					character = new String[5][temp1.length];
					for (int i = 0; i < temp1.length; i++) {
						character[0][i] = temp1[i];
						character[1][i] = temp2[i];
						if (i < temp3.length) {
							character[2][i] = temp3[i];
						} else {
							character[2][i] = "";
						}
						character[3][i] = temp4[i];
						character[4][i] = temp5[i];
						// Every row starts checked. The title comes from the first column and the
						// description from the second.
						demos[i] = new DemoInfo(temp1[i], temp2[i], true);
					}
					mListView.setAdapter(new DemoListAdapter());
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							ViewHolder viewHolder = (ViewHolder) view.getTag();
							viewHolder.check.toggle();
							demos[position].check = viewHolder.check.isChecked();
						}
					});
				}
			}
		} else {
			demos = new DemoInfo[0];
			mListView.setAdapter(new DemoListAdapter());
		}
	}

	public void ButtonClick1(View view) {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		CheckBox nCheckBox;
		LinearLayout nLinearLayout;
		// getCount() equals demos.length once the adapter is set, and 0 if init() set none.
		for (int i = 0; i < mListView.getCount(); i++) {
			demos[i].check = true;
			// getChildAt covers only the rows currently laid out and returns null past them. Rows
			// that are not laid out pick up the new flag from demos when getView binds them.
			nLinearLayout = (LinearLayout) mListView.getChildAt(i);
			if (nLinearLayout != null) {
				nCheckBox = (CheckBox) nLinearLayout.findViewById(R.id.check);
				nCheckBox.setChecked(true);
			}
		}
	}

	public void ButtonClick2(View view) {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		CheckBox nCheckBox;
		LinearLayout nLinearLayout;
		for (int i = 0; i < mListView.getCount(); i++) {
			demos[i].check = false;
			nLinearLayout = (LinearLayout) mListView.getChildAt(i);
			if (nLinearLayout != null) {
				nCheckBox = (CheckBox) nLinearLayout.findViewById(R.id.check);
				nCheckBox.setChecked(false);
			}
		}
	}

	public void ButtonClick3(View view) {
		String temp1 = "", temp2 = "", temp3 = "", temp4 = "", temp5 = "";
		// Resetting from total on each tap keeps repeated taps from piling up descriptions in the
		// label.
		totals=total;
		for (int i = 0; i < demos.length; i++) {
			if (demos[i].check) {
				// Each item is ended with ";" so the next screen can split the columns the same
				// way init() does here.
				temp1 += character[0][i] + ";";
				temp2 += character[1][i] + ";";
				temp3 += character[2][i] + ";";
				temp4 += character[3][i] + ";";
				temp5 += character[4][i] + ";";
			}
		}
		temp1 = temp1 + "＃" + temp2 + "＃" + temp3 + "＃" + temp4 + "＃" + temp5
				+ "＃";
		// With nothing checked, temp1 is just the five ＃ marks, length 5.
		if (temp1.length() > 5) {
			// The checked descriptions are run together without separators, then "_" is added. For
			// example, "a;b;" adds "ab_".
			totals = totals + (temp2.replace(";", "")) + "_";
			Intent intent = new Intent(mContext, Offline4.class);
			Bundle bundle = new Bundle();
			bundle.putString("words", temp1);
			bundle.putString("folder", folder);
  			bundle.putString("total", totals);

			intent.putExtras(bundle);
			startActivity(intent);
		} else{
			Toast.makeText(this,"请选择要听写内容！",Toast.LENGTH_SHORT).show();
		}
	}


	private class DemoListAdapter extends BaseAdapter {

		public DemoListAdapter() {
		}

		/**
		 * Rows are recycled through the view-holder tag. The checkbox is set again from demos each
		 * time, so recycled rows don't show another row's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.info3_item,
							null);
					viewHolder = new ViewHolder();
					viewHolder.title = (TextView) convertView.findViewById(R.id.title);
					viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
					viewHolder.check = (CheckBox) convertView.findViewById(R.id.check);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				viewHolder.title.setText(demos[position].title);
				viewHolder.desc.setText(demos[position].desc);
				viewHolder.check.setChecked(demos[position].check);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public int getCount() {
			return demos.length;
		}

		public Object getItem(int position) {
			return demos[position];
		}

		public long getItemId(int position) {
			return position;
		}
	}

	private class DemoInfo {
		public String title;
		public String desc;
		public Boolean check;

		public DemoInfo(String title, String desc, Boolean check) {
			this.title = title;
			this.desc = desc;
			this.check = check;
		}
	}

	private class ViewHolder {
		TextView title;
		TextView desc;
		CheckBox check;
	}

}
