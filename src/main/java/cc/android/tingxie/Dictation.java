/*
 * Shows a class's dictation assignments. onCreate reads the class id and title from the intent
 * extras, shows the waiting dialog and posts an AES-encrypted "dictation" request. The reply text
 * is stored in Down, and handler message 1 on the main thread hides the dialog and builds the list
 * in init. Tapping a row opens Online2 with that row's id and a title string. A thread started by
 * BufferShow posts message 5 after 15 seconds to hide the dialog in case no reply came. The
 * refresh menu item repeats the same request.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 听写作业：列出班级的作业课程，点击进入在线听写
 */
public class Dictation extends ActionBarActivity {
	private Context mContext;
	private ListView mListView;
	/**
	 * demos and ID are parallel arrays indexed by list position and filled together in init.
	 */
	private DemoInfo demos[]; // 作业课程数组
	private int ID[]; // 作业课程编号
	private String classID = ""; // 班级编号
	/**
	 * Holds the reply from its first '[' onward. The HTTP callback writes it and init reads it,
	 * both on the main thread.
	 */
	private String Down = ""; // 列表加载内容
	public CustomDialog Buffer = null;
	/**
	 * Non-null while a 15-second timeout thread is pending, so repeated BufferShow calls do not
	 * start a second one.
	 */
	private Thread BufferThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online0);

		mContext = this;

		Buffer = new CustomDialog(mContext, R.style.dialog); // 等待画面
		mListView = (ListView) findViewById(R.id.listView1); // 列表画面

		try {
			Bundle bundle = getIntent().getExtras();
			// If there are no extras, getExtras returns null and the catch leaves classID as ""
			// with the title unchanged.
			classID = bundle.getString("ID");
			setTitle(bundle.getString("total")); // 班级名称
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 列表
		BufferShow();
		// JSONObject.quote escapes the id so quotes or backslashes in it cannot break the JSON; id
		// 12 gives {"act":"dictation","id":"12"}.
		String post = "{\"act\":\"dictation\"," + "\"id\":"
				+ JSONObject.quote(classID) + "}";
		doPost(Tool.urlPath, AES.encrypt(post));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so it is not left attached to a destroyed activity.
		Buffer.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.online_refresh, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh_online) { // 刷新
			BufferShow();
			String post = "{\"act\":\"dictation\"," + "\"id\":"
					+ JSONObject.quote(classID) + "}";
			doPost(Tool.urlPath, AES.encrypt(post));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void doPost(String post_url, String posts) { // 发送HTTP请求
		try {
			HttpUtils.doPostAsyn(post_url, posts, new HttpUtils.CallBack() {
				@Override
				public void onRequestComplete(byte[] buf) {
					// A null buffer from a failed request, or a reply of five characters or fewer,
					// is ignored with no message. The waiting dialog then stays until the
					// 15-second timeout hides it.
					if (buf != null && buf.length > 0) {
						// The bytes are decoded with the platform default charset.
						String content = new String(buf);
						if (content.length() > 5) {
							// Text before the first '[' is dropped, so "ok[[...]]" is stored as
							// "[[...]]". Without a '[', the user is told to reload from the menu.
							int i = content.indexOf("[");
							if (i > -1) {
								Down = content.substring(i);
								if (Tool.D)
									Log.d("Dictation", Down);
								handler.sendEmptyMessage(1);
							} else {
								Toast.makeText(mContext, "请点击菜单键重新加载",
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * 显示等待画面
	 */
	private void BufferShow() {
		Buffer.show();
		// If a timeout thread is already running, the new request shares its deadline and does not
		// get a fresh 15 seconds.
		if (BufferThread == null) {
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}

	/*
	 * 解析作业课程列表
	 */
	private void init() {
		if (Down.equals("LowVersion")) {
			Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// Each row is expected as [id, title, desc] with the id as a numeric string;
			// [["7","U1","W"]] gives ID[0]=7. A bad row or an id that is not a number throws
			// before setAdapter, so the list view is not given a new adapter.
			JSONArray jsonArray = new JSONArray(Down);
			demos = new DemoInfo[jsonArray.length()];
			ID = new int[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONArray json = jsonArray.getJSONArray(i);
				ID[i] = Integer.parseInt(json.getString(0));
				demos[i] = new DemoInfo(json.getString(1), json.getString(2));
			}
			mListView.setAdapter(new DemoListAdapter());
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(Dictation.this, Online2.class);
					Bundle bundle = new Bundle();
					bundle.putInt("ID", ID[position]);
					// The title passed on is 在线听写_ + title + _ + desc + _, so "U1" and "W" give
					// 在线听写_U1_W_.
					bundle.putString("total", "在线听写_" + demos[position].title
							+ "_" + demos[position].desc + "_");
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 列表内容显示格式
	 */
	private class DemoInfo {
		public String title;
		public String desc;

		public DemoInfo(String title, String desc) {
			this.title = title;
			this.desc = desc;
		}
	}

	/**
	 * 列表内容适配器
	 */
	private class DemoListAdapter extends BaseAdapter {
		public int getCount() {
			// Reads the outer arrays on each call, so they must stay in step with the adapter that
			// init set.
			return demos.length;
		}

		public Object getItem(int position) {
			return demos[position];
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for each position; convertView is not reused.
			View ItemView = View.inflate(mContext, R.layout.info1_item, null);
			TextView mTitle = (TextView) ItemView.findViewById(R.id.title);
			TextView mDesc = (TextView) ItemView.findViewById(R.id.desc);
			TextView mUpdate = (TextView) ItemView.findViewById(R.id.update);
			mTitle.setText(demos[position].title);
			mDesc.setText(demos[position].desc);
			mUpdate.setText("");
			return ItemView;
		}
	}

	/**
	 * 主线程
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // 显示列表
				Buffer.hide();
				init();
				break;
			case 5: // 等待画面超时
				Buffer.hide();
				// Clearing BufferThread lets the next BufferShow start a new timeout thread.
				if (BufferThread != null) {
					BufferThread.interrupt();
					BufferThread = null;
				}
				break;
			}
		}
	};

	Runnable BufferRunnable = new Runnable() { // 等待画面线程
		@Override
		public void run() {
			try {
				Thread.sleep(15000); // 15秒
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent even if the reply already arrived; hiding an already hidden dialog changes
			// nothing on screen.
			handler.sendEmptyMessage(5);
		}
	};
}
