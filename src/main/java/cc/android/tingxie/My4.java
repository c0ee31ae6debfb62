/*
 * Shows the logged-in user's wallet balance, red-packet credit and VIP membership days, and lets
 * the user buy or renew a VIP year from that credit or share an invitation text. Each visit runs a
 * chain: init posts an encrypted money query, its reply goes through the handler to QianBao, which
 * fills the balance labels and posts a VIP query, whose reply goes to VIP to set days. All three
 * network callbacks store the bracketed part of the reply in the shared Down field and then post a
 * message id to the handler, which reads Down on its own turn. A loading dialog covers each
 * request and is hidden by the reply or by a 15-second timer thread.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;

public class My4 extends ActionBarActivity {

	private IWXAPI api;
	private Context mContext;
	private String imei, mac;
	/**
	 * Last server reply, cut from its first "[" onward; every network callback writes it and
	 * QianBao and VIP read it, so each reply overwrites the one before.
	 */
	private String Down = "";
	private Boolean isLogin = false;
	private String myPhone = "";
	public CustomDialog Buffer = null;
	/**
	 * Timer thread for the loading dialog; it is non-null while a 15-second timeout is pending,
	 * which stops BufferShow from starting a second one.
	 */
	private Thread BufferThread = null;
	private TextView tv2, tv3, tv4;
	/**
	 * Spendable total: balance plus red packet from the wallet reply, compared with Money when
	 * buying VIP.
	 */
	private float count = 0;
	private int Money = 5;
	/**
	 * VIP state read by ButtonClick2: -2 means no reply yet, -1 asks for a fresh VIP query, 0
	 * means not a member, and a positive value is the days left.
	 */
	private int days = -2;
	private String share = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		setContentView(R.layout.my4);
		mContext = this;
		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);
		Buffer = new CustomDialog(mContext, R.style.dialog);
		tv2 = (TextView) findViewById(R.id.textView2);
		tv3 = (TextView) findViewById(R.id.textView3);
		tv4 = (TextView) findViewById(R.id.textView4);
		share = "免费使用『学生听写』APP\r\n可以学习拼音、生字、组词、成语，练习发音，完成听写作业。\r\n";
		// The user's own phone number, masked by Tool.HidePhone, goes into the text as the
		// referrer to enter at sign-up.
		share += "免费注册后推荐人填我手机号" + Tool.HidePhone(Tool.MyPhoneNumber(mContext, imei, mac)) + "可以领取红包\r\n";
		share += "快戳下面链接下载安装APP\r\nhttp://download.example/app.asp";
	}
	@Override
	protected void onResume() {
		// Refreshing here rather than in onCreate reloads wallet and VIP figures each time the
		// user returns, for example from PayActivity after topping up.
		init();
		super.onResume();
	}
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog keeps it from staying attached to the window of a destroyed
		// activity.
		this.Buffer.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids Menu.FIRST to Menu.FIRST+2 are the cases matched in onOptionsItemSelected.
		menu.add(Menu.NONE,Menu.FIRST,0,"刷新钱包");  
		menu.add(Menu.NONE,Menu.FIRST+1,0,"分享给微信好友");
		menu.add(Menu.NONE,Menu.FIRST+2,0,"分享到微信朋友圈");
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case Menu.FIRST:
			init();
			break;
		case Menu.FIRST+1:
			Tool.WeiXin(api,share);
			break;
		case Menu.FIRST+2:
			Tool.PengYouQuan(api,share);
			break;
		}
		return true;
	}

	private void init() {
		// Without a login there is no phone number to query, so the activity tells the user and
		// closes itself.
		isLogin = Tool.LoginSuccess(mContext, imei, mac);
		if (isLogin) {
			myPhone = Tool.MyPhoneNumber(mContext, imei, mac);
			BufferShow();
			String post = "{\"act\":\"money\",\"phone\":\"" + myPhone
					+ "\"}";
			// The JSON request is AES-encrypted before posting; its reply is handled through
			// message 1.
			doPost(Tool.urlPath, AES.encrypt(post));
		} else {
			Toast.makeText(My4.this, "请登录后查询钱包！", Toast.LENGTH_LONG)
					.show();
			finish();
		}
	}
	private void doPost(String post_url, String posts) {
		try {
			HttpUtils.doPostAsyn(post_url, posts, new HttpUtils.CallBack() {
				@Override
				public void onRequestComplete(byte[] buf) {
					if (buf != null && buf.length > 0) {
						String content = new String(buf);
						// Replies of five characters or fewer, or with no "[", are dropped without
						// a message, so the loading dialog stays until the 15-second timer hides
						// it.
						if (content.length() > 5) {
							int i = content.indexOf("[");
							if (i > -1) {
								Down = content.substring(i);
								if (Tool.D)
									Log.d("My4", Down);
								handler.sendEmptyMessage(1);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void ButtonClick1(View view) {
		Intent intent = new Intent(this, PayActivity.class);
		startActivity(intent);
	}
	public void ButtonClick2(View view) {
		// With days at -1 the VIP status is queried again instead of offering a purchase.
		if (days == -1) {
			BufferShow();
			String post = "{\"act\":\"searchvip\",\"phone\":\"" + myPhone + "\",\"imei\":\""
					+ imei + "\",\"mac\":\"" + mac + "\",\"md5\":\""
					+ Tool.MD5(imei + mac) + "\"}";
			vipPost(Tool.urlPath, AES.encrypt(post));
		} else if (days > 0) {
			new AlertDialog.Builder(this)
					.setTitle("在线听写VIP会员")
					.setMessage("VIP会员在线听写时会提示更多组词及成语。\n费用："+String.valueOf(Money)+"元/年。")
					.setPositiveButton("续费",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// The fee is taken from the wallet when count covers it;
									// otherwise PayActivity gets the shortfall, e.g. count 3.5
									// against Money 5 passes Difference "1.5".
									if (count >= Money) {
										BufferShow();
										String post = "{\"act\":\"openvip\",\"phone\":\"" + myPhone + "\",\"imei\":\""
												+ imei + "\",\"mac\":\"" + mac + "\",\"md5\":\""
												+ Tool.MD5(imei + mac) + "\",\"cost\":\""
												+ String.valueOf(Money) + "\",\"location\":\""
												+ AES.decrypt(Tool.readFile(mContext, "Location.txt"))
												+ "\"}";
										// A reply posts message 3, which reruns init so the
										// balance and VIP days show the result of the purchase.
										openvipPost(Tool.urlPath, AES.encrypt(post));
									}else{
										Intent intent = new Intent(My4.this, PayActivity.class);
									    Bundle bundle = new Bundle();
									    bundle.putString("Difference",String.valueOf(Money-count)) ;
									    bundle.putString("Use", "开通在线听写VIP会员") ;
									    intent.putExtras(bundle);
										startActivity(intent);
									}
								}
							}).setNegativeButton("取消", null).show();
		} else if (days == 0) {
			new AlertDialog.Builder(this)
					.setTitle("在线听写VIP会员")
					.setMessage("在线听写时会提示更多组词及成语。\n费用："+String.valueOf(Money)+"元/年。")
					.setPositiveButton("开通",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									if (count >= Money) {
										BufferShow();
										String post = "{\"act\":\"openvip\",\"phone\":\"" + myPhone + "\",\"imei\":\""
												+ imei + "\",\"mac\":\"" + mac + "\",\"md5\":\""
												+ Tool.MD5(imei + mac) + "\",\"cost\":\""
												+ String.valueOf(Money) + "\",\"location\":\""
												+ AES.decrypt(Tool.readFile(mContext, "Location.txt"))
												+ "\"}";
										openvipPost(Tool.urlPath, AES.encrypt(post));
									}else{
										Intent intent = new Intent(My4.this, PayActivity.class);
									    Bundle bundle = new Bundle();
									    bundle.putString("Difference",String.valueOf(Money-count)) ;
									    bundle.putString("Use", "开通在线听写VIP会员") ;
									    intent.putExtras(bundle);
										startActivity(intent);
									}
								}
							}).setNegativeButton("取消", null).show();
		} else {
			// Reached while days is still -2, before any VIP reply has been handled.
			Toast.makeText(mContext, "查询中，请稍后。", Toast.LENGTH_LONG).show();
		}
	}
	private void openvipPost(String post_url, String posts) {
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
									Log.d("My4", Down);
								handler.sendEmptyMessage(3);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgId = msg.what;
			switch (msgId) {
			case 1:
				// Each reply hides the dialog, but the timer thread keeps running and will still
				// post message 4 later.
				Buffer.hide();
				QianBao();
				break;
			case 2:
				Buffer.hide();
				VIP();
				break;
			case 3:
				Buffer.hide();
				init();
				break;
			case 4:
				Buffer.hide();
				// Clearing BufferThread lets the next BufferShow start a fresh timer.
				if (BufferThread != null) {
					BufferThread.interrupt();
					BufferThread = null;
				}
				break;
			case 9:
				Buffer.hide();
				Toast.makeText(mContext, "服务器连接失败，请稍后再试。", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	Runnable BufferRunnable = new Runnable() {
		public void run() {
			try {
				// The dialog is forced closed after 15 seconds if no reply has hidden it.
				Thread.sleep(15000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(4);
		}
	};

	private void BufferShow() {
		Buffer.show();
		// A call made while a timer is pending reuses it: init at 0 s and the VIP query from
		// QianBao at 2 s share one timer that fires at 15 s.
		if (BufferThread == null) {
			BufferThread = new Thread(BufferRunnable);
			BufferThread.start();
		}
	}

	private void QianBao() {
		if (Down.length() > 0) {
			if (Down.equals("LowVersion")) {
				Toast.makeText(My4.this, "请更新软件！", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONArray jsonArray = new JSONArray(Down);
					if (jsonArray.getString(0).equals("success")) {
						try
						{
							// If either amount fails to parse, count keeps its previous value
							// while the labels are still filled from the raw strings.
							count = Float.valueOf(jsonArray.getString(1)) + Float.valueOf(jsonArray.getString(2));
						}catch(Exception e){
							e.printStackTrace();
						}
						tv2.setText("余额："+Tool.Ling(jsonArray.getString(1))+"元");
						tv3.setText("红包："+Tool.Ling(jsonArray.getString(2))+"元");
						
						// The VIP query is chained here, so it is sent only after a successful
						// wallet reply; its answer comes back as message 2.
						BufferShow();
						String post = "{\"act\":\"searchvip\",\"phone\":\"" + myPhone + "\",\"imei\":\""+ imei + "\",\"mac\":\""
								+ mac + "\",\"md5\":\""+ Tool.MD5(imei + mac) + "\"}";
						vipPost(Tool.urlPath, AES.encrypt(post));
					}else if (jsonArray.getString(0).equals("error")) {
						Toast.makeText(My4.this, jsonArray.getString(1),Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	private void vipPost(String post_url, String posts) {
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
									Log.d("My4", Down);
								handler.sendEmptyMessage(2);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void VIP(){
		try {
			if (Down.length() > 0) {
				if (Down.equals("LowVersion")) {
					Toast.makeText(My4.this, "请更新软件！", Toast.LENGTH_LONG).show();
				} else {
					try {
							JSONArray jsonArray = new JSONArray(Down);
							if (jsonArray.getString(0).equals("success")) {
								// The second element is the number of days left; a value that is
								// not an integer throws, is caught below and leaves days
								// unchanged.
								days = Integer.valueOf(jsonArray.getString(1));
								tv4.setText("VIP会员：剩余"+days+"天");
							}else if (jsonArray.getString(0).equals("error")) {
								// An error reply is taken as no membership, so ButtonClick2 offers
								// to open one.
								days = 0;
								tv4.setText("VIP会员：未开通");
							}
					}
					catch (Exception e) {
							e.printStackTrace();
					}
				}
			} else {
				// An empty reply sets -1, which makes ButtonClick2 query the VIP status again.
				days = -1;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
