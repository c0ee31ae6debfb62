/*
 * Shows a list of dictation entries that the user can tick, then passes the ticked ones on to
 * Online4. onCreate reads the "words" and "total" extras and calls init. init splits "words" into
 * three parallel sections and fills two structures that share an index: the demos list rows and
 * the character table. The select-all and clear buttons set every demos flag. The start button
 * rebuilds the three-section payload from the flagged indexes only. If there are no extras, the
 * catch leaves words and total at "" and init shows an empty list.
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

/**
 * 选择怎么听写的页面
 * */
public class Online3 extends ActionBarActivity {

	private Context mContext;
	private DemoInfo[] demos = new DemoInfo[0];

	private String[][] character;
	private String words = "";
	private String total = "";
	private String totals = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online3);
		this.mContext = this;

		try {
			Bundle bundle = this.getIntent().getExtras();

			this.words = bundle.getString("words");
			this.total = bundle.getString("total");
		} catch (Exception e) {
			e.printStackTrace();
		}

		init();
	}

	/*
	 * 生成需要显示的内容
	 */
	private void init() {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		if (words.length() > 0) {
			// The payload must split on the full-width ＃ into exactly three sections; any other
			// count leaves demos empty and no adapter is set.
			String temp[] = words.split("＃");
			if (temp.length == 3) {
				// Only section one passes through Tool.ascii2string before splitting; sections two
				// and three are split as received.
				String temp1[] = Tool.ascii2string(temp[0]).split(";");
				String temp2[] = temp[1].split(";");
				String temp3[] = temp[2].split(";");
				// Sections one and two must have equal counts, while section three may be shorter
				// or longer.
				if (temp1.length == temp2.length) {
					demos = new DemoInfo[temp1.length];
					// Row 0 holds the decoded section-one entry, row 1 the shown description after
					// the fallback below, and row 2 the raw section-three entry. For example,
					// temp2 ["x","."] with temp3 ["p","q"] gives row 1 ["x","q"].
					character = new String[3][temp1.length];
					for (int i = 0; i < temp1.length; i++) {
						character[0][i] = temp1[i];
						// An empty or "." entry falls back to the same index in section three,
						// or to "" where section three is shorter.
						if (temp2[i].length() == 0 || temp2[i].equals("."))
							character[1][i] = i < temp3.length ? temp3[i] : "";
						else
							character[1][i] = temp2[i];
						if (i < temp3.length)
							character[2][i] = temp3[i];
						else
							character[2][i] = "";
						// Every entry starts ticked.
						demos[i] = new DemoInfo(temp1[i],character[1][i], true);
					}
					mListView.setAdapter(new DemoListAdapter());
					mListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View v, int index, long id) {
									// The tag is the ViewHolder that getView attached when it
									// inflated this row.
									ViewHolder holder = (ViewHolder) v.getTag(); // 取得ViewHolder对象
									holder.check.toggle(); // 改变状态
									demos[index].check = holder.check.isChecked(); // 将此条目状态保存起来

								}
							});
				}
			}
		} else {

			demos = new DemoInfo[0];
			mListView.setAdapter(new DemoListAdapter());

		}
	}

	/**
	 * When parsing failed, no adapter was set, so getCount is 0 and the loop does nothing.
	 */
	public void ButtonClick1(View view) {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		// getChildAt counts only the rows on screen, from the first visible one; the demos flag
		// alone carries every row's state until getView rebinds it.
		for (int i = 0; i < mListView.getCount(); i++) {
			demos[i].check = true; // 将此条目状态保存起来

			LinearLayout layout = (LinearLayout) mListView.getChildAt(i); // 获取第i个可见条目
			if (layout != null) {
				CheckBox check = (CheckBox) layout.findViewById(R.id.check); // 取得复选框
				check.setChecked(true);
			}
		}
	}

	public void ButtonClick2(View view) {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		for (int i = 0; i < mListView.getCount(); i++) {
			demos[i].check = false; // 将此条目状态保存起来

			LinearLayout layout = (LinearLayout) mListView.getChildAt(i); // 获取第i个可见条目
			if (layout != null) {
				CheckBox check = (CheckBox) layout.findViewById(R.id.check); // 取得复选框
				check.setChecked(false);
			}
		}
	}

	/**
	 * Builds the payload from ticked rows in the same format init reads. For example, one ticked
	 * row ("a","b","c") gives "a;＃b;＃c;＃". Section one is written in its decoded form.
	 */
	public void ButtonClick3(View view) {
		String temp;
		String temp1 = "";
		String temp2 = "";
		String temp3 = "";
		// Starting again from total on each click keeps repeated taps from piling up earlier
		// selections.
		totals = total;

		for (int i = 0; i < demos.length; i++) {
			if (demos[i].check) {
				temp1 += character[0][i] + ";";
				temp2 += character[1][i] + ";";
				temp3 += character[2][i] + ";";
			}
		}
		temp = temp1 + "＃" + temp2 + "＃" + temp3 + "＃";
		// With nothing ticked the payload is just "＃＃＃", whose length is 3, so this test detects
		// an empty selection.
		if (temp.length() > 3) {
			// Appends the section-two entries joined with no separator, then "_". For example,
			// total "" with ticked descriptions "b" and "d" gives "bd_".
			totals += temp2.replace(";", "") + "_";
			Intent intent = new Intent(mContext, Online4.class);
			Bundle bundle = new Bundle();
			bundle.putString("words", temp);
			bundle.putString("total", totals);
			intent.putExtras(bundle);

			startActivity(intent);
		} else {
			Toast.makeText(this, "请选择要听写内容！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * One list row: title comes from section one, desc from the fallback-resolved section two, and
	 * check is the selection that ButtonClick3 reads.
	 */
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

	private class DemoListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return demos.length;
		}

		@Override
		public Object getItem(int position) {
			return demos[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse their tagged ViewHolder. The checkbox is set again from demos on
		 * every call, so a row scrolled back into view shows the stored flag and not the state
		 * left by its previous use.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.info3_item,
							null);
					holder = new ViewHolder();

					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.desc = (TextView) convertView.findViewById(R.id.desc);
					holder.check = (CheckBox) convertView
							.findViewById(R.id.check);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.title.setText(demos[position].title);
				holder.desc.setText(demos[position].desc);
				holder.check.setChecked(demos[position].check);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView title;
		TextView desc;
		CheckBox check;

	}

}
