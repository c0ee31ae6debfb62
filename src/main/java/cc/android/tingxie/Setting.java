/*
 * Settings screen with four checkbox rows, one for each value that Sets reads. onCreate loads the
 * stored values into the four fields, and init builds the rows from them. Each tap toggles a row
 * and calls Save, which updates the matching field and writes all four values back to setting.xml
 * with the element names that Sets looks up. The options menu adds one item that calls
 * Tool.update.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 设置页面
 * */
@SuppressLint("DefaultLocale")
public class Setting extends ActionBarActivity {
	private Context mContext;
	private DemoInfo[] demos;
	/**
	 * These initial values match the defaults Sets falls back to.
	 */
	private Boolean distinguish = true;
	private Boolean autoNext = false;
	private Boolean composePrompt = false;
	private Boolean downPrompt = true;

	private Boolean sets[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		this.mContext = this;

		Sets s = new Sets(mContext);
		sets = s.getSet();
		// getSet always allocates a four-element array, so this branch always runs.
		if (sets.length == 4) {
			distinguish = sets[0];
			autoNext = sets[1];
			composePrompt = sets[2];
			downPrompt = sets[3];
		}

		init();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the id that onOptionsItemSelected switches on.
		menu.add(0, 1, 0, "检查更新");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		switch (id) {
		case 1:
			Tool.update(mContext, true);
			break;
		}
		return true;
	}

	/*
	 * 生成需要显示的内容
	 */
	private void init() {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		// The order of the labels must match the index order used in init, in Save, and in the
		// array from Sets. Trailing empty strings are dropped by split, so the array has four
		// entries.
		String words = "语音切换下一个;自动切换下一个;数据流量合成语音提示;数据流量下载提示;";
		if (words.length() > 0) {
			String temp[] = words.split(";");
			demos = new DemoInfo[temp.length];
			for (int i = 0; i < temp.length; i++) {
				if (i == 0)
					demos[i] = new DemoInfo(temp[i], distinguish);
				else if (i == 1)
					demos[i] = new DemoInfo(temp[i], autoNext);
				else if (i == 2)
					demos[i] = new DemoInfo(temp[i], composePrompt);
				else if (i == 3)
					demos[i] = new DemoInfo(temp[i], downPrompt);
				mListView.setAdapter(new DemoListAdapter());
				mListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View v, int index, long id) {
								// The tag is the ViewHolder that getView attached to this row.
								ViewHolder holder = (ViewHolder) v.getTag(); // 取得ViewHolder对象
								holder.check.toggle(); // 改变状态
								demos[index].check = holder.check.isChecked(); // 将此条目状态保存起来
								Save(index, demos[index].check);
							}
						});
			}
		} else {
			demos = new DemoInfo[0];
			mListView.setAdapter(new DemoListAdapter());
		}
	}

	/*
	 * 更改配置文件的内容
	 */
	private void Save(int i, Boolean b) {
		switch (i) {
		case 0:
			distinguish = b;
			break;
		case 1:
			autoNext = b;
			break;
		case 2:
			composePrompt = b;
			break;
		case 3:
			downPrompt = b;
			break;
		}

		// The whole file is rebuilt from all four fields on every change, so one tap persists the
		// current state of every setting.
		String strs = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
		strs = strs + "<setting>\r\n";
		strs = strs + "<distinguish>" + String.valueOf(distinguish)
				+ "</distinguish>\r\n";
		strs = strs + "<auto>" + String.valueOf(autoNext) + "</auto>\r\n";
		strs = strs + "<compose>" + String.valueOf(composePrompt)
				+ "</compose>\r\n";
		strs = strs + "<down>" + String.valueOf(downPrompt) + "</down>\r\n";
		strs = strs + "</setting>";
		// The element names written here must equal the keys that Sets.parseXml accepts, or that
		// setting reads back as missing.
		Tool.writeFile(mContext, "setting.xml", strs, Context.MODE_PRIVATE);
		Toast.makeText(this, "修改成功！", Toast.LENGTH_SHORT).show();
	}

	private class DemoInfo {
		public String title;
		public Boolean check;

		public DemoInfo(String title, Boolean check) {
			this.title = title;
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
		 * Reuses the tagged ViewHolder for recycled rows. The checkbox is set again from demos
		 * each time, so recycled rows show the stored value.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.infoset_item,
							null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.check = (CheckBox) convertView
							.findViewById(R.id.check);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.title.setText(demos[position].title);
				holder.check.setChecked(demos[position].check);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView title;
		CheckBox check;
	}

}
