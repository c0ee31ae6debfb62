/*
 * Robolectric tests for the online dictation path. Online1 lists a grade's lessons from the
 * server, Online2 a lesson's groups, Online3 a group's items, and Online4 dictates them. Most
 * Online4 tests start from the fixed WORDS string and read what was spoken from the shadow
 * TextToSpeech. Favourites, offline course rows and refusals on empty or malformed lists are
 * covered as well. Some tests reach private fields by name through reflection: reply injects a
 * list reply into Online1 or Online2, and others swap Online4's WeChat API or read its synthesizer
 * settings. Renaming those fields breaks these tests.
 */
package cc.android.tingxie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The class inherits AppTest's server, device setup and waitFor.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends AppTest {
	/**
	 * Two items in three ＃-separated sections: readings, characters and word groups. Each entry
	 * ends with ";", and the groups are comma-terminated.
	 */
	private static final String WORDS = "pin1;pin2;＃字;词;＃a,b,;c,d,;＃";
	/**
	 * The expected spoken text: the reading, then each group word followed by "的" and the
	 * character. For item 1 that is "pin1，" + "a的字，" + "b的字，".
	 */
	private static final String SAY1 = "pin1，a的字，b的字，", SAY2 = "pin2，c的词，d的词，";

	// grade -> server's lessons -> tick a group -> all items -> Online4 with the chosen words.
	@Test
	public void gradeToLessonToGroupsToDictation() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.ButtonClick2(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Unlike the offline tab, the online tab passes the grade as an int.
		Intent toOnline1 = tap((ListView) main.findViewById(R.id.listView1), 0, main);
		assertEquals(1, toOnline1.getIntExtra("grade", 0));

		Online1 online1 = Robolectric.buildActivity(Online1.class, toOnline1).setup().get();
		// Waits until the server's three lessons of grade 1 are in the list before reading row 1.
		ListView lessons = listOf(online1, 3);
		assertEquals("第2课 金木水火土", ((TextView) lessons.getChildAt(1).findViewById(R.id.title)).getText().toString());
		Intent toOnline2 = tap(lessons, 0, online1);
		assertEquals(1, toOnline2.getIntExtra("ID", 0));
		assertEquals("在线听写_第1课 天地人_一年级上册 识字_", toOnline2.getStringExtra("total"));

		Online2 online2 = Robolectric.buildActivity(Online2.class, toOnline2).setup().get();
		ListView groups = listOf(online2, 2);
		// Ticks group row 1 of 2; ButtonClick1 then opens Online3 with that group's items.
		groups.performItemClick(groups.getChildAt(1), 1, 1);
		online2.ButtonClick1(null);
		Intent toOnline3 = shadowOf(online2).getNextStartedActivity();
		assertEquals(Online3.class.getName(), toOnline3.getComponent().getClassName());

		Online3 online3 = Robolectric.buildActivity(Online3.class, toOnline3).setup().get();
		assertEquals(3, ((ListView) online3.findViewById(R.id.listView1)).getCount());
		// ButtonClick2 leaves nothing ticked and ButtonClick1 then ticks all three items, which is
		// why all three reach Online4.
		online3.ButtonClick2(null);
		online3.ButtonClick1(null);
		online3.ButtonClick3(null);
		Intent toOnline4 = shadowOf(online3).getNextStartedActivity();
		assertEquals(Online4.class.getName(), toOnline4.getComponent().getClassName());
		assertEquals("nǐ;wǒ;tā;＃你;我;他;＃你们,你好,;我们,自我,;他们,其他,;＃", toOnline4.getStringExtra("words"));
		assertEquals("在线听写_第1课 天地人_一年级上册 识字_你我他_你我他_", toOnline4.getStringExtra("total"));
	}

	// long press + 确定 saves a favourite in lesson.txt; the same lesson again is refused.
	@Test
	public void longPressSavesFavouriteOnce() {
		Online1 online1 = Robolectric.buildActivity(Online1.class, new Intent().putExtra("grade", 2)).setup().get();
		// Grade 2 has one lesson. The loop long-presses it and confirms twice, so the second save
		// meets the existing entry.
		ListView lessons = listOf(online1, 1);
		for (int i = 0; i < 2; i++) {
			lessons.getOnItemLongClickListener().onItemLongClick(lessons, lessons.getChildAt(0), 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only one entry exists after two saves: lesson ID 4, grade 2, title, subtitle, "%".
		assertEquals("4;2;第1课 小蝌蚪找妈妈;二年级上册 课文;%", AES.decrypt(Tool.readFile(app, "lesson.txt")));
		assertEquals("已经收藏过了！", ShadowToast.getTextOfLatestToast());
	}

	// an offline course (negative ID) in the lesson list opens Offline1 with its package's number.
	@Test
	public void offlineCourseOpensOffline1() throws Exception {
		Online1 online1 = Robolectric.buildActivity(Online1.class, new Intent().putExtra("grade", 2)).setup().get();
		// Waits for the server's own reply first, so it cannot arrive later and overwrite the
		// injected one.
		listOf(online1, 1);
		// A single row whose ID is negative.
		reply(online1, "[[\"-1\",\"一年级上册 生字\",\"人教版\"]]");
		Intent toOffline1 = tap(listOf(online1, 1), 0, online1);
		assertEquals(Offline1.class.getName(), toOffline1.getComponent().getClassName());
		// The package number is the ID without its sign: "-1" gives "1".
		assertEquals("1", toOffline1.getStringExtra("down"));
	}

	// with no list (its request failed) or a malformed one, the dictation button asks for a choice.
	@Test
	public void noOrBadListIsRefused() throws Exception {
		// Points requests at a path the server does not serve, so Online2 never gets a list.
		Tool.urlPath = server.baseUrl() + "none";
		Online2 online2 = Robolectric.buildActivity(Online2.class, new Intent().putExtra("ID", 3).putExtra("total", "t_")).setup().get();
		online2.ButtonClick1(null);
		assertEquals("请选择要听写内容！", ShadowToast.getTextOfLatestToast());
		// A row with too few fields is reported as a list to reload, and it still leaves nothing
		// to dictate.
		reply(online2, "[[\"口耳目\"]]");
		assertEquals("请点击菜单键重新加载", ShadowToast.getTextOfLatestToast());
		online2.ButtonClick1(null);
		assertEquals("请选择要听写内容！", ShadowToast.getTextOfLatestToast());
	}

	// an empty or "." section-two entry past the end of section three is listed, not a crash.
	@Test
	public void dotEntryWithoutSectionThree() {
		// The second item's character is ".", and the third section has only one entry. Both items
		// are still listed.
		Online3 online3 = Robolectric.buildActivity(Online3.class, new Intent().putExtra("words", "pin1;pin2;＃字;.;＃a,;＃").putExtra("total", "t_")).setup().get();
		assertEquals(2, ((ListView) online3.findViewById(R.id.listView1)).getCount());
	}

	// going on with nothing ticked is refused in Online2 and in Online3.
	@Test
	public void nothingTickedIsRefused() {
		Online2 online2 = Robolectric.buildActivity(Online2.class, new Intent().putExtra("ID", 3).putExtra("total", "t_")).setup().get();
		// Waits for the server's two groups so the refusal is about ticks, not about a missing
		// list.
		listOf(online2, 2);
		online2.ButtonClick1(null);
		assertEquals("请选择要听写内容！", ShadowToast.getTextOfLatestToast());
		Online3 online3 = Robolectric.buildActivity(Online3.class, new Intent().putExtra("words", WORDS).putExtra("total", "t_")).setup().get();
		// Clears Online2's toast so the assertion below reflects Online3 alone.
		ShadowToast.reset();
		online3.ButtonClick2(null);
		online3.ButtonClick3(null);
		assertEquals("请选择要听写内容！", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(online3).getNextStartedActivity() == null && shadowOf(online2).getNextStartedActivity() == null);
	}

	// start speaks the item, its end beeps and listens, "下一个" moves on and speaks the next.
	@Test
	public void startSpeaksListensAndVoiceNextMovesOn() {
		Online4 online4 = online4("在线听写_T_");
		// ButtonClick2 starts the dictation; with these settings the first item is spoken at once.
		online4.ButtonClick2(null);
		waitFor(() -> spoken().size() == 1);
		assertEquals(SAY1, spoken().get(0));
		// Moves the clock in 100 ms steps until a recognizer has been started with an intent, the
		// point at which voice commands are accepted.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
					&& shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null;
		});
		Bundle said = new Bundle();
		said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("下一个")));
		// Delivers "下一个" as the recognized text; the counter moves to 2-2 and the second item is
		// spoken.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
		assertEquals("2-2", text(online4, R.id.textView4));
		waitFor(() -> spoken().size() == 2);
		assertEquals(SAY2, spoken().get(1));
	}

	// show/hide, previous at the first, next past the last ends with the share button; one total report.
	@Test
	public void showHidePreviousNextAndEnd() {
		Online4 online4 = online4("在线听写_T_");
		online4.ButtonClick2(null);
		// Starting hides each field behind a full-width space; ButtonClick4 shows all three
		// fields, and a second click hides them again.
		assertEquals("　", text(online4, R.id.textView2));
		online4.ButtonClick4(null);
		assertEquals("pin1字a,b,", text(online4, R.id.textView1) + text(online4, R.id.textView2) + text(online4, R.id.textView3));
		online4.ButtonClick4(null);
		assertEquals("　", text(online4, R.id.textView1));
		online4.ButtonClick1(null);
		assertEquals("已经是第一个啦！", ShadowToast.getTextOfLatestToast());
		online4.ButtonClick3(null);
		assertEquals("2-2", text(online4, R.id.textView4));
		// Next past the last item ends the dictation and shows the share button; item 2's reading
		// stays on screen.
		online4.ButtonClick3(null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("听写完成！"));
		assertEquals(View.VISIBLE, online4.findViewById(R.id.imageButton1).getVisibility());
		assertEquals("pin2", text(online4, R.id.textView1));
		// Exactly one total report reaches the server, and it ends with this Online4's total.
		waitFor(() -> server.totals().size() == 1);
		assertTrue(server.totals().get(0).endsWith("_在线听写_T_"));
	}

	// auto next (menu) with voice next off plays each item the clamped repeat count, then ends.
	@Test
	public void autoNextRepeatsThenMovesOn() {
		// Writes setting.xml with distinguish, auto and compose all false.
		settings(false, false, false);
		Online4 online4 = online4("在线听写_T_");
		// Menu.FIRST + 1 turns on auto next and shows the repeat-count controls.
		online4.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		View minus = online4.findViewById(R.id.textView6), plus = online4.findViewById(R.id.textView7);
		assertEquals(View.VISIBLE, minus.getVisibility());
		// Three clicks of minus end at 1, the lower bound. Ten clicks of plus would reach 11 and
		// are held at 10, the upper bound. Eight clicks of minus then leave 2, so each item is
		// spoken twice: SAY1, SAY1, SAY2, SAY2.
		for (int i = 0; i < 3; i++) minus.performClick();
		assertEquals("1", text(online4, R.id.edtInput1));
		for (int i = 0; i < 10; i++) plus.performClick();
		assertEquals("10", text(online4, R.id.edtInput1));
		for (int i = 0; i < 8; i++) minus.performClick();
		online4.ButtonClick2(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("听写完成！"));
		assertEquals(Arrays.asList(SAY1, SAY1, SAY2, SAY2), spoken());
	}

	// the voice chosen from the menu is the synthesizer's voice for the next play.
	@Test
	public void chosenVoiceReachesSynthesizer() throws Exception {
		Online4 online4 = online4("在线听写_T_");
		// Menu.FIRST opens the voice list; item 0 is chosen before playing.
		online4.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		online4.ButtonClick2(null);
		waitFor(() -> spoken().size() == 1);
		// Reads the synthesizer's private parameter map; the voice set there must be the one
		// chosen from the list.
		Object tts = field(online4, "mTts").get(online4);
		assertEquals("xiaoyan", ((HashMap<?, ?>) field(tts, "params").get(tts)).get(com.iflytek.cloud.SpeechConstant.VOICE_NAME));
	}

	// share to WeChat from the menu (friend) and from the share dialog (moments) hands the text to the SDK.
	@Test
	public void shareSendsWeChatRequest() throws Exception {
		Online4 online4 = online4("在线听写_T_");
		waitFor(() -> { // the server's answer to the total report adds its link
			try {
				return field(online4, "share").get(online4).toString().endsWith("\r\nhttp://download.example/app.asp");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		List<SendMessageToWX.Req> sent = new ArrayList<>();
		// The proxy records each sendReq request and returns true; every other method returns
		// false.
		field(online4, "api").set(online4, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class },
				(proxy, m, args) -> m.getName().equals("sendReq") && sent.add((SendMessageToWX.Req) args[0])));
		// Menu.FIRST + 2 shares to a chat (WXSceneSession). The share dialog's imageButton3 shares
		// to the timeline (WXSceneTimeline).
		online4.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		online4.ImageClick1(null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButton3).performClick();
		assertEquals(2, sent.size());
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
		// The text splits the total at "_" into CRLF-separated lines after its heading.
		assertTrue(((WXTextObject) sent.get(1).message.mediaObject).text.contains("听写内容为：\r\n在线听写\r\nT\r\n"));
	}

	// on mobile data with the prompt on, start first asks (语音合成); after 确定 it starts.
	@Test
	public void mobileDataPromptBeforeStart() {
		// compose is true, and no WiFi network is set, so starting must ask first.
		settings(true, false, true);
		Online4 online4 = online4("在线听写_T_");
		online4.ButtonClick2(null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("语音合成", shadowOf(prompt).getTitle().toString());
		// The prompt leaves the dictation unstarted, so the button still reads "开始".
		assertEquals("开始", text(online4, R.id.button2));
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After 确定, the second start goes ahead without asking again.
		online4.ButtonClick2(null);
		assertEquals("停止", text(online4, R.id.button2));
		waitFor(() -> spoken().size() == 1);
	}

	private Online4 online4(String total) {
		// Online4 built from WORDS with the given total; setup() runs its create, start and
		// resume.
		return Robolectric.buildActivity(Online4.class, new Intent().putExtra("words", WORDS).putExtra("total", total)).setup().get();
	}

	private void settings(boolean distinguish, boolean auto, boolean compose) {
		// setting.xml is written as plain XML, not through AES; down is always true here.
		Tool.writeFile(app, "setting.xml", "<setting><distinguish>" + distinguish + "</distinguish><auto>" + auto
				+ "</auto><compose>" + compose + "</compose><down>true</down></setting>", Context.MODE_PRIVATE);
	}

	private static Field field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own runtime class, so the field must be
		// declared there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Hands the activity a list reply as its doPost does: Down, then message 1. */
	private static void reply(Activity a, String down) throws Exception {
		// Down must be set before message 1 is sent, because that message is what makes the
		// activity read it; idle() then delivers it.
		field(a, "Down").set(a, down);
		((Handler) field(a, "handler").get(a)).sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> spoken() {
		// Returns an empty list until a TextToSpeech exists, so waitFor can poll before Online4
		// creates one.
		return ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? new ArrayList<>()
				: shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static ListView listOf(Activity a, int rows) {
		// Waits until the adapter holds exactly the given number of rows, then lays them out so
		// getChildAt returns views.
		ListView list = a.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getCount() == rows);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Returns the intent started from that activity, or null if the tap started none; the intent
	 * is consumed.
	 */
	private static Intent tap(ListView list, int pos, Activity from) {
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(pos), pos, pos);
		return shadowOf(from).getNextStartedActivity();
	}
}
