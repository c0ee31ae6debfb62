/*
 * Shows the logged-in user's profile, loaded from a server over a socket, and lets them edit it,
 * request an SMS verification code and submit changes. A worker thread running runnable sends
 * whichever request is pending, stores the reply in Down, then posts message 1 so the handler
 * hides the wait dialog and Users() parses the reply on the UI thread. A second thread drives the
 * code button's countdown one second at a time. mThread and timeThread act as guards: a new thread
 * starts only while the field is null, and each thread clears its own field before posting.
 */
package cc.android.tingxie;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * Needed because hex strings are upper-cased with toUpperCase() and no locale.
 */
@SuppressLint("DefaultLocale")
public class My5 extends ActionBarActivity {
	/**
	 * edt1 shows the masked phone, edt2 to edt7 are profile fields, edt8 and edt9 are a password
	 * and its repeat, and edt10 is sent as the eighth submitted field.
	 */
	private EditText edt1, edt2, edt3, edt4, edt5, edt6, edt7, edt8, edt9, edt10;
	private Button bu1;

	private Context mContext;
	private Thread mThread = null, timeThread = null;
	/**
	 * Up holds a ready encrypted request, UpSms a phone number awaiting an SMS request, and Down
	 * the last raw or decrypted reply.
	 */
	private String IP = "", myPhone = "", Up = "", UpSms = "", Down = "";
	private String imei, mac;
	/**
	 * Seconds left on the code-button countdown, reset to 60 on each click.
	 */
	private int Seconds = 60;

	private Boolean isLogin = false, hour24 = false;

	public CustomDialog Buffer = null;

