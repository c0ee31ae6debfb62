/*
 * Lists the offline dictation data packages for a grade, lets the user buy or re-download one,
 * then fetches it, unpacks it and records it. onCreate posts either an "offline" request for the
 * list or, when a "down" id arrives in the extras and the user is logged in on Wi-Fi, a "down"
 * request. Each HTTP callback keeps the reply from its first '[' in the shared field Down and
 * posts a code to handler, which hides the busy dialog and routes to init, initDown, initNewDown
 * or Pay. Those steps end in showDownloadDialog: downloadThread streams the zip while mHandler
 * moves the progress bar and, when the stream ends, unzips the file, rewrites the encrypted
 * down.txt record and returns to MainActivity. ID, fileName, downTime and mSavePath must be set by
 * the earlier steps before the download thread reads them.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import com.file.zip.ZipEntry;
import com.file.zip.ZipFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import org.json.JSONArray;

public class Offline1 extends ActionBarActivity {
	private Context mContext;
	/**
	 * Url is the base for cover images and zip downloads and is replaced by the server value in
	 * initDown. Down holds either the incoming package id or the latest server reply, and every
	 * callback overwrites it.
	 */
	private String Url = "http://www.sample-host.example/", Down = "";
	private String grade = "";
	private Boolean isLogin = false;

	private String myPhone = "", imei, mac, brand, model, release, Banbenhao;
	private Bitmap faceImage = null;
	private Thread imageThread = null;
	private Boolean imageLoad = false, imageDown = false;
	/**
	 * demos and the three rows of lists are parallel and indexed by list position. lists[0] holds
	 * the package id, lists[1] the file name and lists[2] the price string.
	 */
	private DemoInfo[] demos;
	private String[][] lists;
	/**
	 * File names and times of packages already downloaded, read from down.txt in onCreate and
	 * matched against list rows in init.
	 */
	private String[] DownName, DownTime;
	/**
	 * Busy dialog shown during requests; BufferThread hides it after a 15 s timeout if no reply
	 * has hidden it first.
	 */
	public CustomDialog Buffer = null;
	private Thread BufferThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline1);
		mContext = this;
		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);
		brand = Build.BRAND;
		model = Build.MODEL;
		release = Build.VERSION.RELEASE;
		Banbenhao = Tool.AppVersion(mContext);
		Buffer = new CustomDialog(mContext, R.style.dialog);
		// down.txt holds one record per line in the form title;fileName;pngName;downTime;hash;
		// (written by mHandler case 2). Only lines that split into exactly five fields fill
		// DownName and DownTime, so other lines leave null in their slot.
		String strs = AES.decrypt(Tool.readFile(mContext, "down.txt"));
		if (strs.length() > 0) {
			String[] temp1 = strs.split("\n");
			DownName = new String[temp1.length];
			DownTime = new String[temp1.length];
			for (int i = 0; i < temp1.length; i++) {
				String[] temp2 = temp1[i].split(";");
				// Example: "T;F;P;D;H;" splits into five fields, because split drops the trailing
				// empty string, giving DownName "F" and DownTime "D".
				if (temp2.length == 5) {
					DownName[i] = temp2[1];
					DownTime[i] = temp2[3];
				}
			}
		} else {
			DownName = new String[0];
			DownTime = new String[0];
		}
		// If the intent has no extras, getExtras gives null, the NullPointerException is caught
		// here, and grade and Down keep their empty defaults.
		try {
			Bundle bundle = this.getIntent().getExtras();
			grade = bundle.getString("grade");
			Down = bundle.getString("down");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-empty Down means the caller passed a package id. The "down" request is only sent
		// when the user is logged in and on Wi-Fi; otherwise the id is left in Down and no request
		// is made.
		if (Down.length() > 0) {
			init();
			isLogin = Tool.LoginSuccess(mContext, imei, mac);
			if (isLogin && Tool.getWiFi(mContext)) {
				BufferShow();
				String post = "{\"act\":\"down\",\"imei\":\"" + imei
						+ "\",\"mac\":\"" + mac + "\",\"id\":\"" + Down + "\"}";
				downPost(Tool.urlPath, AES.encrypt(post));
			}
		} else {
			BufferShow();
			String post = "{\"act\":\"offline\",\"grade\":\"" + grade + "\"}";
			doPost(Tool.urlPath, AES.encrypt(post));
		}
		// The fourth settings flag decides whether the mobile-data warning (downPrompt) is shown.
		// It is only read when exactly four flags are stored.
		Sets s = new Sets(mContext);
		Boolean[] sets = s.getSet();
		if (sets.length == 4) {
			downPrompt = sets[3];
		}
	}

	/**
	 * Sends the list request asynchronously. A reply longer than five characters that contains '['
	 * is kept from that bracket on and handed to the UI thread as message 1, which runs init. A
	 * reply without '[' only shows a toast asking the user to reload from the menu.
	 */
	private void doPost(String post_url, String posts) {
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
									Log.d("Offline1", Down);
								handler.sendEmptyMessage(1);
							} else {
								Toast.makeText(mContext,"请点击菜单键重新加载", Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Login state is read again on every resume, for example after returning from Login1, so
		// the isLogin used by list clicks stays current.
		isLogin = Tool.LoginSuccess(mContext, imei, mac);
		TextView tv4 = (TextView) findViewById(R.id.textView4);
		TextView tv5 = (TextView) findViewById(R.id.textView5);
		if (isLogin) {
			tv5.setVisibility(View.VISIBLE);
			// The phone number is only filled when logged in; newDownload and the pay request send
			// it.
			myPhone = Tool.MyPhoneNumber(mContext, imei, mac);
			tv4.setText("示例学堂　示例软件　");
			tv4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

				}
			});
		} else {
			tv5.setVisibility(View.INVISIBLE);
			tv4.setText("注册或登录");
			tv4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(Offline1.this, Login1.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("register", false);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
		super.onResume();
	}

	/**
	 * The busy dialog is dismissed here so it does not outlive the activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Buffer.dismiss();
	}

	// 菜单项
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.online_refresh, menu);
		return true;
	}

	// 对菜单项的响应
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		int id = item.getItemId();
		if (id == R.id.refresh_online) {
			// 重新刷新
			String post = "{\"act\":\"offline\",\"grade\":\"" + grade + "\"}";
			doPost(Tool.urlPath, AES.encrypt(post));
		} else {
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	/**
	 * Shows the busy dialog and starts a timeout thread only if none is running. Handler case 7
	 * clears BufferThread, so the next call starts a fresh 15 s timeout.
	 */
	private void BufferShow() {
		Buffer.show();
		if (BufferThread == null) {
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}

	/**
	 * Builds the list from Down, a JSON array of rows: 0 id, 1 title, 2 description, 3 file name,
	 * 4 price, 5 server time. A row gets the label "有更新" when a stored record has the same file
	 * name and Tool.compareDate(row time, stored time) returns true. The special reply
	 * "LowVersion" only shows an update toast.
	 */
	private void init() {
		ListView mListView = (ListView) findViewById(R.id.listView1);
		if (Down.length() > 0) {
			if (Down.equals("LowVersion")) {
				Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONArray jsonArray = new JSONArray(Down);
					demos = new DemoInfo[jsonArray.length()];
					lists = new String[3][jsonArray.length()];
					// Example: row ["7","Book","Pub","g3","1.00",t] becomes demos[i] =
					// ("Book","Pub",label), lists[0][i]="7", lists[1][i]="g3" and
					// lists[2][i]="1.00".
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray json = jsonArray.getJSONArray(i);
						Boolean U = false;
						for (int j = 0; j < DownName.length; j++) {
							if (DownName[j].equals(json.getString(3))) {
								if (Tool.compareDate(json.getString(5),
										DownTime[j])) {
									U = true;
									break;
								}
							}
						}
						if (U) {
							demos[i] = new DemoInfo(json.getString(1),
									json.getString(2), "有更新");
						} else {
							demos[i] = new DemoInfo(json.getString(1),
									json.getString(2), "");
						}
						lists[0][i] = json.getString(0);
						lists[1][i] = json.getString(3);
						lists[2][i] = json.getString(4);
					}
					mListView.setAdapter(new DemoListAdapter());
					mListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> a_parent,
										View a_view, int a_position,
										long a_id) {
									// Tap order: on mobile data the warning comes first, and that
									// tap starts nothing. Next, a user who is not logged in is
									// sent to Login1 unless the id is "1". Otherwise the position
									// is kept in ID and a "down" request is sent for that id.
									if (downPrompt
											&& !Tool.getWiFi(mContext)
											&& Tool.getNetwork(mContext)) {
										XiaZaiTishi();
									} else if (!isLogin
											&& !lists[0][a_position]
													.equals("1")) {
										Toast.makeText(mContext,
												"请登录后下载数据。", 1).show();
										Intent intent = new Intent(
												Offline1.this, Login1.class);
										Bundle bundle = new Bundle();
										bundle.putBoolean("register", false);
										intent.putExtras(bundle);
										startActivity(intent);
										Offline1.this.finish();
									} else {
										ID = a_position;
										BufferShow();
										String post = "{\"act\":\"down\",\"imei\":\""
												+ imei
												+ "\",\"mac\":\""
												+ mac
												+ "\",\"id\":\""
												+ lists[0][ID] + "\"}";
										downPost(Tool.urlPath,
												AES.encrypt(post));
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
				// imageLoad stays true after the first start, so later init calls (such as the one
				// from handler case 6) do not download the covers again.
				if (imageThread == null && !imageLoad) {
					imageLoad = true;
					imageThread = new Thread(imageRunnable);
					imageThread.start();
				}
			}
		} else {
			// An empty Down binds an empty adapter so the list clears, and a toast asks the user
			// to reload from the menu.
			demos = new DemoInfo[0];
			mListView.setAdapter(new DemoListAdapter());
			Toast.makeText(mContext, "列表加载超时，请点击菜单键重新加载。", Toast.LENGTH_LONG).show();
		}
	}

	private Boolean downPrompt = true;

	/**
	 * Confirming clears downPrompt for the rest of this activity, so the next tap goes on to the
	 * login check and the request. Cancelling keeps the warning in place.
	 */
	private void XiaZaiTishi() {
		new AlertDialog.Builder(this).setTitle("下载数据包")
				.setMessage("下载语音数据包会消耗移动数据流量：")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downPrompt = false;
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Runs off the UI thread: for each row it fetches the cover "Offline<id>.jpg" into
	 * /tingxie/face/ when the file is missing. imageDown records whether any cover was saved.
	 * mkdir creates only the last folder level, so /tingxie must already exist.
	 */
	Runnable imageRunnable = new Runnable() {
		public void run() {
			try {
				if ((Environment.getExternalStorageState())
						.equals(Environment.MEDIA_MOUNTED))// 判断是否存在SD卡
				{
					if (Tool.getNetwork(mContext)) {
						String mPath = Environment.getExternalStorageDirectory()
								+ "/tingxie/face/";
						File folder = new File(mPath);
						if (!folder.exists())
							folder.mkdir();
						for (int i = 0; i < demos.length; i++) {
							String imageFile = "Offline" + lists[0][i]
									+ ".jpg";
							File file = new File(mPath + imageFile);
							if (!file.exists()) {
								String imageUrl = Url + "tingxie/image/face/" + imageFile;
								Bitmap bm = Tool.returnBitMap(imageUrl);
								if (bm != null) {
									imageDown = true;
									Tool.saveImage(mPath + imageFile, bm);
								}
							}

						}
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Clearing imageThread and sending 6 lets the handler rebind the list so newly saved
			// covers appear.
			if (imageThread != null) {
				imageThread.interrupt();
				imageThread = null;
				Message message = new Message();
				message.what = 6;
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * Timeout: after 15000 ms it sends 7 whether or not a reply has come, so the busy dialog never
	 * stays up longer than that.
	 */
	Runnable BufferRunnable = new Runnable() {
		public void run() {
			try {
				Thread.sleep(15000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			handler.sendEmptyMessage(7);
		}
	};

	/**
	 * fileName is the package base name, used for the zip, its folder and the down.txt record.
	 * downTime is the server time stored with that record.
	 */
	private String fileName = "";
	private String downTime = "";

	/**
	 * Same reply parsing as doPost, but it routes to initDown with message 2 and gives no feedback
	 * when '[' is missing.
	 */
	private void downPost(String post_url, String posts) {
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
									Log.d("Offline1", Down);
								handler.sendEmptyMessage(2);
							}
						}
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// init
				Buffer.hide();
				init();
				break;
			case 2:// initDown
				Buffer.hide();
				initDown();
				break;
			case 3:
				Toast.makeText(mContext, "手机信息获取失败，请稍后再试。", Toast.LENGTH_LONG).show();
				break;
			case 4:// initNewDown
				Buffer.hide();
				initNewDown();
				break;
			case 5:// Pay
				Buffer.hide();
				Pay();
				break;
			case 6:
				// The list is only rebuilt when at least one new cover was saved.
				if (imageDown) {
					init();
				}
				break;
			case 7:// close
				Buffer.hide();
				if (BufferThread != null) {
					BufferThread.interrupt();
					BufferThread = null;
				}
				break;
			case 9:// Link
				Buffer.hide();
				Toast.makeText(mContext, "服务器连接失败，请稍后再试。", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Expects [status, time, baseUrl, check]. Url is replaced before branching. "New" opens the
	 * purchase dialog; "Old" opens the owned-package dialog, but only when MD5 of the
	 * AES-encrypted "Old"+time equals the check element.
	 */
	public void initDown() {
		if (Down.length() > 0) {
			if (Down.equals("LowVersion")) {
				Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONArray jsonArray = new JSONArray(Down);
					downTime = jsonArray.getString(1);
					Url = jsonArray.getString(2);
					if (jsonArray.getString(0).equals("New")) {
						newDown();
					} else if (jsonArray.getString(0).equals("Old")) {
						if ((Tool.MD5(AES.encrypt("Old" + downTime)))
								.equals(jsonArray.getString(3))) {
							Download();
						} else
							Toast.makeText(mContext,"请重试。", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(mContext, "连接超时，请重试。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Purchase dialog for the package at ID. It shows the name and price, loads the cover in the
	 * background and, on confirm with a mounted SD card, picks either the free "up" request or the
	 * paid "pay" request.
	 */
	public void newDown() {
		fileName = lists[1][ID];
		@SuppressLint("InflateParams")
		View imageEntryView = LayoutInflater.from(this).inflate(
				R.layout.face, null);
		ImageView image = (ImageView) imageEntryView
				.findViewById(R.id.faceImage);
		try {
			faceImage = null;
			// The cover is fetched off the UI thread and then set through image.post, so the
			// dialog shows at once and the picture appears later.
			new Thread(new Runnable() {
				public void run() {
					String imageUrl = Url + "tingxie/image/face/face"
							+ lists[0][ID] + ".jpg";
					faceImage = Tool.returnBitMap(imageUrl);
					// 封面图片加载后再显示，界面线程不等待
					image.post(new Runnable() {
						public void run() {
							if (faceImage != null)
								image.setImageBitmap(faceImage);
						}
					});
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(mContext)

				.setMessage(
						"下载" + demos[ID].title + "\n费用" + Tool.Ling(lists[2][ID])
								+ "元:").setView(imageEntryView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 判断是否插入SD卡
						if ((Environment.getExternalStorageState())
								.equals(Environment.MEDIA_MOUNTED)) {
							mSavePath = Environment.getExternalStorageDirectory()
									+ "/tingxie/";
							// Exact float compare on the price string: "0.00" or "0" gives 0.0 and
							// takes the free path, while "1.50" sends a pay request.
							if (Float.parseFloat(lists[2][ID]) == 0.00) {
								newDownload();
							} else {
								BufferShow();
								String post = "{\"act\":\"pay\",\"phone\":\""
										+ myPhone + "\",\"id\":\"" + lists[0][ID]
										+ "\"" + ",\"grade\":\""
										+ demos[ID].title + "\"" + ",\"publish\":\""
										+ demos[ID].desc + "\"" + ",\"cost\":\""
										+ lists[2][ID] + "\"" + ",\"imei\":\""
										+ imei + "\",\"mac\":\"" + mac
										+ "\",\"brand\":\"" + brand
										+ "\",\"model\":\"" + model
										+ "\",\"releases\":\"" + release
										+ "\",\"banbenhao\":\"" + Banbenhao
										+ "\",\"location\":\""
										+ AES.decrypt(Tool.readFile(mContext,"Location.txt")
										)+ "\",\"time\":\""+Tool.NowString()+"\"}";
								payPost(Tool.urlPath, AES.encrypt(post));
							}
						} else {
							Toast.makeText(mContext, "未检测到SD卡！", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Same reply parsing as doPost; it routes to Pay with message 5.
	 */
	private void payPost(String post_url, String posts) {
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
									Log.d("Offline1", Down);
								handler.sendEmptyMessage(5);
							}

						}
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * A JSON reply "success" starts the download only when element 3 equals MD5 of the
	 * AES-encrypted time in element 1; if it does not match, nothing happens. "lack" opens
	 * PayActivity with the shortfall from element 1 and finishes this activity. Any other status
	 * shows element 1 as the message.
	 */
	public void Pay() {
		if (Down.length() > 0) {
			if (Down.equals("LowVersion")) {
				Toast.makeText(this, "请更新软件！", 1).show();
			} else {
				try {
					JSONArray jsonArray = new JSONArray(Down);
					if (jsonArray.getString(0).equals("success")) {
						if (Tool.MD5(AES.encrypt(jsonArray.getString(1)))
								.equals(jsonArray.getString(3))) {
							downTime = jsonArray.getString(1);
							Toast.makeText(mContext, "支付成功，开始下载数据包。", 1).show();
							showDownloadDialog();
						}
					} else if (jsonArray.getString(0).equals("lack")) {
						Toast.makeText(mContext, "费用不足，请充值。", 1).show();
						Intent intent = new Intent(this, PayActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("Difference", jsonArray.getString(1));
						bundle.putString("Use", "下载离线听写数据包");
						intent.putExtras(bundle);
						startActivity(intent);
						this.finish();
					} else {
						Toast.makeText(mContext, jsonArray.getString(1), 1)
								.show();
					}
				} catch (Exception e) {
				// Fallback for a reply that is not a JSON array, or when the JSON path throws: the
				// semicolon form "Pay;T;OK;S;X" is accepted when Tool.Verify("Pay;T;OK;") equals
				// S, and then T becomes downTime.
				String[] temp = Down.split(";");
				if (temp.length == 5) {
					if (temp[0].equals("Pay") && temp[2].equals("OK")) {
						String message = "Pay;" + temp[1] + ";OK;";
						if (Tool.Verify(message).equals(temp[3])) {
							downTime = temp[1];
							Toast.makeText(mContext, "支付成功，开始下载数据包。", 1).show();
							showDownloadDialog();
						} else {
							Toast.makeText(mContext, "支付成功，请下载数据包。", 1).show();
						}
					}
				} else {
					Toast.makeText(mContext, "连接出错，请重试。", 1).show();
				}
				}
			}
		} else {
			Toast.makeText(mContext, "连接超时，请重试。", 1).show();
		}
	}

	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	private String mSavePath;
	/**
	 * Written by downloadThread and read by mHandler on the UI thread to move the bar.
	 */
	private int progress;
	/**
	 * Set by the dialog's cancel button and checked once per 1 KB chunk by downloadThread.
	 */
	private boolean cancelUpdate = false;

	/**
	 * List position of the chosen package, set on tap and read by newDown, Download, Pay and
	 * mHandler's completion step.
	 */
	private int ID = 0;

	/**
	 * Free path: it reports the download with an "up" request; upPost routes the reply to
	 * initNewDown with message 4.
	 */
	public void newDownload() {
		BufferShow();

		String post = "{\"act\":\"up\",\"phone\":\"" + myPhone + "\",\"id\":\""
				+ lists[0][ID] + "\"" + ",\"imei\":\"" + imei + "\",\"mac\":\""
				+ mac + "\",\"brand\":\"" + brand + "\",\"model\":\"" + model
				+ "\",\"releases\":\"" + release + "\",\"banbenhao\":\""
				+ Banbenhao + "\"}";
		upPost(Tool.urlPath, AES.encrypt(post));
	}

	private void upPost(String post_url, String posts) {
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
									Log.d("Offline1", Down);
								handler.sendEmptyMessage(4);
							}
						}
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Starts the download only when the reply status is "New", after storing its time in downTime.
	 * A reply that is not a JSON array shows an error toast.
	 */
	public void initNewDown() {
		if (Down.length() > 0) {
			if (Down.equals("LowVersion")) {
				Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONArray jsonArray = new JSONArray(Down);
					downTime = jsonArray.getString(1);
					if (jsonArray.getString(0).equals("New")) {
						showDownloadDialog();
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "连接出错，请重试。", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(mContext, "连接超时，请重试。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dialog for a package the server reports as already owned. "重新下载" sets mSavePath and
	 * downloads again, "开始听写" opens Offline2 with the package file name as "grade", and cancel
	 * does nothing.
	 */
	public void Download() {
		fileName = lists[1][ID];
		new AlertDialog.Builder(mContext).setTitle("语音听写")
				.setMessage("下载" + demos[ID].title + ":")
				.setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 判断是否插入SD卡
						if ((Environment.getExternalStorageState())
								.equals(Environment.MEDIA_MOUNTED)) {
							mSavePath = Environment.getExternalStorageDirectory()
									+ "/tingxie/";
							showDownloadDialog();
						} else {
							Toast.makeText(mContext, "未检测到SD卡！", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("取消", null)
				.setNeutralButton("开始听写", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Offline1.this,
								Offline2.class);
						Bundle bundle = new Bundle();
						bundle.putString("grade", lists[1][ID]);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * The dialog cannot be dismissed by back or by an outside tap, so the only ways out are the
	 * cancel button or the end of the download thread. The download starts right after the dialog
	 * is shown.
	 */
	@SuppressLint("InflateParams")
	public void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("下载中...");
		// 给下载对话框增加进度条
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.softupdate_progress, null);

		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 设置取消状态
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		// 下载文件
		download();
	}

	private void download() {
		new downloadThread().start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case 1:
				// 设置进度条位置
				mProgress.setProgress(progress);
				break;
			case 2:
				try {
					File zip = new File(mSavePath, fileName + ".zip");
					unzip(zip, mSavePath);
					zip.delete();

					String str = Tool.readFile(mContext, "down.txt");
					str = AES.decrypt(str);
					// Records with the same file name are replaced and others are copied as they
					// are. Lines that do not split into five fields are dropped. An empty down.txt
					// gives one empty field, so the record is appended instead.
					String[] temp1 = str.split("\n");
					String strs = "";
					Boolean up = false;
					for (int i = 0; i < temp1.length; i++) {
						String[] temp2 = temp1[i].split(";");
						if (temp2.length == 5) {
							if (temp2[1].equals(fileName)) {
								up = true;
								strs += demos[ID].title + ";";
								strs += fileName + ";";
								// The stored picture name is the first .png found in the unpacked
								// folder mSavePath/fileName/, or "" when there is none.
								strs += GetFileName(mSavePath + fileName
										+ "/")
										+ ";";
								strs += downTime + ";";
								String message = imei + mac + downTime;
								// The record's last field is MD5 of imei+mac+downTime, which ties
								// the record to this device and download time.
								strs += Tool.MD5(message) + ";" + "\n";
							} else
								strs += temp1[i] + "\n";
						}
					}

					if (!up) {
						strs += demos[ID].title + ";";
						strs += fileName + ";";
						strs += GetFileName(mSavePath + fileName + "/")
								+ ";";
						strs += downTime + ";";
						String message = imei + mac + downTime;
						strs += Tool.MD5(message) + ";" + "\n";
					}
					Tool.writeFile(mContext, "down.txt", AES.encrypt(strs), 0);
					Intent intent = new Intent(Offline1.this,
							MainActivity.class);
					startActivity(intent);
					Offline1.this.finish();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	// 下载文件线程
	private class downloadThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					URL url = new URL(Url + "tingxie/down/down.asp?f="
							+ fileName + ".zip");

					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					File zip = new File(mSavePath, fileName + ".zip");
					FileOutputStream fos = new FileOutputStream(zip);
					try {
						int count = 0;
						// 缓存
						byte buf[] = new byte[1024];
						// 写入到文件中
						do {
							int numread = is.read(buf);
							count += numread;
							// 计算进度条位置
							progress = (int) (((float) count / length) * 100);
							// 更新进度
							mHandler.sendEmptyMessage(1);
							// read returns -1 at the end of the stream, so this branch sends the
							// completion message once and leaves before writing.
							if (numread <= 0) {
								// 下载完成
								mHandler.sendEmptyMessage(2);
								break;
							}
							// 写入文件
							fos.write(buf, 0, numread);
						} while (!cancelUpdate);// 点击取消就停止下载.
					} finally {
						// The streams and the connection are closed whether the loop ends, is
						// cancelled or throws.
						fos.close();
						is.close();
						conn.disconnect();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mDownloadDialog.dismiss();
		}
	};

	/**
	 * One list row: title and description from the server, and update, which is either "有更新" or
	 * empty.
	 */
	private class DemoInfo {
		public String title, desc, update;

		public DemoInfo(String title, String desc, String update) {
			this.title = title;
			this.desc = desc;
			this.update = update;
		}
	}

	private class DemoListAdapter extends BaseAdapter {
		/**
		 * A new row view is inflated on every call, and the cover is read from
		 * /tingxie/face/Offline<id>.jpg. A zero-length file is deleted so that imageRunnable
		 * fetches it again the next time it runs.
		 */
		public View getView(int a_position, View a_convertView,
				ViewGroup a_parent) {
			@SuppressLint("ViewHolder")
			View view = View.inflate(mContext, R.layout.info1_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView desc = (TextView) view.findViewById(R.id.desc);
			TextView update = (TextView) view.findViewById(R.id.update);
			ImageView image = (ImageView) view.findViewById(R.id.gradeImage);
			try {
				title.setText(demos[a_position].title);
				desc.setText(demos[a_position].desc);
				update.setText(demos[a_position].update);
				// 判断是否插入SD卡
				if ((Environment.getExternalStorageState())
						.equals(Environment.MEDIA_MOUNTED)) {
					String mPath = Environment.getExternalStorageDirectory()
							+ "/tingxie/face/";
					String imageFile = "Offline" + lists[0][a_position]
							+ ".jpg";
					File file = new File(mPath + imageFile);
					if (file.exists()) {
						if (file.length() > 0) {
							Bitmap bm = Tool.getBitmap(mPath + imageFile);
							image.setImageBitmap(bm);
						} else {
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		public int getCount() {
			return demos.length;
		}

		public Object getItem(int a_position) {
			return demos[a_position];
		}

		public long getItemId(int a_position) {
			return a_position;
		}

		public DemoListAdapter() {

		}
	}

	// 解压zip到指定的路径
	public void unzip(File zip, String outPathString)
			throws IOException {
		ZipFile zipFile = new ZipFile(zip, "GBK");
		Enumeration<ZipEntry> entris = zipFile.getEntries();
		// 定义输入输出流对象
		InputStream is = null;
		BufferedOutputStream os = null;
		// 定义输出的文件路径及文件名称
		File outFile = null;
		// 主要是设定每次读取的字节数
		byte[] buf = new byte[1024];
		File baseDir = new File(outPathString).getCanonicalFile();
		// 取出entry中的每个元素
		while (entris.hasMoreElements()) {
			ZipEntry zipEntry = entris.nextElement();
			outFile = new File(outPathString + zipEntry.getName());
			if (!isInsideDir(baseDir, outFile)) {
				continue;
			}
			if (zipEntry.isDirectory()) {
				if (!outFile.exists()) {
					outFile.mkdir();
				}
				continue;
			} else {
				if (!outFile.exists()) {
					outFile.createNewFile();
				}
				is = zipFile.getInputStream(zipEntry);
				os = new BufferedOutputStream(new FileOutputStream(outFile));
				int len;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
				os.flush();
				os.close();
				is.close();
			}

		}
	}

	/**
	 * baseDir must already be canonical. Appending the separator keeps /sd/tingxie2 from matching
	 * /sd/tingxie, and an entry "../x" resolves to /sd/x, which does not start with the prefix and
	 * is skipped.
	 */
	private static boolean isInsideDir(File baseDir, File file)
			throws IOException {
		String base = baseDir.getPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	// 获得文件夹下第一个png文件名称
	@SuppressLint("DefaultLocale")
	public static String GetFileName(String filePath) {
		File file = new File(filePath);

		File[] subFile = file.listFiles();
		// 路径不存在或不是目录
		if (subFile == null)
			return "";
		for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
			// 判断是否为文件夹
			if (!subFile[iFileLength].isDirectory()) {
				String filename = subFile[iFileLength].getName();
				// 判断是否为png结尾
				if (filename.trim().toLowerCase().endsWith(".png"))
					return filename;
			}
		}
		return "";
	}
}
