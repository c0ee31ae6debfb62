/*
 * Shows the course list for one grade and lets the user open or save a course. onCreate reads the
 * grade, shows the waiting dialog and posts an encrypted "grade" request. The response callback
 * keeps the text from the first "[" onward in Down and sends message 1. The handler then hides the
 * dialog and calls init, which parses the rows, builds the adapter and listeners, and starts the
 * image thread once. That thread caches missing cover images on external storage and sends message
 * 4, which rebuilds the list. A 15-second timer thread sends message 5 to hide the dialog. A
 * positive ID opens Online2, any other ID opens Offline1, and a long press appends an online
 * course to the encrypted lesson.txt.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import java.io.File;

import org.json.JSONArray;

public class Online1 extends ActionBarActivity {
	/**
	 * Each entry is the text of -ID[i], so a row with ID -7 stores "7", which is passed to
	 * Offline1 as "down".
	 */
	private String offList[]; // 离线课程下载编号（数据包ID）
	private Context mContext;
	private ListView mListView;
	private DemoInfo demos[]; // 在线课程数组
	private int ID[]; // 在线课程编号，负数为离线课程编号的相反数
	private String myPhone = ""; // 手机号
	private Thread imageThread = null; // 列表图片下载线程
	/**
	 * This is set to true in one place and never reset, so image downloading starts at most once
	 * per activity, even across refreshes.
	 */
	private Boolean imageLoad = false; // 列表图片开始下载标志
	/**
	 * This becomes true once any bitmap is saved; message 4 rebuilds the list only when it is set.
	 */
	private Boolean imageDown = false; // 列表图片下载标志
	private String Down = ""; // 在线列表加载内容
	private int grade = 0; // 年级代号
	public CustomDialog Buffer = null;
	private Thread BufferThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online1);

		mContext = this;

		Buffer = new CustomDialog(mContext, R.style.dialog); // 等待画面
		mListView = (ListView) findViewById(R.id.listView1); // 列表画面

		try {
			// With no extras the exception is caught and grade stays 0, so the request asks for
			// grade "0".
			grade = this.getIntent().getExtras().getInt("grade");
		} catch (Exception e) {
			e.printStackTrace();
		}
		myPhone = Tool.MyPhoneNumber(mContext, Tool.Imei(mContext),
				Tool.MAC(mContext));// 手机号
		// 列表
		BufferShow();
		// For grade 3 the body is {"act":"grade","grade":"3"}, which is AES-encrypted before it is
		// posted to Tool.urlPath.
		String post = "{\"act\":\"grade\"," + "\"grade\":\"" + grade + "\"}";
		doPost(Tool.urlPath, AES.encrypt(post));

		Toast.makeText(mContext, "长按加入我的课程", Toast.LENGTH_LONG).show();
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
			String post = "{\"act\":\"grade\"," + "\"grade\":\"" + grade
					+ "\"}";
			doPost(Tool.urlPath, AES.encrypt(post));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void ButtonClick1(View v) {
		Intent intent1 = new Intent(this, My2.class); // 加载
		Bundle bundle1 = new Bundle();
		// myPhone is appended as the LianXi query value of the page address handed to My2.
		bundle1.putString("URL",
				"http://www.dictation-site.example/WeiXin.asp?add=TingXie&LianXi="
						+ myPhone);
		intent1.putExtras(bundle1);
		startActivity(intent1);
	}

	private void doPost(String post_url, String posts) { // 发送HTTP请求
		try {
			// Empty responses and texts of five characters or fewer are ignored. Otherwise
			// everything before the first "[" is dropped, so "ok[[1,\"A\",\"B\"]]" becomes
			// "[[1,\"A\",\"B\"]]" before message 1 is sent.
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
									Log.d("Online1", Down);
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
		// Only one timer thread runs at a time. Message 5 clears the field, so refreshes within
		// the same 15 seconds share the first timer.
		if (BufferThread == null) {
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}

	/*
	 * 解析在线课程列表
	 */
	private void init() {
		// init runs after message 1 and again after message 4. An empty Down gives an empty list
		// and a timeout toast.
		if (Down.length() > 0) {
			if (Down.equals("LowVersion")) {
				Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONArray jsonArray = new JSONArray(Down);
					demos = new DemoInfo[jsonArray.length()];
					ID = new int[jsonArray.length()];
					offList = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each row is a JSON array [id, title, desc]. A non-numeric id throws, and
						// the catch below skips the adapter and listener setup.
						ID[i] = Integer.parseInt(jsonArray.getJSONArray(i).getString(0));
						offList[i] = String.valueOf(-ID[i]);
						// The offline text is left empty, so the row's update label shows nothing.
						demos[i] = new DemoInfo(jsonArray.getJSONArray(i).getString(1), jsonArray
								.getJSONArray(i).getString(2), "");

					}

					mListView.setAdapter(new DemoListAdapter());
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The sign of the ID picks the target: a positive ID is an online
							// course, and zero or a negative ID goes to Offline1.
							if (ID[position] > 0) { // 在线课程
								Intent intent = new Intent(Online1.this,
										Online2.class);
								Bundle bundle = new Bundle();
								bundle.putInt("ID", ID[position]);
								// For title "Unit1" and desc "Words" this gives
								// "在线听写_Unit1_Words_". Online2 later appends the selected titles
								// to it.
								bundle.putString("total",
										"在线听写_" + demos[position].title + "_"
												+ demos[position].desc + "_");
								intent.putExtras(bundle);
								startActivity(intent);
							} else { // 离线课程
								Intent intent = new Intent(Online1.this,
										Offline1.class);
								Bundle bundle = new Bundle();
								bundle.putString("grade", "");
								bundle.putString("down", offList[position]);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					});

					mListView
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// Only online rows can be saved. For other rows the method
									// returns false, so the long press is not consumed.
									if (ID[position] > 0) { // 在线课程
										final int index = position;
										new AlertDialog.Builder(
												mContext)
												.setTitle("我收藏的课程")
												.setMessage(
														"增加" + demos[position].title
																+ ":")
												.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// 读取课程列表
																String strdown = "";
																// lesson.txt holds records separated by "%" with
																// fields separated by ";". A record
																// "12;3;Unit1;Words;" splits into exactly four
																// fields because the trailing empty field is
																// dropped.
																String temp[] = AES
																		.decrypt(
																				Tool.readFile(
																						mContext,
																						"lesson.txt"))
																		.split(
																				"%");
																Boolean add = true;
																for (int i = 0; i < temp.length; i++) {
																	String temp1[] = temp[i]
																			.split(";");
																	// Records that do not have four fields are left out
																	// of strdown, so they disappear when the file is
																	// rewritten.
																	if (temp1.length == 4) {
																		// Duplicates are detected only by the first field
																		// matching this row's ID.
																		if (temp1[0]
																				.equals(String
																						.valueOf(ID[index]))) {
																			add = false;
																		}
																		strdown = strdown
																				+ temp[i]
																				+ "%";
																	}
																}

																// 在线课程
																if (add) {
																	// For ID 12, grade 3, title Unit1 and desc Words,
																	// "12;3;Unit1;Words;%" is appended. The file is
																	// rewritten only in this branch.
																	strdown = strdown
																			+ String.valueOf(ID[index])
																			+ ";";
																	strdown = strdown
																			+ String.valueOf(grade)
																			+ ";";
																	strdown = strdown
																			+ demos[index].title
																			+ ";";
																	strdown = strdown
																			+ demos[index].desc
																			+ ";%";
																	Tool.writeFile(
																			mContext,
																			"lesson.txt",
																			AES.encrypt(strdown),
																			Context.MODE_PRIVATE);
																	// 显示收藏成功
																	Message message1 = new Message();
																	message1.what = 2;
																	handler.sendMessage(message1);
																} else {
																	Message message1 = new Message();
																	message1.what = 3;
																	handler.sendMessage(message1);
																}
															}
														}).setNegativeButton(
														"取消", null).show();
										return true;
									}
									return false;
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 列表图片下载
				if (imageThread == null && !imageLoad) {
					imageLoad = true;
					imageThread = new Thread(imageRunnable);
					imageThread.start();
				}
			}
		} else {
			demos = new DemoInfo[0];
			mListView.setAdapter(new DemoListAdapter());
			Toast.makeText(mContext, "列表加载超时，请点击菜单键重新加载。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 列表内容显示格式
	 */
	private class DemoInfo {
		public String title;
		public String desc;
		public String offline;

		public DemoInfo(String title, String desc, String offline) {
			this.title = title;
			this.desc = desc;
			this.offline = offline;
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

		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is never reused, which is
			// what the ViewHolder suppression covers.
			View ItemView = View.inflate(mContext, R.layout.info1_item, null);

			TextView mTitle = (TextView) ItemView.findViewById(R.id.title);
			TextView mDesc = (TextView) ItemView.findViewById(R.id.desc);
			TextView mOffline = (TextView) ItemView.findViewById(R.id.update); // 内容标识
			ImageView gradeImage = (ImageView) ItemView
					.findViewById(R.id.gradeImage); // 图片显示
			try {
				mTitle.setText(demos[position].title);
				mDesc.setText(demos[position].desc);
				mOffline.setText(demos[position].offline);

				// 显示图片
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String mPath = Environment.getExternalStorageDirectory()
							+ "/tingxie/face/";
					String inFile;
					// ID 12 reads Online12.jpg and ID -7 reads Offline7.jpg from /tingxie/face/ on
					// external storage.
					if (ID[position] > 0) { // 在线课程
						inFile = "Online" + String.valueOf(ID[position])
								+ ".jpg";
					} else { // 离线课程
						inFile = "Offline" + String.valueOf(ID[position] * -1)
								+ ".jpg";
					}
					File file = new File(mPath + inFile);
					if (file.exists()) {
						if (file.length() > 0) {
							Bitmap newbitmap = Tool.getBitmap(mPath + inFile);
							gradeImage.setImageBitmap(newbitmap);
						} else {
							// A zero-length cached file is deleted, so the download loop's exists
							// check no longer skips it.
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ItemView;
		}
	}

	/*
	 * 从网络下载列表图片，并存为缓存
	 */
	Runnable imageRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)
						&& Tool.getNetwork(mContext)) {
					String mPath = Environment.getExternalStorageDirectory()
							+ "/tingxie/face/";
					File folder = new File(mPath);
					if (!folder.exists()) {
						folder.mkdir();
					}

					// This loop reads demos and ID as built by init. A file that already exists is
					// never downloaded again, and a null bitmap is skipped without saving.
					for (int i = 0; i < demos.length; i++) {
						String inFile;
						if (ID[i] > 0) { // 在线课程
							inFile = "Online" + String.valueOf(ID[i]) + ".jpg";
						} else { // 离线课程
							inFile = "Offline" + String.valueOf(ID[i] * -1)
									+ ".jpg";
						}
						File file = new File(mPath + inFile);
						if (!file.exists()) {
							String pathUrl = "http://www.dictation-site.example/tingxie/image/face/"
									+ inFile;
							Bitmap bm = Tool.returnBitMap(pathUrl);
							if (bm != null) {
								imageDown = true;
								Tool.saveImage(mPath + inFile, bm);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clearing imageThread and sending message 4 lets the handler rebuild the adapter, so
			// newly saved images appear.
			if (imageThread != null) {
				imageThread.interrupt();
				imageThread = null;
				Message message = new Message();
				message.what = 4;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * 主线程
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 1 means the list arrived, 2 and 3 report the save result, 4 means
			// images are done, 5 is the timeout, and 9 is a request failure.
			switch (msg.what) {
			case 1: // 显示列表
				Buffer.hide();
				init();
				break;
			case 2: // 收藏成功
				Toast.makeText(mContext, "课程收藏成功！", Toast.LENGTH_LONG).show();
				break;
			case 3: // 已经收藏过
				Toast.makeText(mContext, "已经收藏过了！", Toast.LENGTH_LONG).show();
				break;
			case 4: // 更新列表图片
				if (imageDown) {
					init();
				}
				break;
			// Clearing BufferThread lets the next BufferShow start a fresh 15-second timer.
			case 5: // 等待画面超时
				Buffer.hide();
				if (BufferThread != null) {
					BufferThread.interrupt();
					BufferThread = null;
				}
				break;
			case 9: // HTTP请求失败
				Buffer.hide();
				Toast.makeText(mContext, "服务器连接失败，请稍后再试。", Toast.LENGTH_LONG).show();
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
			handler.sendEmptyMessage(5);
		}
	};
}