	Runnable runnable = new Runnable() {
		@SuppressLint("DefaultLocale")
		@Override
		public void run() {
			try {
				// The host is resolved only when no IP is cached, and the result is saved through
				// Tool.setIP so later screens reuse it.
				if (IP.length() == 0) {
					try {
						InetAddress address = InetAddress
								.getByName("app-server.example");
						IP = address.getHostAddress();
						Tool.setIP(mContext, IP);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}

				if (IP.length() > 0) {
					Down = "";
					String send;
					// Up takes priority over UpSms, and each is cleared once taken so it is sent
					// only once; with neither pending a bare "User" is sent.
					if (Up.length() > 0) {
						send = Up;
						Up = "";
					} else if (UpSms.length() > 0) {
						// The SMS request is "SMS" followed by the upper-case hex of the
						// DES-encrypted, URL-encoded phone number.
						send = "SMS"
								+ DES.toHexString(
										DES.encrypt(URLEncoder.encode(UpSms),
												"DES_KEY_PLACEHOLDER", "DES_IV_PLACEHOLDER")).toUpperCase();
						UpSms = "";
					} else {
						send = "User";
					}
					Client client = new Client(IP, 9699, send, 15);

					String result = client.inputstr();
					int len = result.length();
					// Replies of one to four characters are dropped. An empty reply clears the
					// cached IP so the next run resolves the host again, and message 9 shows an
					// error toast.
					if (len > 4) {
						Down = result;
					} else if (len == 0) {
						IP = "";
						Tool.setIP(mContext, "");

						Message message = new Message();
						message.what = 9;
						handler.sendMessage(message);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clearing mThread before posting lets the next request start. Message 1 is posted
			// even after a failure, and with Down empty Users() then does nothing.
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}
	};

	Runnable timeRun = new Runnable() {
		@Override
		public void run() {
			try {
				// Each thread sleeps once and exits. The handler starts the next one, so the
				// countdown is a chain of one-shot threads. From 60, 60 ticks reach 0 and a 61st
				// re-enables the button.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (timeThread != null) {
				timeThread.interrupt();
				timeThread = null;

				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgId = msg.what;
			switch (msgId) {
			case 1:
				Buffer.hide();
				Users();
				break;
			case 9:
				Buffer.hide();
				Toast.makeText(mContext, "服务器连接失败，请稍后再试。",
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				if (Seconds > 0) {
					Seconds--;
					bu1.setText("获取验证码 " + String.valueOf(Seconds));

					if (timeThread == null) {
						timeThread = new Thread(timeRun);
						timeThread.start();
					}
				} else {
					bu1.setEnabled(true);
					bu1.setText("获取验证码");
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my5);

		mContext = this;
		// Starts from the cached server address, which may be empty.
		IP = Tool.getIP(mContext);
		edt1 = (EditText) findViewById(R.id.edtInput1);
		edt2 = (EditText) findViewById(R.id.edtInput2);
		edt3 = (EditText) findViewById(R.id.edtInput3);
		edt4 = (EditText) findViewById(R.id.edtInput4);
		edt5 = (EditText) findViewById(R.id.edtInput5);
		edt6 = (EditText) findViewById(R.id.edtInput6);
		edt7 = (EditText) findViewById(R.id.edtInput7);
		edt8 = (EditText) findViewById(R.id.edtInput8);
		edt9 = (EditText) findViewById(R.id.edtInput9);
		edt10 = (EditText) findViewById(R.id.edtInput10);
		bu1 = (Button) findViewById(R.id.button1);

		imei = Tool.Imei(mContext);
		mac = Tool.MAC(mContext);

		Buffer = new CustomDialog(mContext, R.style.dialog);

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Buffer.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 ("refresh") re-runs init(), reloading the profile.
		menu.add(0, 1, 0, "刷新");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 1:
			init();
			break;
		}
		return true;
	}

	private void init() {
		// If not logged in, the screen shows a toast and closes. In hour24 mode the edt10 row and
		// the code button are hidden.
		isLogin = Tool.LoginSuccess(mContext, imei, mac);
		if (isLogin) {
			myPhone = Tool.MyPhoneNumber(mContext, imei, mac);
			hour24 = Tool.LoginHour24(mContext, imei, mac);

			if (hour24) {
				edt10.setVisibility(View.INVISIBLE);
				TextView tv11 = (TextView)findViewById(R.id.textView11);
				tv11.setVisibility(View.INVISIBLE);
				bu1.setVisibility(View.INVISIBLE);
			}

			try {
				// A fetch request: "User" plus the encrypted phone followed by ";". The reply is
				// parsed in Users().
				Up = "User"
						+ DES.toHexString(
								DES.encrypt(URLEncoder.encode(myPhone + ";"),
										"DES_KEY_PLACEHOLDER", "DES_IV_PLACEHOLDER")).toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Skipped while a request is in flight; Up then stays pending for the next run.
			if (mThread == null) {
				Buffer.show();
				mThread = new Thread(runnable);
				mThread.start();
			}
		} else {
			Toast.makeText(this, "请登录后修改资料！", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void ButtonClick1(View view) {
		bu1.setEnabled(false);
		Seconds = 60;

		// If Up is also pending, the worker sends Up first and the SMS request waits for a later
		// run.
		UpSms = myPhone;

		if (timeThread == null) {
			timeThread = new Thread(timeRun);
			timeThread.start();
		}

		if (mThread == null) {
			Buffer.show();
			mThread = new Thread(runnable);
			mThread.start();
		}
	}

	public void ButtonClick2(View view) {
		String myPhone1 = edt1.getText().toString().trim();
		String strs = "";
		// Nothing happens unless edt1 still equals the masked phone that Users() filled in.
		if (myPhone1.equals(Tool.HidePhone(myPhone))) {
			if (!edt8.getText().toString()
					.equals(edt9.getText().toString())) {
				Toast.makeText(this, "两次密码输入不一样，请重新输入！",
						Toast.LENGTH_LONG).show();
				edt8.setText("");
				edt9.setText("");
			} else {
				// Builds nine ';'-terminated fields: phone, edt2 to edt7, password, edt10 and a
				// mode word. ASCII semicolons in edt2 to edt7 become full-width "；", so "a;b" is
				// sent as "a；b". Semicolons and apostrophes are removed from the password and
				// edt10.
				strs += myPhone + ";";
				strs += edt2.getText().toString().trim().replace(";", "；")
						+ ";";
				strs += edt3.getText().toString().trim().replace(";", "；")
						+ ";";
				strs += edt4.getText().toString().trim().replace(";", "；")
						+ ";";
				strs += edt5.getText().toString().trim().replace(";", "；")
						+ ";";
				strs += edt6.getText().toString().trim().replace(";", "；")
						+ ";";
				strs += edt7.getText().toString().trim().replace(";", "；")
						+ ";";
				strs += edt8.getText().toString().trim().replace(";", "")
						.replace("'", "") + ";";
				strs += edt10.getText().toString().trim().replace(";", "")
						.replace("'", "") + ";";
				if (hour24) {
					strs += "Hour24;";
				} else {
					strs += "Modify;";
				}

				try {
					Up = "User"
							+ DES.toHexString(
									DES.encrypt(URLEncoder.encode(strs),
											"DES_KEY_PLACEHOLDER", "DES_IV_PLACEHOLDER"))
									.toUpperCase();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mThread == null) {
					Buffer.show();
					mThread = new Thread(runnable);
					mThread.start();
				}
			}
		}
	}

	private void Users() {
		if (Down.length() > 0) {
			// A 5-character reply is an SMS result, where only "SMSOK" means success. Any other
			// reply is decrypted and split on ';'.
			if (Down.equals("LowVersion")) {
				Toast.makeText(this, "请更新软件！", Toast.LENGTH_LONG).show();
			} else if (Down.length() == 5) {
				if (Down.equals("SMSOK")) {
					Toast.makeText(this, "验证码发送到成功，请输入短信验证码！",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "验证码发送失败，请稍后重试！",
							Toast.LENGTH_LONG).show();
				}
			} else {
				try {
					Down = URLDecoder.decode(DES.decrypt(Down, "DES_IV_PLACEHOLDER",
							"DES_KEY_PLACEHOLDER"));
				} catch (Exception e) {
					e.printStackTrace();
				}

				String[] temp;
				temp = Down.split(";");
				// A nine-field reply with "OK" last fills the form. temp[0] is not used, and edt2
				// is editable only when the server sent it empty.
				if (temp.length == 9) {
					if (temp[8].equals("OK")) {
						edt1.setText(Tool.HidePhone(temp[1]));
						if (temp[2].length() == 0) {
							edt2.setEnabled(true);
						} else {
							edt2.setText(temp[2]);
						}
						edt3.setText(temp[3]);
						edt3.setEnabled(true);
						edt4.setText(temp[4]);
						edt4.setEnabled(true);
						edt5.setText(temp[5]);
						edt5.setEnabled(true);
						edt6.setText(temp[6]);
						edt6.setEnabled(true);
						edt7.setText(temp[7]);
						edt7.setEnabled(true);
						
						edt8.setEnabled(true);
						edt8.addTextChangedListener(new TextWatcher() {
							@Override
							public void afterTextChanged(Editable arg0) {
							}

							@Override
							public void beforeTextChanged(CharSequence arg0,
									int arg1, int arg2, int arg3) {
							}

							@Override
							public void onTextChanged(CharSequence arg0,
									int arg1, int arg2, int arg3) {
								// edt9 is enabled once the trimmed password reaches six characters
								// and is never disabled here.
								if(edt8.getText().toString().trim().length() > 5)
									edt9.setEnabled(true);
							}
						});
						
						edt10.setEnabled(true);
					}
				} else if (temp.length == 2) {
					if (temp[1].equals("ER1")) {
						Toast.makeText(this, "获取用户资料信息有误，请重试！",
								Toast.LENGTH_LONG).show();
					} else if (temp[1].equals("OK")) {
						Toast.makeText(this, "修改用户资料成功！", Toast.LENGTH_LONG)
								.show();
					} else if (temp[1].equals("ER2")) {
						Toast.makeText(this, "原始密码或验证码有误，请重试！",
								Toast.LENGTH_LONG).show();

					} else if (temp[1].equals("ER3")) {
						Toast.makeText(this, "修改用户资料失败，请重试！",
								Toast.LENGTH_LONG).show();
					} else if (temp[1].equals("ER4")) {
						edt2.setText("");
					} else if (temp[1].equals("ER5")) {
						Toast.makeText(this, "用户名重名，请换一个用户名！",
								Toast.LENGTH_LONG).show();
						edt2.setText("");
					}
				}
			}
		}
	}
}
