/*
 * Robolectric tests for MainActivity and the screens it leads to, run against the AppServer and
 * device setup that AppTest starts before each test. They cover the home banner and tabs, the
 * search dialog, the home list of saved classes, packages and lessons (open and delete), homework,
 * the settings switches, the update check and a web row. Each test seeds its encrypted files and
 * package folders first and only then builds MainActivity, so the home list is built from them.
 * The helpers read row titles straight from adapters and consume started intents one at a time,
 * checking each one's target class.
 */
package cc.android.tingxie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.autoscrollview.widget.AutoScrollViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	// Home first, the banner turns by itself, the tabs show the grade lists, the fourth opens My1.
	@Test
	public void startShowsHomeBannerTabsAndUserCentre() {
		// setup() drives the activity through create, start and resume, so the home fragment's
		// list is filled before the first assertion; row 0 is always the search row.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("查询组词", title(list(main), 0));
		AutoScrollViewPager pager = (AutoScrollViewPager) main.findViewById(R.id.view_pager);
		int page = pager.getCurrentItem();
		// Advances the looper's clock by 5.1 s of simulated time; the next assertion expects
		// exactly one automatic page turn in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		assertEquals(page + 1, pager.getCurrentItem());
		main.ButtonClick2(null);
		// Runs the pending fragment transaction so findFragmentById sees the new tab rather than
		// Home.
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof Online0);
		assertEquals("小学一年级", title(list(main), 0));
		main.ButtonClick3(null);
		idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof Offline0);
		assertEquals("小学一年级", title(list(main), 0));
		// Unlike the first three buttons, this one starts an activity instead of swapping the
		// fragment, so the check reads the started intent.
		main.ButtonClick4(null);
		assertEquals(My1.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// search a character, Online3 lists its readings and dictates them; empty input is refused, no match is said.
	@Test
	public void searchCharacterListsReadingsAndEmptyInputIsRefused() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The empty text is refused without a server call, so the toast is already there after
		// search's idle().
		search(main, "");
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		search(main, "我");
		waitFor(() -> "没有查询到组词！".equals(ShadowToast.getTextOfLatestToast()));
		// Once the empty reply arrives, Home's Buffer dialog must be closed again.
		assertFalse(((Home) main.getSupportFragmentManager().findFragmentById(R.id.fragment)).Buffer.isShowing());
		search(main, "大");
		// peekNextStartedActivity leaves the intent in the queue so that started() can still
		// consume it and check its class.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = started(Online3.class);
		Online3 online3 = Robolectric.buildActivity(Online3.class, intent).setup().get();
		ListView readings = list(online3);
		assertEquals(2, readings.getAdapter().getCount());
		assertEquals("dà", title(readings, 0));
		assertEquals("dài", title(readings, 1));
		online3.ButtonClick3(null);
		assertEquals(Online4.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// saved classes, packages (with their covers) and lessons show (bad hash or missing folder left off), open and delete.
	@Test
	public void myListShowsOpensAndDeletesEachKind() throws Exception {
		saveClass();
		File folder = pack("yinian1");
		pack("yinian1xia");
		// The hash is MD5 over Imei, MAC and the download time, the same rule OfflineTest checks
		// on real downloads. Line two carries MD5("other") and so fails the check. The "gone" line
		// passes it but has no folder on storage, so neither of those rows may be listed.
		String time = "2024-01-01 00:00:00", hash = Tool.MD5(Tool.Imei(app) + Tool.MAC(app) + time);
		Tool.writeFile(app, "down.txt", AES.encrypt("一年级上册;yinian1;yinian1.png;" + time + ";" + hash + "\n"
				+ "一年级下册;yinian1xia;yinian1xia.png;" + time + ";" + Tool.MD5("other") + "\n"
				+ "gone;gone;gone.png;" + time + ";" + hash + "\n"), Context.MODE_PRIVATE);
		// Fields of a lesson.txt entry: lesson ID 4, grade 2, title, subtitle, then a closing "%".
		Tool.writeFile(app, "lesson.txt", AES.encrypt("4;2;第1课 小蝌蚪找妈妈;二年级上册 课文;%"), Context.MODE_PRIVATE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView home = list(main);
		// Four rows: search row 0, the class (1), the valid yinian1 package (2) and the lesson
		// (3).
		assertEquals(4, home.getAdapter().getCount());
		assertEquals("一年级1班", title(home, 1));
		assertEquals("一年级上册", title(home, 2).trim());
		ImageView cover = (ImageView) home.getAdapter().getView(2, null, home).findViewById(R.id.gradeImage);
		assertEquals(48, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth()); // the cover, not ic_launcher
		assertEquals("第1课 小蝌蚪找妈妈", title(home, 3));
		// No row view is passed, only the positions counted above. The class row hands Dictation
		// its ID as the String "1", the package row hands Offline2 the folder name, and the lesson
		// row hands Online2 an int ID.
		home.performItemClick(null, 1, 1);
		assertEquals("1", started(Dictation.class).getStringExtra("ID"));
		home.performItemClick(null, 2, 2);
		assertEquals("yinian1", started(Offline2.class).getStringExtra("grade"));
		home.performItemClick(null, 3, 3);
		assertEquals(4, started(Online2.class).getIntExtra("ID", 0));
		// Deleting from the bottom row up keeps each remaining row's position fixed. Each delete
		// leaves exactly row rows: 4→3 after the lesson, 3→2 after the package, 2→1 after the
		// class. Only the search row is left.
		for (int row = 3; row > 0; row--) {
			home.getOnItemLongClickListener().onItemLongClick(home, null, row, row);
			clickPositive();
			// The lambda needs an effectively final copy of the loop counter.
			int left = row;
			waitFor(() -> list(main).getAdapter().getCount() == left);
			assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		}
		// Each kind is removed from its own store: lesson.txt is emptied, the package folder is
		// deleted, its down.txt line is dropped and Dictation.txt becomes an empty JSON array.
		assertEquals("", AES.decrypt(Tool.readFile(app, "lesson.txt")));
		assertFalse(folder.exists());
		assertFalse(AES.decrypt(Tool.readFile(app, "down.txt")).contains(";yinian1;"));
		assertEquals("[]", AES.decrypt(Tool.readFile(app, "Dictation.txt")));
	}

	// a homework row opens Dictation, which lists the class's lessons and opens Online2 with the lesson ID.
	@Test
	public void homeworkListsClassLessonsAndOpensOnline2() {
		saveClass();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list(main).performItemClick(null, 1, 1);
		Dictation dictation = Robolectric.buildActivity(Dictation.class, started(Dictation.class)).setup().get();
		ListView lessons = list(dictation);
		// Dictation fetches the class's lessons from the server in the background, so the adapter
		// is only set once that reply has been handled.
		waitFor(() -> lessons.getAdapter() != null);
		assertEquals(2, lessons.getAdapter().getCount());
		assertEquals("第1课 天地人", title(lessons, 0));
		lessons.performItemClick(null, 1, 1);
		assertEquals(2, started(Online2.class).getIntExtra("ID", 0));
	}

	// defaults without setting.xml; each switch tap saves all four and Sets reads them back.
	@Test
	public void settingsSwitchesAreSavedAndReadBack() {
		// With no setting.xml yet, Sets falls back to these four defaults.
		assertArrayEquals(new Boolean[] { true, false, false, true }, new Sets(app).getSet());
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		ListView switches = list(setting);
		// populateItems lays out the rows so that getChildAt returns real row views for the
		// clicks.
		shadowOf(switches).populateItems();
		// One click per switch inverts each default; the test expects every click to save all four
		// values.
		for (int i = 0; i < 4; i++) switches.performItemClick(switches.getChildAt(i), i, i);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new Boolean[] { false, true, true, false }, new Sets(app).getSet());
	}

	// My1's and Setting's menus show the server's answer and record update.txt; Online4 checks on WiFi after 3 days.
	@Test
	public void updateCheckShowsAnswerAndRecordsIt() {
		My1 my1 = Robolectric.buildActivity(My1.class).setup().get();
		my1.onOptionsItemSelected(new RoboMenuItem(R.id.updates));
		waitFor(() -> "已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
		// update.txt holds two lines: the server's latest version and the time of the check.
		String[] lines = AES.decrypt(Tool.readFile(app, "update.txt")).split("\n");
		assertEquals(2, lines.length);
		assertEquals("1.0", lines[0]);
		assertTrue(Tool.diffTime(Tool.NowString(), lines[1]) < 60);
		// Lowering the installed version below the server's "1.0" makes the next check find an
		// update, so Setting's menu item 1 opens the "版本更新" dialog instead of a toast.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.onOptionsItemSelected(new RoboMenuItem(1));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// An old check time with the outdated version, together with the active WiFi network, is
		// the case in which building Online4 starts a check by itself. The wait below ends once
		// that check rewrites the first line to "1.0".
		Tool.writeFile(app, "update.txt", AES.encrypt("0.9\n2020-01-01 00:00:00"), Context.MODE_PRIVATE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The words extra holds ＃-separated sections (reading, characters, word groups), one entry
		// per item; total may be empty here.
		Intent words = new Intent(app, Online4.class).putExtra("words", "dà;＃大;＃大小;＃").putExtra("total", "");
		Robolectric.buildActivity(Online4.class, words).setup();
		waitFor(() -> AES.decrypt(Tool.readFile(app, "update.txt")).startsWith("1.0\n"));
	}

	// a web row of My1 opens My2, which loads the row's address.
	@Test
	public void webRowOpensPageInWebView() {
		My1 my1 = Robolectric.buildActivity(My1.class).setup().get();
		// Row 4 of My1's list is one of its web rows.
		list(my1).performItemClick(null, 4, 4);
		My2 my2 = Robolectric.buildActivity(My2.class, started(My2.class)).setup().get();
		assertEquals("http://www.company.example/tingxie/help.asp",
				shadowOf((WebView) my2.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	private static void idle() {
		// Runs whatever is queued on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(android.app.Activity activity) {
		// Every screen tested here keeps its main list under the same id.
		return (ListView) activity.findViewById(R.id.listView1);
	}

	private static String title(ListView list, int row) {
		// A fresh row is built from the adapter with no convertView, so this works even when the
		// ListView has never been laid out. The row must contain an R.id.title TextView.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.title)).getText().toString();
	}

	/**
	 * Consumes the next started intent without waiting, so an activity must already have been
	 * started. Returns the intent so callers can read its extras.
	 */
	private Intent started(Class<?> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void search(MainActivity main, String text) {
		// Row 0 of the home list opens the search dialog. Its EditText is found by walking the
		// dialog's views, and idle() lets the positive button's work run.
		list(main).performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static EditText editText(View v) {
		// Depth-first over the view tree; returns the first EditText found, or null if there is
		// none.
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	private static void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void saveClass() {
		// One saved class with ID 1, stored as encrypted JSON, as the home list and Dictation read
		// it.
		Tool.writeFile(app, "Dictation.txt", AES.encrypt("[{\"ID\":1,\"title\":\"一年级1班\",\"desc\":\"北京市示例小学\"}]"),
				Context.MODE_PRIVATE);
	}

	private static File pack(String name) throws Exception {
		// Lays out a package folder under tingxie/ on external storage with KeCheng.txt (title,
		// CRLF, publisher) and its cover PNG, copied from the test resources.
		File folder = new File(Environment.getExternalStorageDirectory(), "tingxie/" + name);
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "KeCheng.txt"))) {
			out.write((name.equals("yinian1") ? "一年级上册\r\n人教版" : "一年级下册\r\n人教版").getBytes("UTF-8"));
		}
		Files.copy(HomeTest.class.getResourceAsStream("/server-data/packages/" + name + "/" + name + ".png"),
				new File(folder, name + ".png").toPath());
		return folder;
	}
}
