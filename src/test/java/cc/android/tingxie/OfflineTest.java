/*
 * Robolectric tests for the offline packages. Offline1 lists a grade's packages from the server.
 * Downloading one unpacks it under tingxie/ on external storage and appends a hashed line to
 * encrypted down.txt. Offline2, Offline3 and Offline4 then run a dictation from the package's
 * ShengZi.txt and recordings. Server replies come on background threads, so the helpers poll the
 * main looper with waitFor: for list rows, for a dialog newer than a known one, or for the next
 * started intent. The network type is set with wifi(). unpack installs a package without the UI by
 * fetching its zip from the server and handing it to Offline1.unzip.
 */
package cc.android.tingxie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The class inherits AppTest's device setup, server and login helper.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {
	@Test // Offline0 -> Offline1, mobile-data prompt, free package New -> download, unzip, down.txt, Home row, then Old -> 开始听写
	public void freePackageDownloadsAndOpensAgain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Switches to the offline tab; the idle() that follows runs the fragment transaction so
		// list(main) is that tab's list.
		main.ButtonClick3(null);
		shadowOf(Looper.getMainLooper()).idle();
		tap(list(main), 0);
		Intent i = started();
		assertEquals(Offline1.class.getName(), i.getComponent().getClassName());
		// Offline1 gets the grade as a String and an empty "down" extra.
		assertEquals("1", i.getStringExtra("grade"));
		assertEquals("", i.getStringExtra("down"));
		Offline1 off = offline1(i);
		ListView list = list(off);
		// No network type has been set yet, so the first tap only raises the prompt; after 确定, the
		// same row's second tap goes on to the package dialog.
		tap(list, 0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载数据包", shadowOf(prompt).getTitle());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(list, 0);
		// The package dialog appears only after the server answers, so dialogAfter waits for one
		// other than the prompt.
		AlertDialog news = dialogAfter(prompt);
		assertEquals("下载一年级上册 生字\n费用0.00元:", shadowOf(news).getMessage().toString());
		assertNotNull(((ImageView) news.findViewById(R.id.faceImage)).getDrawable());
		news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the free package sends the user back to MainActivity while the progress
		// dialog shows the download.
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(((ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress)).getProgress() > 0);
		for (String f : new String[] { "KeCheng.txt", "ShengZi.txt", "yinian1.png", "天.wav", "人_组词.wav" }) {
			assertTrue(f, new File(tingxie() + "yinian1/" + f).length() > 0);
		}
		// A down.txt line reads title;folder;cover;time;hash. The hash must equal MD5(Imei + MAC +
		// time); this is the check HomeTest relies on to drop forged lines.
		String[] line = AES.decrypt(Tool.readFile(app, "down.txt")).split(";");
		assertEquals("一年级上册 生字;yinian1;yinian1.png", line[0] + ";" + line[1] + ";" + line[2]);
		assertEquals(Tool.MD5(Tool.Imei(app) + Tool.MAC(app) + line[3]), line[4]);
		ListView home = list(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Two rows: the search row and the new package.
		assertEquals(2, home.getAdapter().getCount());
		assertTrue(text(home, 1, R.id.title).startsWith("一年级上册 生字"));

		// The current latest dialog is kept so that dialogAfter waits for the next one.
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		wifi();
		// A fresh Offline1 now finds the package in down.txt and offers the "Old" dialog. WiFi is
		// active, so no prompt comes first.
		tap(list(offline1(i)), 0);
		AlertDialog old = dialogAfter(prompt);
		assertEquals("语音听写", shadowOf(old).getTitle());
		assertEquals("重新下载", old.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		old.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		i = started();
		assertEquals(Offline2.class.getName(), i.getComponent().getClassName());
		assertEquals("yinian1", i.getStringExtra("grade"));
	}

	@Test // a paid package needs a login, too little money opens PayActivity, after a recharge it is paid and downloaded, with no error after
	public void paidPackageNeedsLoginAndMoney() throws Exception {
		wifi();
		// WiFi is on from the start, so the tap goes straight to the package logic.
		Offline1 off = offline1(grade1());
		tap(list(off), 1);
		assertEquals("请登录后下载数据。", ShadowToast.getTextOfLatestToast());
		assertEquals(Login1.class.getName(), started().getComponent().getClassName());
		// Without a login the screen starts Login1 and finishes itself.
		assertTrue(off.isFinishing());
		String phone = "13912345678";
		login(phone);
		// Drops the intents started during login so that started() below sees only those of the
		// purchase.
		shadowOf(app).clearNextStartedActivities();
		// null as the earlier dialog makes dialogAfter accept the first dialog that appears.
		AlertDialog news = newDialog(1, null);
		assertEquals("下载一年级下册 生字\n费用3.00元:", shadowOf(news).getMessage().toString());
		news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent pay = started();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// With too little money the "Difference" extra is "1"; a recharge of 1 below is then
		// enough for the retry.
		assertEquals("1", pay.getStringExtra("Difference"));
		assertTrue(ShadowToast.showedToast("费用不足，请充值。"));
		server.recharge(phone, 1);
		// The retry must open a dialog other than the first one, which is why news is passed to
		// newDialog.
		newDialog(1, news).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("支付成功，开始下载数据包。"));
		assertFalse(ShadowToast.showedToast("连接出错，请重试。")); // after neither reply
		assertTrue(new File(tingxie() + "yinian1xia/shui_ci.wav").length() > 0);
		assertTrue(AES.decrypt(Tool.readFile(app, "down.txt")).startsWith("一年级下册 生字;yinian1xia;yinian1xia.png;"));
	}

	@Test // "有更新" only where down.txt holds the folder with a time older than the package's
	public void updateMarkForOlderDownload() {
		String imei = Tool.Imei(app), mac = Tool.MAC(app);
		// Both lines carry valid hashes, one time just before and one just after the day in
		// between. The assertions expect only the older download to be marked, so the server's
		// package times must fall after the first time and not after the second. The trailing ";"
		// adds an empty sixth field.
		Tool.writeFile(app, "down.txt", AES.encrypt("a;yinian1;a.png;2023-12-31 23:59:59;" + Tool.MD5(imei + mac + "2023-12-31 23:59:59") + ";\n"
				+ "b;yinian1xia;b.png;2024-01-02 00:00:00;" + Tool.MD5(imei + mac + "2024-01-02 00:00:00") + ";\n"), Context.MODE_PRIVATE);
		ListView list = list(offline1(grade1()));
		// Rows come in server order: row 0 is yinian1, row 1 is yinian1xia.
		assertEquals("有更新", text(list, 0, R.id.update));
		assertEquals("", text(list, 1, R.id.update));
	}

	@Test // Offline2 -> Offline3 -> Offline4 plays the item's recordings from the folder, shows/hides, moves, ends, reports once
	public void offlineDictationPlaysRecordings() throws Exception {
		unpack("yinian1");
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer shadow in creation order, so the played files can be checked
		// one by one.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		Offline2 o2 = Robolectric.buildActivity(Offline2.class, new Intent().putExtra("grade", "yinian1")).setup().get();
		ListView groups = list(o2);
		assertEquals(2, groups.getAdapter().getCount());
		// Ticks the second group of the two; ButtonClick1 then passes only its items on.
		tap(groups, 1);
		o2.ButtonClick1(null);
		Intent i = started();
		assertEquals(Offline3.class.getName(), i.getComponent().getClassName());
		// The five ＃-separated sections are readings, characters, word groups, character
		// recordings and word-group recordings, one ;-terminated entry per item. For example, 大
		// pairs with dà, "大小,大人", 大.wav and 大_组词.wav.
		assertEquals("dà;xiǎo;＃大;小;＃大小,大人;小鸟,小心;＃大.wav;小.wav;＃大_组词.wav;小_组词.wav;＃", i.getStringExtra("words"));
		assertEquals("yinian1", i.getStringExtra("folder"));
		// The total is the prefix, the package title, the publisher and the lesson, each followed
		// by "_".
		assertEquals("离线听写_一年级上册 生字_人教版 免费试听_第2课 大小_", i.getStringExtra("total"));
		// No ticks are changed, and Offline4 later counts 2 items, so both items go on.
		Robolectric.buildActivity(Offline3.class, i).setup().get().ButtonClick3(null);
		i = started();
		assertEquals(Offline4.class.getName(), i.getComponent().getClassName());
		Offline4 o4 = Robolectric.buildActivity(Offline4.class, i).setup().get();
		TextView word = (TextView) o4.findViewById(R.id.textView2), count = (TextView) o4.findViewById(R.id.textView4);
		assertEquals("大", word.getText().toString());
		o4.ButtonClick1(null);
		assertEquals("已经是第一个啦！", ShadowToast.getTextOfLatestToast());
		// Starting hides the character behind a full-width space and turns the button into "停止".
		o4.ButtonClick2(null);
		assertEquals("停止", ((Button) o4.findViewById(R.id.button2)).getText().toString());
		assertEquals("　", word.getText().toString());
		// 300 ms of looper time is enough for both recordings of item 1 to be created: the
		// character first, then its word group.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(2, players.size());
		assertEquals(DataSource.toDataSource(tingxie() + "yinian1/大.wav"), players.get(0).getDataSource());
		assertEquals(DataSource.toDataSource(tingxie() + "yinian1/大_组词.wav"), players.get(1).getDataSource());
		// ButtonClick4 toggles between showing and hiding the character.
		o4.ButtonClick4(null);
		assertEquals("大", word.getText().toString());
		o4.ButtonClick4(null);
		assertEquals("　", word.getText().toString());
		// Next moves to item 2 of 2 and creates a third player for its recording.
		o4.ButtonClick3(null);
		assertEquals("2-2", count.getText().toString());
		assertEquals(DataSource.toDataSource(tingxie() + "yinian1/小.wav"), players.get(2).getDataSource());
		// Next past the last item ends the dictation; item 2 stays on screen.
		o4.ButtonClick3(null);
		assertEquals("听写完成！", ShadowToast.getTextOfLatestToast());
		assertEquals("小", word.getText().toString());
		waitFor(() -> server.totals().size() == 1);
		// The report ends with the total and then the dictated characters "大小_".
		assertTrue(server.totals().get(0).endsWith("_离线听写_一年级上册 生字_人教版 免费试听_第2课 大小_大小_"));
	}

	@Test // error paths: missing or undecodable ShengZi.txt, nothing ticked in Offline2 and Offline3, words Offline3 cannot list
	public void offlineListErrors() throws Exception {
		// A folder with no ShengZi.txt is caught while the list loads.
		Robolectric.buildActivity(Offline2.class, new Intent().putExtra("grade", "none")).setup();
		assertEquals("列表加载失败，请返回重试或重新下载。", ShadowToast.getTextOfLatestToast());
		// Clears the toast so the next check cannot pass on the previous one.
		ShadowToast.reset();
		new File(tingxie() + "bad").mkdirs();
		// Text that AES.decrypt cannot handle gives the same message as a missing file.
		Files.write(new File(tingxie() + "bad/ShengZi.txt").toPath(), "not AES".getBytes());
		Robolectric.buildActivity(Offline2.class, new Intent().putExtra("grade", "bad")).setup();
		assertEquals("列表加载失败，请返回重试或重新下载。", ShadowToast.getTextOfLatestToast());
		// A valid file: one lesson title line, then one line per section. With nothing ticked,
		// ButtonClick1 refuses.
		Files.write(new File(tingxie() + "bad/ShengZi.txt").toPath(), AES.encrypt("t\nda;\n大;\n大小,;\n大.wav;\n大c.wav;").getBytes());
		Robolectric.buildActivity(Offline2.class, new Intent().putExtra("grade", "bad")).setup().get().ButtonClick1(null);
		assertEquals("请选择要听写内容！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Offline3 o3 = Robolectric.buildActivity(Offline3.class, new Intent().putExtra("words", "da;＃大;＃大小,;＃大.wav;＃大c.wav;＃")
				.putExtra("folder", "bad").putExtra("total", "")).setup().get();
		// ButtonClick2 leaves nothing ticked here, as the refusal from ButtonClick3 shows.
		o3.ButtonClick2(null);
		o3.ButtonClick3(null);
		assertEquals("请选择要听写内容！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset(); // a group with no 组词 recordings: the fifth field is empty, so no list
		Robolectric.buildActivity(Offline3.class, new Intent().putExtra("words", "da;＃大;＃大小,;＃大.wav;＃＃")
				.putExtra("folder", "bad").putExtra("total", "")).setup().get().ButtonClick3(null);
		assertEquals("请选择要听写内容！", ShadowToast.getTextOfLatestToast());
		// None of the refused paths started an activity.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	private static String tingxie() {
		// Ends with "/" so callers can append a folder or file name directly.
		return Environment.getExternalStorageDirectory() + "/tingxie/";
	}

	private Intent grade1() {
		// The grade-1 intent as the offline tab sends it: both extras are Strings, and "down" is
		// empty.
		return new Intent().putExtra("grade", "1").putExtra("down", "");
	}

	private Offline1 offline1(Intent i) {
		// Waits until the server's two packages of grade 1 are listed, so rows 0 and 1 exist for
		// taps.
		Offline1 off = Robolectric.buildActivity(Offline1.class, i).setup().get();
		ListView list = list(off);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return off;
	}

	private AlertDialog newDialog(int row, AlertDialog before) {
		// Builds a fresh Offline1 each time, taps the row and waits for a dialog newer than
		// before.
		tap(list(offline1(grade1())), row);
		return dialogAfter(before);
	}

	private static AlertDialog dialogAfter(AlertDialog before) {
		// Waits for the latest dialog to change rather than just to exist, because an earlier
		// dialog stays "latest" until a new one is shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	private static void tap(ListView list, int pos) {
		// populateItems lays out the rows so getChildAt(pos) is not null. The idle() afterwards
		// runs anything the click posted.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(pos), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(ListView list, int pos, int id) {
		// Reads a child view of a laid-out row; unlike HomeTest's title, this needs the ListView
		// populated.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(pos).findViewById(id)).getText().toString();
	}

	private Intent started() {
		// The one-slot array lets the lambda hand back the intent it consumed.
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
		return i[0];
	}

	private void wifi() {
		// Makes an active, connected WiFi network the device's current one, which turns off the
		// mobile-data prompt and enables the WiFi-only paths.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void unpack(String folder) throws Exception {
		// Fetches the package zip over HTTP from the server, saves it as tingxie/<folder>.zip and
		// lets Offline1.unzip spread it into tingxie/. The activity is only constructed, never
		// created, just to reach that method.
		File zip = new File(tingxie(), folder + ".zip");
		zip.getParentFile().mkdirs();
		try (InputStream in = new URL(server.baseUrl() + "tingxie/down/down.asp?f=" + folder + ".zip").openStream()) {
			Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Robolectric.buildActivity(Offline1.class).get().unzip(zip, tingxie());
	}
}
