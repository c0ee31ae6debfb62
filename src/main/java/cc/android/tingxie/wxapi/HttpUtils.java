/*
 * Sends a POST with a UTF-8 body on a new background thread and reads the whole response. The
 * bytes go to the callback on the main thread through a Handler bound to the main Looper, so
 * callers can update views in onRequestComplete. Any failure gives a null result, including an
 * HTTP error status, since getInputStream throws for 4xx and 5xx. A null callback is skipped, and
 * each call starts its own thread.
 */
package cc.android.tingxie.wxapi;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 异步POST，结果在主线程回调
 */
public class HttpUtils {
	public interface CallBack {
		void onRequestComplete(byte[] result);
	}

	public static void doPostAsyn(final String url, final String body, final CallBack callback) {
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				byte[] result = null; // 失败时回调 null
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					// Connecting and each read wait at most 15 seconds before failing.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						bos.write(buf, 0, n);
					}
					in.close();
					result = bos.toByteArray();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) conn.disconnect();
				}
				// Copied to a final local so the anonymous Runnable can capture it.
				final byte[] reply = result;
				if (callback != null) {
					// Posting to a Handler on the main Looper runs the callback on the UI thread,
					// even though the request ran here.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							callback.onRequestComplete(reply);
						}
					});
				}
			}
		}.start();
	}
}
