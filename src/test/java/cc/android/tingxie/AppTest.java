package cc.android.tingxie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import appserver.AppServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part and the server, as the start and every test need them: external storage
 * mounted, MediaPlayer able to play the raw sounds, the server replacement on 127.0.0.1 with
 * Tool.urlPath and the cached TCP address pointed at it.
 */
public abstract class AppTest {
	protected AppServer server;
	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 200 ms duration with no preparation delay, so any recording
		// counts as played once the main looper has run 200 ms past its start.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// The server must be running before its url() is handed to Tool; every request the screens
		// make goes to it.
		server = AppServer.start();
		Tool.urlPath = server.url();
		// The cached TCP address is set after urlPath so both point at the same local server.
		Tool.setIP(app, "127.0.0.1");
	}

	/** Stops the server and closes the windows that late timers (countdowns, busy dialogs) would touch. */
	@After
	public void stopServer() {
		server.stop();
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		// Passing true removes each window at once, so a timer firing after the test finds no
		// window to draw into.
		for (String name : wm.getViewRootNames()) wm.removeView(wm.getRootView(name), true);
	}

	/** Logs in through Login1 with the code that the server's SMS stand-in logged. */
	protected void login(String phone) {
		Login1 login = Robolectric.buildActivity(Login1.class).setup().get();
		((EditText) login.findViewById(R.id.edtInput1)).setText(phone);
		login.ButtonClick1(null);
		// The SMS code is only logged once the server has handled the send, so it is read after
		// this toast.
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast())); // the code has come
		((EditText) login.findViewById(R.id.edtInput2)).setText(server.smsCode(phone));
		login.ButtonClick2(null);
		waitFor(() -> Tool.LoginSuccess(app, Tool.Imei(app), Tool.MAC(app)));
	}

	/** Runs the main looper until the condition holds (background replies arrive), at most 15 s. */
	protected static void waitFor(BooleanSupplier done) {
		// This is a wall-clock deadline, because replies come from real background threads and not
		// from looper time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idle first, so replies the background threads have posted run before the condition
			// is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// A short sleep gives the background threads time to post their replies.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
