// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：听写是云服务加麦克风，这里交给 Android 的
// android.speech.SpeechRecognizer，把它的回调转给 RecognizerListener；识别出的文字做成
// JsonParser.parseIatResult 读的 JSON：{"sn":1,"ls":true,"ws":[{"cw":[{"w":"文字"}]}]}。
package com.iflytek.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

public class SpeechRecognizer {
	private final HashMap<String, String> params = new HashMap<String, String>();
	private final Context context;
	private android.speech.SpeechRecognizer recognizer;

	private SpeechRecognizer(Context context) {
		this.context = context;
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener l) {
		SpeechRecognizer r = new SpeechRecognizer(context);
		if (l != null) l.onInit(ErrorCode.SUCCESS);
		return r;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public void startListening(final RecognizerListener l) {
		if (recognizer == null) {
			recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
		}
		recognizer.setRecognitionListener(new RecognitionListener() {
			public void onReadyForSpeech(Bundle b) {
			}
			public void onBeginningOfSpeech() {
				l.onBeginOfSpeech();
			}
			public void onRmsChanged(float rms) {
				l.onVolumeChanged((int) rms, null);
			}
			public void onBufferReceived(byte[] buffer) {
			}
			public void onEndOfSpeech() {
				l.onEndOfSpeech();
			}
			public void onError(int code) {
				l.onError(new SpeechError(code));
			}
			public void onResults(Bundle b) {
				ArrayList<String> texts = b == null ? null
						: b.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
				String text = texts == null || texts.isEmpty() || texts.get(0) == null ? "" : texts.get(0);
				l.onResult(new RecognizerResult(toJson(text)), true);
			}
			public void onPartialResults(Bundle b) {
			}
			public void onEvent(int eventType, Bundle b) {
			}
		});
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
				"en_us".equals(params.get(SpeechConstant.LANGUAGE)) ? "en-US" : "zh-CN");
		recognizer.startListening(intent);
	}

	public void stopListening() {
		if (recognizer != null) recognizer.stopListening();
	}

	public void cancel() {
		if (recognizer != null) recognizer.cancel();
	}

	public boolean destroy() {
		if (recognizer != null) recognizer.destroy();
		recognizer = null;
		return true;
	}

	private static String toJson(String text) {
		try {
			JSONObject w = new JSONObject().put("w", text);
			JSONObject cw = new JSONObject().put("cw", new JSONArray().put(w));
			return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(cw)).toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
