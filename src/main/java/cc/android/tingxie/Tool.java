/*
 * Static helpers shared across the app: device identifiers, file reads and writes, hashing,
 * sounds, images, network checks, time strings, WeChat text sharing and update checks. Login state
 * is not stored as a flag. loginInfo works it out on each call from user.xml and ChuanCheng.cc,
 * decrypting both with AES and checking an MD5 over the device ids, phone and login time. Times
 * are kept as "yyyy-MM-dd HH:mm:ss" strings, which diffTime and compareDate parse back. Most
 * helpers catch their own exceptions and return "", null or a default.
 */
package cc.android.tingxie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/*
 * 公用工具
 */
public class Tool {
	/**
	 * Turns on the Log.d calls that other classes guard with Tool.D.
	 */
	public static boolean D = false;	// 调试日志
	/**
	 * Endpoint for the AES-encrypted JSON requests sent through HttpUtils.
	 */
	public static String urlPath = "http://www.dictation-site.example/tingxie/app.asp";	// 服务器地址

	/*
	 * 手机串号，取不到时用ANDROID_ID
	 */
	public static String Imei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
		}
		// A missing or empty device id falls back to androidId, which itself always returns
		// non-empty text, so the result is never empty.
		if (imei == null || imei.length() == 0) imei = androidId(context);
		return imei;
	}

	/*
	 * 网卡地址，取不到时用ANDROID_ID
	 */
	public static String MAC(Context context) {
		String mac = null;
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mac = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
		}
		if (mac == null || mac.length() == 0) mac = androidId(context);
		return mac;
	}

	private static String androidId(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return (id == null || id.length() == 0) ? "000000000000000" : id;
	}

	/*
	 * 读取本应用的文件，没有时返回""
	 */
	public static String readFile(Context context, String name) {
		try {
			// openFileInput reads from the app's private files folder; a missing file throws and
			// gives "".
			return readStream(context.openFileInput(name));
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * 写入本应用的文件
	 */
	public static void writeFile(Context context, String name, String content, int mode) {
		try {
			// mode goes to openFileOutput: MODE_PRIVATE replaces the file and MODE_APPEND adds to
			// its end.
			OutputStream out = context.openFileOutput(name, mode);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 读取SD卡文件，失败返回""
	 */
	public static String readSDFile(String path) {
		try {
			return readStream(new FileInputStream(path));
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * 读取整个流（UTF-8）
	 */
	public static String readStream(InputStream in) {
		// Decodes all bytes at once as UTF-8, so a multi-byte character split across two 4096-byte
		// reads stays whole. The stream passed in is closed here.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/*
	 * MD5，小写十六进制
	 */
	public static String MD5(String str) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// & 0xff turns a negative byte such as -1 into 255, so it prints "ff"; the result
				// is always 32 characters.
				sb.append(String.format("%02x", b[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * 播放提示音
	 */
	public static void Welcome(Context context, int rawId) {
		try {
			MediaPlayer mp = MediaPlayer.create(context, rawId);
			if (mp == null) return;
			// The player releases itself when the sound ends, so callers do not need to keep a
			// reference.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 删除文件或文件夹
	 */
	public static void RecursionDeleteFile(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory. If
		// listFiles returns null, the directory's delete may fail.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					RecursionDeleteFile(f);
				}
			}
		}
		file.delete();
	}

	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/*
	 * 下载图片，失败返回null
	 */
	public static Bitmap returnBitMap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read wait at most 15 seconds. decodeStream returns null for data
			// that is not an image.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			return bm;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/*
	 * 保存图片（JPEG）
	 */
	public static void saveImage(String path, Bitmap bm) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 本机号码，取不到时返回""
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String phone = tm.getLine1Number();
			return phone == null ? "" : phone;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isMobile(String phone) {
		// Accepts exactly "1" followed by ten digits, so "12345678901" passes and a "+" prefix
		// fails.
		return phone != null && phone.matches("1\\d{10}");
	}

	/*
	 * 隐藏手机号中间四位
	 */
	public static String HidePhone(String phone) {
		// Input not 11 characters long is returned unchanged; "12345678901" becomes "123****8901".
		if (phone.length() != 11) return phone;
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/*
	 * 登录信息{手机号, 登录时间}，校验不通过返回null
	 */
	private static String[] loginInfo(Context context, String imei, String mac) {
		// user.xml holds the AES-hex username and verification tags, and ChuanCheng.cc holds the
		// AES-hex login time. Changing either file or either device id makes the MD5 check fail.
		String xml = readFile(context, "user.xml");
		String phone = AES.decrypt(xmlValue(xml, "username"));
		String time = AES.decrypt(readFile(context, "ChuanCheng.cc"));
		if (phone.length() > 0 && time.length() > 0
				&& MD5(imei + mac + phone + time).equals(xmlValue(xml, "verification"))) {
			return new String[] { phone, time };
		}
		return null;
	}

	private static String xmlValue(String xml, String tag) {
		int i = xml.indexOf("<" + tag + ">");
		int j = xml.indexOf("</" + tag + ">");
		// A missing opening or closing tag gives "", which AES.decrypt also turns into "".
		if (i < 0 || j < i) return "";
		// i + tag.length() + 2 skips "<", the tag and ">"; for "<a> x </a>" and tag "a" this gives
		// "x" after trim.
		return xml.substring(i + tag.length() + 2, j).trim();
	}

	public static boolean LoginSuccess(Context context, String imei, String mac) {
		return loginInfo(context, imei, mac) != null;
	}

	/*
	 * 登录未超过24小时
	 */
	public static boolean LoginHour24(Context context, String imei, String mac) {
		String[] info = loginInfo(context, imei, mac);
		// 86400 seconds is 24 hours. A time that cannot be parsed makes diffTime return
		// Long.MAX_VALUE, so the login counts as expired.
		return info != null && diffTime(NowString(), info[1]) < 86400;
	}

	public static String MyPhoneNumber(Context context, String imei, String mac) {
		String[] info = loginInfo(context, imei, mac);
		return info == null ? "" : info[0];
	}

	/*
	 * 版本号
	 */
	public static String AppVersion(Context context) {
		try {
			String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return v == null ? "" : v;
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * 检查更新，toast为true时提示已是最新版本
	 */
	public static void update(final Context context, final Boolean toast) {
		final String version = AppVersion(context);
		String post = "{\"act\":\"update\",\"version\":\"" + version + "\"}";
		HttpUtils.doPostAsyn(urlPath, AES.encrypt(post), new HttpUtils.CallBack() {
			@Override
			public void onRequestComplete(byte[] result) {
				try {
					// A null result from a failed request throws here and is only printed.
					String down = new String(result, "UTF-8");
					int i = down.indexOf("[");
					if (down.length() <= 5 || i < 0) return;
					// The reply is expected as ["success", newest version, download address] after
					// any leading text.
					JSONArray json = new JSONArray(down.substring(i));
					if (!json.getString(0).equals("success")) return;
					String newest = json.getString(1);
					// The newest version and the check time are saved even when no dialog is
					// shown.
					writeFile(context, "update.txt", AES.encrypt(newest + "\n" + NowString()), Context.MODE_PRIVATE);
					// Versions are compared as strings for inequality, so any difference from the
					// installed name shows the dialog.
					if (!newest.equals(version)) {
						new AlertDialog.Builder(context)
								.setTitle("版本更新")
								.setMessage("发现新版本" + newest + "，下载地址：\n" + json.optString(2))
								.setPositiveButton("确定", null)
								.show();
					} else if (toast) {
						Toast.makeText(context, "已经是最新版本！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*
	 * 缓存的TCP服务器地址
	 */
	public static String getIP(Context context) {
		return context.getSharedPreferences("Server", Context.MODE_PRIVATE).getString("IP", "");
	}

	public static void setIP(Context context, String ip) {
		SharedPreferences.Editor editor = context.getSharedPreferences("Server", Context.MODE_PRIVATE).edit();
		editor.putString("IP", ip);
		// commit writes synchronously before returning.
		editor.commit();
	}

	/*
	 * 分享文字到微信好友
	 */
	public static void WeiXin(IWXAPI api, String text) {
		shareText(api, text, SendMessageToWX.Req.WXSceneSession);
	}

	/*
	 * 分享文字到朋友圈
	 */
	public static void PengYouQuan(IWXAPI api, String text) {
		shareText(api, text, SendMessageToWX.Req.WXSceneTimeline);
	}

	private static void shareText(IWXAPI api, String text, int scene) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A time-based transaction string gives each share request its own identifier.
		req.transaction = "text" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	/*
	 * 是否连接WiFi
	 */
	public static boolean getWiFi(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Needs an active network that is connected and of WiFi type. No active network gives null
		// and false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/*
	 * 是否有网络
	 */
	public static boolean getNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private static Date parseTime(String time) throws Exception {
		// A new SimpleDateFormat is made per call, so its state is not shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
	}

	/*
	 * 时间a晚于b返回true
	 */
	public static boolean compareDate(String a, String b) {
		try {
			// If either string cannot be parsed, the answer is false.
			return parseTime(a).getTime() > parseTime(b).getTime();
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * a减b的秒数，不能解析时当作相隔很久
	 */
	public static long diffTime(String a, String b) {
		try {
			// Milliseconds are divided down to seconds; on the same day, 10:00:30 minus 10:00:00
			// gives 30.
			return (parseTime(a).getTime() - parseTime(b).getTime()) / 1000;
		} catch (Exception e) {
			return Long.MAX_VALUE;
		}
	}

	public static String NowString() {
		// Uses the same pattern as parseTime, so the values parse back.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	/*
	 * 金额保留两位小数
	 */
	public static String Ling(String money) {
		try {
			// HALF_UP gives "3.145" → "3.15" and "5" → "5.00". toPlainString avoids exponent form.
			// Text that is not a number is returned as it came in.
			return new BigDecimal(money.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			return money;
		}
	}

	/*
	 * 旧支付回复的校验值
	 */
	public static String Verify(String message) {
		// AES here uses ECB with a fixed key, so the same message always gives the same value.
		return MD5(AES.encrypt(message));
	}

	/*
	 * 本机IPv4地址
	 */
	public static String getLocalIpAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "127.0.0.1";
	}

	/*
	 * 把unicode转义（反斜杠u加四位十六进制）转为汉字
	 */
	public static String ascii2string(String str) {
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
