// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：语音合成是云服务，这里把文字交给 Android 的 TextToSpeech，
// 开始与完成通过 UtteranceProgressListener 得知，再在主线程上告诉 SynthesizerListener。
package com.iflytek.cloud;

import java.util.HashMap;
import java.util.Locale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class SpeechSynthesizer {
	private final HashMap<String, String> params = new HashMap<String, String>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private TextToSpeech tts;
	private volatile SynthesizerListener listener;
	private volatile String current; // 正在说的那一句；停止后为 null，迟到的回调不再转交
	private int count = 0;

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener l) {
		final SpeechSynthesizer s = new SpeechSynthesizer();
		s.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
			}
		});
		s.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String id) {
				s.post(id, false, null);
			}
			public void onDone(String id) {
				s.post(id, true, null);
			}
			public void onError(String id) {
				s.post(id, true, new SpeechError(TextToSpeech.ERROR));
			}
		});
		if (l != null) l.onInit(ErrorCode.SUCCESS);
		return s;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public synchronized int startSpeaking(String text, SynthesizerListener l) {
		String id = "tts" + (++count);
		listener = l;
		current = id;
		tts.setLanguage(Locale.CHINA);
		int code = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
		if (code != TextToSpeech.SUCCESS) {
			current = null;
			return code;
		}
		return ErrorCode.SUCCESS;
	}

	public void stopSpeaking() {
		current = null;
		tts.stop();
	}

	public boolean destroy() {
		current = null;
		tts.shutdown();
		return true;
	}

	private void post(final String id, final boolean done, final SpeechError error) {
		main.post(new Runnable() {
			public void run() {
				SynthesizerListener l = listener;
				if (l == null || !id.equals(current)) return;
				if (done) {
					current = null;
					l.onCompleted(error);
				} else {
					l.onSpeakBegin();
				}
			}
		});
	}
}
