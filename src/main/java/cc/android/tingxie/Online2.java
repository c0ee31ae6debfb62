/*
 * Shows the words of one online lesson as a checkable list and passes the chosen ones to Online3.
 * onCreate derives an MD5 of IMEI plus MAC and checks the login state. If the user is not logged
 * in, it shows a link to Login1. It then posts an encrypted "id" request carrying the lesson ID
 * and device data. The response callback stores the text from the first "[" in Down and sends
 * message 1, and init fills words and demos from it. ButtonClick1 joins the checked rows into one
 * "＃"-separated string for Online3. A 15-second timer sends message 4 to hide the dialog.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import org.json.JSONArray;

public class Online2 extends ActionBarActivity {
	private int ID = 0; // 在线表编号
	private Context mContext;
	private DemoInfo demos[] = new DemoInfo[0]; // 在线听写数组
	/**
	 * Indexed as words[column][row]: column 0 is English, 1 is the phonetic and 2 is Chinese.
	 */
	private String words[][]; // 在线听写英文，音标，中文
	private String myPhone = ""; // 手机号
	private String mMD5 = ""; // IMEI与MAC的MD5
	private String Down = ""; // 在线听写内容
	private String total = ""; // 远程服务器课程名称
	private String totals = ""; // 远程服务器学习量（累计选择词板中课程名称）
	private Boolean isLogin = false; // 登陆标志
	public CustomDialog Buffer = null;
	private Thread BufferThread = null;
	private String imei;
	private String mac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online2);

		mContext = this;

		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);
		// mMD5 stays "" when either the IMEI or the MAC is empty.
		if (imei.length() > 0 && mac.length() > 0) {
			mMD5 = Tool.MD5(imei + mac);
		}

		isLogin = Tool.LoginSuccess(mContext, imei, mac);
		if (isLogin) {
			// myPhone is filled only after a successful login check. Otherwise it is sent as "".
			myPhone = Tool.MyPhoneNumber(mContext, imei, mac); // 手机号
		} else {
			TextView tv2 = (TextView) findViewById(R.id.textView2);
			tv2.setVisibility(View.VISIBLE);
			tv2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent1 = new Intent(Online2.this, Login1.class);
					Bundle bundle1 = new Bundle();
					bundle1.putBoolean("register", false);
					intent1.putExtras(bundle1);
					startActivity(intent1);
					// finish closes this screen, so leaving the login screen does not return here.
					finish();
				}
			});
		}

		Buffer = new CustomDialog(mContext, R.style.dialog); // 等待画面

		Bundle bundle = null;
		try {
			bundle = this.getIntent().getExtras();
			// If there are no extras, bundle is null and the exception is caught before any
			// request is sent.
			ID = bundle.getInt("ID"); // 在线听写课程编号
			total = bundle.getString("total"); // 远程服务器课程名称

			// 列表
			BufferShow();
			// For ID 5 the body starts {"act":"id","id":"5","phone":..., followed by the imei, mac
			// and md5 values.
			String post = "{\"act\":\"id\"," + "\"id\":\"" + ID + "\","
					+ "\"phone\":\"" + myPhone + "\"," + "\"imei\":\"" + imei
					+ "\"," + "\"mac\":\"" + mac + "\"," + "\"md5\":\"" + mMD5
					+ "\"}";
			doPost(Tool.urlPath, AES.encrypt(post));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
			String post = "{\"act\":\"id\"," + "\"id\":\"" + ID + "\","
					+ "\"phone\":\"" + myPhone + "\"," + "\"imei\":\"" + imei
					+ "\"," + "\"mac\":\"" + mac + "\"," + "\"md5\":\"" + mMD5
					+ "\"}";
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
					if (buf != null && buf.length > 0) {
						String content = new String(buf);
						if (content.length() > 5) {
							int i = content.indexOf("[");
							if (i > -1) {
								Down = content.substring(i);
								if (Tool.D)
									Log.d("Online2", Down);
								handler.sendEmptyMessage(1);
							} else {
								Toast.makeText(mContext, "请点击菜单键重新加载", Toast.LENGTH_LONG)
										.show();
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
		if (BufferThread == null) {
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}

	/*
	 * 解析在线听写列表
	 */
	private void init() {
		ListView mListView = (ListView) findViewById(R.id.listView1);

		if (Down.length() > 0) {
			if (Down.equals("LowVersion")) {
				Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONArray jsonArray1 = new JSONArray(Down);
				// Each row is [title, english, phonetic, chinese]. words gets three columns, each
				// as long as the row count.
				demos = new DemoInfo[jsonArray1.length()];
				words = new String[3][jsonArray1.length()];
				for (int i = 0; i < jsonArray1.length(); i++) {
					JSONArray jsonArray2 = jsonArray1.getJSONArray(i);
					words[0][i] = jsonArray2.getString(1); // 英文
					words[1][i] = jsonArray2.getString(2); // 音标
					words[2][i] = jsonArray2.getString(3); // 中文
					// desc shows the phonetic with ";" removed, so "a;b" displays as "ab". Every
					// row starts unchecked.
					demos[i] = new DemoInfo(jsonArray2.getString(0), jsonArray2
							.getString(2).replace(";", ""), false);
				}

				mListView.setAdapter(new DemoListAdapter());
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) { // 点击列表中的CheckBox
						// The holder comes from the tag that getView sets. The new state is stored
						// in demos because getView restores the checkbox from it when a view is
						// reused.
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.check.toggle();
						demos[position].check = holder.check.isChecked();
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure replaces the list with an empty one instead of leaving stale
				// rows.
				demos = new DemoInfo[0];
				mListView.setAdapter(new DemoListAdapter());
				Toast.makeText(mContext, "请点击菜单键重新加载", Toast.LENGTH_LONG).show();
			}
		} else {
			demos = new DemoInfo[0];
			mListView.setAdapter(new DemoListAdapter());
			Toast.makeText(mContext, "列表加载超时，请点击菜单键重新加载。", Toast.LENGTH_LONG).show();
		}

		// 未登录时提示注册
		if (!isLogin) {
			// Runs after every init, including refreshes, while the user is not logged in.
			Tool.Welcome(mContext, R.raw.register);
		}
	}

	public void ButtonClick1(View v) {
		String temp1 = "", temp2 = "", temp3 = "";
		// totals restarts from total on each click, so repeated presses do not pile up titles.
		totals = total; // 功能代号+课程名称

		// 获取听写内容（英文，音标与中文）
		for (int i = 0; i < demos.length; i++) {
			if (demos[i].check) {
				temp1 += words[0][i];
				temp2 += words[1][i];
				temp3 += words[2][i];
				totals += demos[i].title + "_"; // 课程名称
			}
		}
		// Selected rows are concatenated with no separator, so English "apple;" and "pear;" give
		// "apple;pear;＃...". With nothing checked the result is "＃＃＃", whose length of 3 fails the
		// check below.
		temp1 += "＃" + temp2 + "＃" + temp3 + "＃";

		if (temp1.length() > 3) { // 判断是否有内容选择
			Intent intent = new Intent(mContext, Online3.class);
			Bundle bundle = new Bundle();
			bundle.putString("words", temp1);
			bundle.putString("total", totals);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Toast.makeText(this, "请选择要听写内容！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 视图重载类
	 */
	private class ViewHolder {
		TextView title;
		TextView desc;
		CheckBox check;
	}

	/**
	 * 列表内容显示格式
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

	/**
	 * 列表内容适配器
	 */
	private class DemoListAdapter extends BaseAdapter {
		// 获取列表内容数量
		public int getCount() {
			return demos.length;
		}

		public Object getItem(int position) {
			return demos[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				// A null convertView gets a new view and holder. Otherwise the holder saved in the
				// tag is reused.
				if (convertView == null) {
					convertView = View.inflate(mContext, R.layout.info2_item,
							null);
					holder = new ViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.desc = (TextView) convertView.findViewById(R.id.desc);
					holder.check = (CheckBox) convertView
							.findViewById(R.id.check);
					convertView.setTag(holder); // 重载视图
				} else {
					holder = (ViewHolder) convertView.getTag(); // 取得重载视图
				}

				holder.title.setText(demos[position].title);
				holder.desc.setText(demos[position].desc);
				// The checkbox is set from demos, so a reused view shows this row's state and not
				// the previous row's.
				holder.check.setChecked(demos[position].check);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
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
			// In this class code 4 is the timeout, and clearing BufferThread lets BufferShow start
			// a new timer.
			case 4: // 等待画面超时
				Buffer.hide();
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
			handler.sendEmptyMessage(4);
		}
	};

}
