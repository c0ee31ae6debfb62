/*
 * Runs an offline dictation session from a packed words string passed in the intent, playing
 * recordings from a folder under external storage. init splits the string into five parallel rows,
 * and ID is the current item. The Start/Stop button's text is the session state, and ShowText
 * callers, PlayStart and the completion listener all check it. Each item plays its character
 * recording and then its word recording through one MediaPlayer, which PlayStop releases. On
 * creation the activity also sends one encrypted usage report when a network is connected.
 */
package cc.android.tingxie;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.android.tingxie.wxapi.HttpUtils;

import org.json.JSONObject;

/**
 * 离线听写：播放离线包中的录音，显示答案
 */
public class Offline4 extends ActionBarActivity {
	private Context mContext;
	private TextView tv1, tv2, tv3, tv4;
	private Button bt2, bt4;
	private String words = "", folder = "", total = "", mPath = "";
	private String[][] character;
	private int lengths = 0, ID = 0;
	/**
	 * isTotal limits the report to one per instance. remind makes the completion sound play at
	 * most once per activity.
	 */
	private Boolean isTotal = false, remind = false;
	private MediaPlayer mPlayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.offline4);
		mContext = this;

		tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setTypeface(Typeface.createFromAsset(getAssets(), "font/segoeui.ttf"));
		tv2 = (TextView) findViewById(R.id.textView2);
		tv3 = (TextView) findViewById(R.id.textView3);
		tv4 = (TextView) findViewById(R.id.textView4);
		bt2 = (Button) findViewById(R.id.button2);
		bt4 = (Button) findViewById(R.id.button4);

		try {
			Bundle bundle = getIntent().getExtras();
			words = bundle.getString("words");
			folder = bundle.getString("folder");
			total = bundle.getString("total");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Recording names are appended to this path, so folder "u1" and name "a.mp3" give
		// <external>/tingxie/u1/a.mp3.
		mPath = Environment.getExternalStorageDirectory() + "/tingxie/" + folder + "/";
		init();

		// 听写统计，每次只发送一次
		if (!isTotal && Tool.getNetwork(mContext)) {
			isTotal = true;
			// The report is one underscore-joined string: the decrypted saved location, brand,
			// model, "Android" and the version, then the logged-in phone ("" when not logged in),
			// then the passed title.
			String totals = AES.decrypt(Tool.readFile(mContext, "Location.txt")) + "_";
			totals = totals + Build.BRAND + "_" + Build.MODEL + "_";
			totals = totals + "Android_" + Tool.AppVersion(mContext) + "_";
			totals = totals + Tool.MyPhoneNumber(mContext, Tool.Imei(mContext), Tool.MAC(mContext)) + "_" + total;
			String post = "{\"act\":\"total\",\"total\":" + JSONObject.quote(totals) + "}";
			HttpUtils.doPostAsyn(Tool.urlPath, AES.encrypt(post), new HttpUtils.CallBack() {
				@Override
				public void onRequestComplete(byte[] buf) { // 回复不需处理
					if (Tool.D && buf != null) Log.d("Offline4", new String(buf));
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PlayStop();
	}

	/**
	 * 解析五行内容：0拼音 1生字 2组词 3生字录音 4组词录音
	 */
	private void init() {
		if (words != null && words.length() > 0) {
			// Rows are separated by the full-width '＃' and items within a row by ';'.
			// "p1;p2＃c1;c2＃w1;w2＃a;b＃x;y" gives two items, with recordings a then x for the first.
			String[] temp = words.split("＃");
			if (temp.length == 5) {
				String[][] rows = new String[5][];
				for (int i = 0; i < 5; i++) rows[i] = temp[i].split(";");
				// Row 2 (word groups) is not length-checked: missing entries become "" and extra
				// ones are dropped. Any other mismatch, or a count other than five rows, leaves
				// lengths at 0, and then every button returns early. split drops trailing empty
				// items, so "a;b;" counts as 2.
				if (rows[0].length == rows[1].length && rows[1].length == rows[3].length
						&& rows[3].length == rows[4].length) {
					lengths = rows[0].length;
					character = new String[5][lengths];
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < lengths; j++) {
							character[i][j] = j < rows[i].length ? rows[i][j] : "";
						}
					}
					ShowText(true);
				}
			}
		}
	}

	public void ButtonClick1(View view) { // 上一个
		if (lengths == 0) return;
		if (ID == 0) {
			Toast.makeText(mContext, "已经是第一个啦！", Toast.LENGTH_SHORT).show();
		} else {
			ID--;
			// myNext redraws the new item as the answer button says. PlayStart plays it only while
			// the session runs.
			myNext();
			PlayStart();
		}
	}

	public void ButtonClick2(View view) { // 开始/停止
		if (lengths == 0) return;
		if (bt2.getText().equals("停止")) {
			bt2.setText("开始");
			bt4.setText("隐藏");
			bt4.setVisibility(View.INVISIBLE);
			ShowText(true);
			PlayStop();
		} else {
			bt2.setText("停止");
			bt4.setVisibility(View.VISIBLE);
			bt4.setText("显示");
			ShowText(false);
			PlayStart();
		}
	}

	public void ButtonClick3(View view) { // 下一个
		if (lengths == 0) return;
		// At the last item the session ends through LastID, so ID never passes lengths - 1.
		if (ID == lengths - 1) {
			LastID();
		} else {
			ID++;
			myNext();
			PlayStart();
		}
	}

	public void ButtonClick4(View view) { // 显示/隐藏答案
		if (lengths == 0) return;
		if (bt4.getText().equals("显示")) {
			bt4.setText("隐藏");
			ShowText(true);
		} else {
			bt4.setText("显示");
			ShowText(false);
		}
	}

	private void LastID() {
		Toast.makeText(mContext, "听写完成！", Toast.LENGTH_LONG).show();
		bt2.setText("开始");
		bt4.setText("隐藏");
		bt4.setVisibility(View.INVISIBLE);
		ShowText(true);
		PlayStop();
		if (!remind) { // 完成提示音只播一次
			remind = true;
			Tool.Welcome(mContext, R.raw.down);
		}
	}

	private void myNext() { // 答案显示时才更新内容
		// bt4 reading "隐藏" means answers are being shown, so the new item is drawn visible;
		// otherwise its text stays blank.
		ShowText(bt4.getText().equals("隐藏"));
	}

	private void ShowText(Boolean show) {
		tv1.setText(show ? character[0][ID] : "　");
		tv2.setText(show ? character[1][ID] : "　");
		tv3.setText(show ? character[2][ID] : "　");
		// The counter shows the total and then the position, so "12-3" means the third of twelve.
		tv4.setText(String.valueOf(lengths) + "-" + String.valueOf(ID + 1));
	}

	/**
	 * 听写进行中时播放当前内容：先生字录音，再组词录音
	 */
	private void PlayStart() {
		// Any current recording is released first so two players never overlap.
		PlayStop();
		if (bt2.getText().equals("停止")) {
			Play(character[3][ID], character[4][ID]);
		}
	}

	/**
	 * Plays name. When it completes or fails to open, plays next once with next set to null, so
	 * the chain ends after two files.
	 */
	private void Play(String name, final String next) {
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					PlayStop();
					// The second file starts only if the button still reads Stop.
					if (next != null && bt2.getText().equals("停止")) {
						Play(next, null);
					}
				}
			});
			mPlayer.setDataSource(mPath + name);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			PlayStop();
			// Unlike the completion path, this does not check the session state before trying the
			// next file.
			if (next != null) { // 文件不能播放时接着播下一个
				Play(next, null);
			}
		}
	}

	private void PlayStop() {
		if (mPlayer != null) {
			// Setting the field to null makes repeated calls harmless, for example onDestroy after
			// LastID.
			mPlayer.release();
			mPlayer = null;
		}
	}
}
