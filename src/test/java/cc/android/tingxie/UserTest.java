/*
 * Drives the user screens through Robolectric against the server that AppTest provides, checking
 * the toasts, started intents, dialogs and stored files that each action produces. Each test
 * builds its activities with setup() and acts through their click methods or views. It reads the
 * results through the helpers at the end: toast() for the latest toast, started() for the next
 * started activity, row() and positive() for list and dialog clicks. Results that depend on the
 * server are awaited with waitFor. Local input checks are asserted right after the call. Login
 * state is set with login(P) and read back with myPhone().
 */
package cc.android.tingxie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserTest extends AppTest {
	/**
	 * HIDDEN is P as the screens show it, with digits 4 to 7 masked: 139 0000 1234 becomes
	 * 139****1234.
	 */
	private static final String P = "13900001234", HIDDEN = "139****1234";

	/** Timers these screens leave running (countdowns, busy dialogs) must not lay out their windows in a later test. */
	@Test // phone and input checks, countdown, the server's message for a wrong code, success saves the login
	public void login1() {
		Login1 a = Robolectric.buildActivity(Login1.class).setup().get();
		EditText phone = v(a, R.id.edtInput1), code = v(a, R.id.edtInput2);
		Button bu1 = v(a, R.id.button1);
		phone.setText("1390000");
		// Seven digits are rejected locally, so the send button stays enabled and no countdown
		// starts.
		a.ButtonClick1(null);
		assertEquals("手机号码输入有误！", toast());
		assertTrue(bu1.isEnabled());
		phone.setText(P);
		a.ButtonClick1(null);
		// A valid number disables the button at once; its text then counts down, and the first
		// value it shows is 59.
		assertFalse(bu1.isEnabled());
		waitFor(() -> "获取验证码 59".equals(bu1.getText().toString()));
		waitFor(() -> "验证码已发送".equals(toast()));
		// A one-row SMS provider whose row has a body but a null address. Notifying the draft URI
		// lets observers of the SMS store read it, and the code field must stay empty.
		ShadowContentResolver.registerProviderInternal("sms", new Rows(new String[] { "body", "address" }, "草稿", null));
		app.getContentResolver().notifyChange(Uri.parse("content://sms/draft"), null); // a draft has no address yet
		// Runs the queued main-looper work so the change notification is handled before the field
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", code.getText().toString());
		code.setText("123");
		a.ButtonClick2(null);
		assertEquals("输入有误，请重新输入！", toast());
		String sms = server.smsCode(P);
		// Chooses a six-digit code that surely differs from the one the server sent; if the server
		// sent 123456, the test enters 654321.
		code.setText(sms.equals("123456") ? "654321" : "123456");
		a.ButtonClick2(null);
		waitFor(() -> "验证码错误！".equals(toast()));
		// A rejected code must leave no login stored.
		assertEquals("", myPhone());
		code.setText(sms);
		a.ButtonClick2(null);
		waitFor(a::isFinishing);
		assertEquals(P, myPhone());
		// The login file holds the phone number AES-encrypted, not as plain text.
		assertTrue(Tool.readFile(app, "user.xml").contains("<username>" + AES.encrypt(P) + "</username>"));
		Login1 off = Robolectric.buildActivity(Login1.class).setup().get();
		((EditText) v(off, R.id.edtInput1)).setText(P);
		// Tool.urlPath is static, so from here on every request in this test goes to this address.
		Tool.urlPath = "http://127.0.0.1:1/"; // no server
		off.ButtonClick1(null);
		waitFor(() -> "服务器连接失败，请稍后再试。".equals(toast()));
		// Waits until the busy dialog's window is gone after the failed request.
		loaded(off.Buffer);
	}

	@Test // 登录 / masked phone, rows to My4 My6 My3 My2, wallet needs a login, menu with 退出登录 only when logged in
	public void userCentre() {
		My1 my = Robolectric.buildActivity(My1.class).setup().get();
		TextView tv = v(my, R.id.textView1);
		assertEquals("登录", tv.getText().toString());
		tv.performClick();
		assertEquals(Login1.class.getName(), started().getComponent().getClassName());
		// Row 0 needs a login: it shows a toast and starts nothing.
		row(my, R.id.listView1, 0);
		assertEquals("请登录后查询！", toast());
		assertNull(started());
		// Item id 1 is the logout entry, and it is absent from the prepared menu while logged out.
		assertNull(prepared(my).findItem(1));
		login(P);
		// A fresh My1 is built after login(P), and its header shows the masked number instead of
		// 登录.
		my = Robolectric.buildActivity(My1.class).setup().get();
		tv = v(my, R.id.textView1);
		assertEquals(HIDDEN, tv.getText().toString());
		tv.performClick();
		assertEquals(My5.class.getName(), started().getComponent().getClassName());
		// Rows 0, 1 and 11 map in order to My4, My6 and My3.
		int[] rows = { 0, 1, 11 };
		Class<?>[] screens = { My4.class, My6.class, My3.class };
		for (int i = 0; i < 3; i++) {
			row(my, R.id.listView1, rows[i]);
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
		}
		row(my, R.id.listView1, 4);
		Intent web = started();
		assertEquals(My2.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.company.example/tingxie/help.asp", web.getStringExtra("URL"));
		my.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals(Setting.class.getName(), started().getComponent().getClassName());
		assertEquals("退出登录", prepared(my).findItem(1).getTitle().toString());
		// Item 1 logs out at once: the header goes back to 登录, the stored phone becomes empty, and
		// the logout item disappears.
		my.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("登录", tv.getText().toString());
		assertEquals("", myPhone());
		assertNull(prepared(my).findItem(1));
	}

	@Test // balance, red packet and VIP from the server; too little money asks for the difference; enough opens VIP
	public void wallet() {
		login(P);
		My4 my = Robolectric.buildActivity(My4.class).setup().get();
		TextView money = v(my, R.id.textView2), red = v(my, R.id.textView3), vip = v(my, R.id.textView4);
		// Only the VIP text is awaited, and money and red packet are asserted right after, so all
		// three are expected to be filled by the same reply.
		waitFor(() -> "VIP会员：未开通".equals(vip.getText().toString()));
		assertEquals("余额：0.00元", money.getText().toString());
		assertEquals("红包：2.00元", red.getText().toString());
		my.ButtonClick1(null);
		assertEquals(PayActivity.class.getName(), started().getComponent().getClassName());
		// With a balance of 0.00 and a red packet of 2.00, confirming VIP asks for 3.0 more. That
		// implies a VIP price of 5.00: 5.00 - 0.00 - 2.00 = 3.00.
		my.ButtonClick2(null);
		positive();
		Intent pay = started();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("3.0", pay.getStringExtra("Difference"));
		server.recharge(P, 10);
		// Menu.FIRST reloads the figures, so the 10 recharged on the server shows up.
		my.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		waitFor(() -> "余额：10.00元".equals(money.getText().toString()));
		waitFor(() -> "VIP会员：未开通".equals(vip.getText().toString()));
		my.ButtonClick2(null);
		positive();
		// Paying 5.00 uses up the 2.00 red packet and 3.00 of the balance: 10.00 becomes 7.00, the
		// red packet becomes 0.00, and no payment screen starts.
		waitFor(() -> "VIP会员：剩余365天".equals(vip.getText().toString()));
		assertEquals("余额：7.00元", money.getText().toString());
		assertEquals("红包：0.00元", red.getText().toString());
		assertNull(started());
		// The other two menu items are called only to show that they don't throw.
		my.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		my.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
	}

	@Test // login and amount checks, no WeChat, Alipay unpaid fails, a reported payment is confirmed by the server
	public void recharge() {
		PayActivity out = Robolectric.buildActivity(PayActivity.class).setup().get();
		// Logged out: a toast, Login1 started, and the screen finishes itself.
		out.pay(null);
		assertEquals("请登录后再充值！", toast());
		assertEquals(Login1.class.getName(), started().getComponent().getClassName());
		assertTrue(out.isFinishing());
		login(P);
		PayActivity a = Robolectric.buildActivity(PayActivity.class).setup().get();
		EditText amount = v(a, R.id.edtInput1);
		// An empty amount and then a zero amount are both rejected locally, before any payment.
		amount.setText("");
		a.pay(null);
		assertEquals("请输入需要充值的金额！", toast());
		amount.setText("0");
		a.pay(null);
		assertEquals("输入的金额有误！", toast());
		// With the default payment choice a valid amount tries WeChat, which is not available on
		// this host.
		amount.setText("10");
		a.pay(null);
		assertEquals("本机不支持微信支付！", toast());
		// imageView5 selects Alipay. The PayTask stub answers unpaid by default, which gives the
		// failure toast.
		v(a, R.id.imageView5).performClick();
		a.pay(null);
		waitFor(() -> "支付失败 (请检查本机是否安装支付宝)".equals(toast()));
		try {
			// Makes PayTask report success (9000) for order T1 of 10 from P. The server has no
			// record of T1 yet, so the app says the result is still being confirmed.
			PayTask.answer("resultStatus={9000};memo={};result={partner=\"YOUR_ALIPAY_PARTNER_ID\"&body=\"" + P
					+ "\"&out_trade_no=\"T1\"&total_fee=\"10\"}");
			a.pay(null);
			waitFor(() -> "充值结果确认中!".equals(toast()));
			// Once the server knows T1 as paid, the same answer gives success and the screen
			// finishes.
			server.markPaid("T1", P, 10);
			a.pay(null);
			waitFor(() -> "充值成功！".equals(toast()));
			assertTrue(a.isFinishing());
		} finally {
			// PayTask's answer is static, so it is reset even if an assertion failed; otherwise it
			// would carry into later tests.
			PayTask.answer(null);
		}
	}

	@Test // login needed; own, unknown and contact-picked referrers; a set referrer is shown on the next visit
	public void referrer() {
		// Logged out, My3 shows the toast and finishes during setup, with no click.
		My3 out = Robolectric.buildActivity(My3.class).setup().get();
		assertEquals("请登录后输入推荐人！", toast());
		assertTrue(out.isFinishing());
		login(P);
		My3 my = Robolectric.buildActivity(My3.class).setup().get();
		// Waits for the busy dialog to hide, so the first load from the server is done before
		// typing.
		loaded(my.Buffer);
		EditText edt = v(my, R.id.edtInput1);
		assertEquals(View.VISIBLE, edt.getVisibility());
		edt.setText(P);
		// The user's own number is refused locally; the unknown number below is refused by the
		// server.
		my.ButtonClick2(null);
		assertEquals("不能推荐自己，请重新输入！", toast());
		edt.setText("13700000000");
		my.ButtonClick2(null);
		waitFor(() -> "推荐人不存在，请重试！".equals(toast()));
		// Before a contacts provider is registered, the phone book gives no row, and the screen
		// reports it as empty.
		my.ButtonClick1(null);
		assertEquals("电话本为空！", toast());
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY,
				new Rows(new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, "+86 138-0013-8000", "王老师"));
		my.ButtonClick1(null);
		AlertDialog book = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = book.findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Picking the contact reduces the number to 11 digits: +86 138-0013-8000 becomes
		// 13800138000, without the 86 prefix and the separators.
		assertEquals("13800138000", edt.getText().toString());
		my.ButtonClick2(null);
		TextView tv4 = v(my, R.id.textView4);
		// A saved referrer is shown masked and the input field is hidden. The new My3 below loads
		// the same referrer again.
		waitFor(() -> "推荐人：138****8000".equals(tv4.getText().toString()));
		assertEquals(View.INVISIBLE, edt.getVisibility());
		My3 again = Robolectric.buildActivity(My3.class).setup().get();
		TextView shown = v(again, R.id.textView4);
		waitFor(() -> "推荐人：138****8000".equals(shown.getText().toString()));
	}

	@Test // load, SMS code, password mismatch, save, taken name ER5, code needed after 24 h (ER2)
	public void profile() {
		login(P);
		My5 my = Robolectric.buildActivity(My5.class).setup().get();
		EditText e1 = v(my, R.id.edtInput1), e2 = v(my, R.id.edtInput2), e3 = v(my, R.id.edtInput3);
		EditText e8 = v(my, R.id.edtInput8), e9 = v(my, R.id.edtInput9);
		waitFor(() -> HIDDEN.equals(e1.getText().toString()));
		// The code field stays hidden for a recent login; the second half of the test shows it
		// after an old login time.
		assertEquals(View.INVISIBLE, v(my, R.id.edtInput10).getVisibility());
		my.ButtonClick1(null);
		waitFor(() -> "验证码发送到成功，请输入短信验证码！".equals(toast()));
		e2.setText("xiaoming");
		e3.setText("小明");
		e8.setText("abcdef");
		e9.setText("abcdeg");
		// Different passwords are rejected locally, and the first password field is cleared.
		my.ButtonClick2(null);
		assertEquals("两次密码输入不一样，请重新输入！", toast());
		assertEquals("", e8.getText().toString());
		e8.setText("abcdef");
		e9.setText("abcdef");
		my.ButtonClick2(null);
		waitFor(() -> "修改用户资料成功！".equals(toast()));
		// The server already holds this name, so it is refused and the name field is cleared.
		e2.setText("王老师");
		my.ButtonClick2(null);
		waitFor(() -> "用户名重名，请换一个用户名！".equals(toast()));
		assertEquals("", e2.getText().toString());
		// Writes a login by hand with an old login time. ChuanCheng.cc holds that time encrypted.
		// user.xml holds the encrypted phone and an MD5 over IMEI, MAC, phone and the same time,
		// so both files must be written with matching values.
		String old = "2020-01-01 08:00:00", imei = Tool.Imei(app), mac = Tool.MAC(app);
		Tool.writeFile(app, "ChuanCheng.cc", AES.encrypt(old), Context.MODE_PRIVATE);
		Tool.writeFile(app, "user.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<user>\r\n<username>" + AES.encrypt(P)
				+ "</username>\r\n<verification>" + Tool.MD5(imei + mac + P + old) + "</verification>\r\n</user>", Context.MODE_PRIVATE);
		My5 late = Robolectric.buildActivity(My5.class).setup().get();
		EditText l1 = v(late, R.id.edtInput1), l10 = v(late, R.id.edtInput10);
		waitFor(() -> HIDDEN.equals(l1.getText().toString()));
		assertEquals("小明", ((EditText) v(late, R.id.edtInput3)).getText().toString());
		// With the old login, both the code field and its label appear, and a wrong code gets the
		// server's error.
		assertEquals(View.VISIBLE, l10.getVisibility());
		assertEquals(View.VISIBLE, v(late, R.id.textView11).getVisibility());
		l10.setText("1");
		late.ButtonClick2(null);
		waitFor(() -> "原始密码或验证码有误，请重试！".equals(toast()));
	}

	@Test // empty search fields, search, add to Dictation.txt once, add-class dialog stays open until complete
	public void classes() {
		My6 my = Robolectric.buildActivity(My6.class).setup().get();
		EditText city = v(my, R.id.edtInput1), school = v(my, R.id.edtInput2), grade = v(my, R.id.edtInput3);
		View search = v(my, R.id.image2);
		// Checks come in field order: an empty city is reported first, then a missing grade once
		// city and school are set.
		search.performClick();
		assertEquals("请输入城市", toast());
		city.setText("北京市");
		school.setText("示例小学");
		search.performClick();
		assertEquals("请输入年级", toast());
		// A grade with no classes on the server gives the add-class hint.
		grade.setText("九年级");
		search.performClick();
		waitFor(() -> "请添加班级".equals(toast()));
		grade.setText("一年级");
		search.performClick();
		ListView list = v(my, R.id.listView1);
		// The list fills asynchronously; the server has two classes for 一年级.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Confirming the first class saves it to Dictation.txt as AES-encrypted text with its ID
		// and full name, then starts MainActivity.
		row(my, R.id.listView1, 0);
		positive();
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		String saved = AES.decrypt(Tool.readFile(app, "Dictation.txt"));
		assertTrue(saved, saved.contains("\"ID\":1") && saved.contains("北京市示例小学"));
		// Confirming the same class again starts nothing and leaves the file unchanged.
		row(my, R.id.listView1, 0);
		positive();
		assertNull(started());
		assertEquals(saved, AES.decrypt(Tool.readFile(app, "Dictation.txt")));
		my.ButtonClick1(null);
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText addCity = add.findViewById(R.id.edtInput1);
		// The add dialog comes filled with the city that was searched.
		assertEquals("北京市", addCity.getText().toString());
		addCity.setText("");
		// With an empty city the positive button shows a toast and the dialog stays attached,
		// whereas a plain AlertDialog button would dismiss it.
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入城市", toast());
		assertTrue(add.getWindow().getDecorView().isAttachedToWindow());
		addCity.setText("杭州市");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A complete entry adds the class and closes the dialog, and the list then shows only the
		// new class.
		waitFor(() -> list.getAdapter().getCount() == 1 && "杭州市示例小学".equals(firstTitle(list)));
		assertFalse(add.getWindow().getDecorView().isAttachedToWindow());
	}

	/** A provider with one row, for the phone book and the SMS inbox. */
	private static class Rows extends ContentProvider {
		private final String[] columns;
		private final Object[] row;

		/**
		 * The row values must be in the same order as the columns.
		 */
		Rows(String[] columns, Object... row) {
			this.columns = columns;
			this.row = row;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, projection, selection and order: every query gets a new cursor holding
		 * the same single row.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(row);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert gives null, and delete and update report 0 rows.
		 */
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T v(Activity a, int id) {
		return (T) a.findViewById(id);
	}

	/**
	 * Empty string when no one is logged in, as the asserts above expect.
	 */
	private String myPhone() {
		return Tool.MyPhoneNumber(app, Tool.Imei(app), Tool.MAC(app));
	}

	/**
	 * The latest toast so far, so an action that shows no toast leaves an older text here.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Takes the next started intent off Robolectric's queue, so each call uses one up. It returns
	 * null when none is left, which the tests use to show that nothing started.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	private static void row(Activity a, int id, int pos) {
		ListView list = v(a, id);
		// Clicks with the adapter's own view for that position, passing the position as the id as
		// well.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// Runs the queued main-looper work so the click's effects are done before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a new row view from the adapter instead of reading a child that has been laid out.
	 */
	private static String firstTitle(ListView list) {
		View v = list.getAdapter().getView(0, null, list);
		return ((TextView) v.findViewById(R.id.title)).getText().toString();
	}

	private static RoboMenu prepared(Activity a) {
		// A new empty menu on each call, so the result shows only what onPrepareOptionsMenu adds
		// now.
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void positive() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click handling finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void loaded(CustomDialog busy) {
		waitFor(() -> busy.getWindow().getDecorView().getVisibility() == View.GONE);
	}
}
