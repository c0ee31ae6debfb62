/*
 * Reads the file ShengZi.txt from /tingxie/<grade>/ on external storage, passes its text through
 * AES.decrypt, and shows one checkable row per six-line group. The arrays demos and words share
 * the group index i, so row i's check flag selects column entries words[0..4][i]. Row clicks and
 * the adapter both read and write demos[i].check. ButtonClick1 appends the five word lines of each
 * checked group into five columns and joins them with full-width ＃. It then starts Offline3 with
 * that text, the folder and a label string.
 */
package cc.android.tingxie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;

public class Offline2 extends ActionBarActivity {

	private Context mContext;
	private DemoInfo[] demos;
	private String[][] words;
	private String Down = "";
	private String folder = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online2);
		mContext = this;
		try {
			Bundle bundle = getIntent().getExtras();
			// If there are no extras, getExtras() returns null and the outer catch takes the
			// exception, so init() never runs and the list gets no adapter.
			folder = bundle.getString("grade");
			try {
				String mSavePath = Environment.getExternalStorageDirectory()
						+ "/tingxie/";
				String temp = readSDFileEn(mSavePath + folder + "/" + "ShengZi.txt");
				// If reading or decryption fails, Down is empty and init() shows an empty list.
				Down = AES.decrypt(temp);
				init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		if (Down.length() > 0) {
			try {
				// Each entry spans six lines: a title followed by five word columns
				String[] temp1 = Down.replace("\r", "").split("\n");
				demos = new DemoInfo[temp1.length / 6];
				// words[row][group]: row 0 holds the second line of each group's six, row 4 the
				// last.
				words = new String[5][temp1.length / 6];
				for (int i = 0; i < temp1.length / 6; i++) {
					words[0][i] = temp1[i * 6 + 1];
					words[1][i] = temp1[i * 6 + 2];
					words[2][i] = temp1[i * 6 + 3];
					words[3][i] = temp1[i * 6 + 4];
					words[4][i] = temp1[i * 6 + 5];
					// The row title is the group's first line, and its description is the group's
					// third line with the semicolons removed.
					demos[i] = new DemoInfo(temp1[i * 6], temp1[i * 6 + 2].replace(";", ""), false);
				}
				mListView.setAdapter(new DemoListAdapter());
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The flag is copied into demos because rows are recycled, and getView
						// sets each checkbox again from demos[position].check.
						ViewHolder viewHolder = (ViewHolder) view.getTag();
						viewHolder.check.toggle();
						demos[position].check = viewHolder.check.isChecked();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// An empty adapter keeps demos non-null, so ButtonClick1's loop just runs zero times.
			demos = new DemoInfo[0];
			mListView.setAdapter(new DemoListAdapter());
			Toast.makeText(mContext, "列表加载失败，请返回重试或重新下载。", Toast.LENGTH_LONG)
					.show();
		}
	}

	public void ButtonClick1(View view) {
		String temp1 = "", temp2 = "", temp3 = "", temp4 = "", temp5 = "";
		String total = "离线听写_";
		String mSavePath = Environment.getExternalStorageDirectory()
				+ "/tingxie/";
		File myFile = new File(mSavePath + folder + "/", "KeCheng.txt");
		if (myFile.exists()) {
    		String temp = Tool.readSDFile(mSavePath + folder+"/KeCheng.txt");
    		// The course prefix is added only when KeCheng.txt splits into exactly two
    		// CRLF-separated lines: "A\r\nB" gives "离线听写_A_B_".
    		String[] course = temp.split("\r\n");
    		if(course.length==2){
    			total += course[0] + "_" + course[1] + "_";
    		}
		}
		for (int i = 0; i < demos.length; i++) {
			if (demos[i].check) {
				// The lines are appended with no separator added, so any delimiter between groups
				// must already be in the line text.
				temp1 += words[0][i];
				temp2 += words[1][i];
				temp3 += words[2][i];
				temp4 += words[3][i];
				temp5 += words[4][i];
				// The label gets each checked group's title followed by "_".
				total += demos[i].title + "_";
			}
		}
		temp1 = temp1 + "＃" + temp2 + "＃" + temp3 + "＃" + temp4 + "＃" + temp5
				+ "＃";
		// With nothing checked, temp1 is just the five ＃ marks, length 5, so any length above 5
		// means at least one group was selected.
		if (temp1.length() > 5) {
			Intent intent = new Intent(mContext, Offline3.class);
			Bundle bundle = new Bundle();
			bundle.putString("words", temp1);
			bundle.putString("folder", folder);
			bundle.putString("total", total);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Toast.makeText(this, "请选择要听写内容！", Toast.LENGTH_SHORT).show();
		}
	}

	private class DemoListAdapter extends BaseAdapter {

		public DemoListAdapter() {
		}

		/**
		 * The view-holder tag avoids repeated findViewById calls on recycled rows, and all three
		 * fields are set on every call so a reused row shows no stale data.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.info2_item,
							null);
					viewHolder = new ViewHolder();
					viewHolder.title = (TextView) convertView
							.findViewById(R.id.title);
					viewHolder.desc = (TextView) convertView
							.findViewById(R.id.desc);
					viewHolder.check = (CheckBox) convertView
							.findViewById(R.id.check);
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
		/**
		 * The flag is a boxed Boolean, unboxed where ButtonClick1 tests it.
		 */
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

	/**
	 * Takes the byte count from available(), reads once into that buffer and decodes with the
	 * platform default charset. Any exception prints a trace and returns "".
	 */
	public String readSDFileEn(String fileName) {
		String res = "";
		try {
			File file = new File(fileName);
			FileInputStream fin = new FileInputStream(file);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = new String(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}
