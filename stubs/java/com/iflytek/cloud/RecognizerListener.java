// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：听写监听器，回调由 SpeechRecognizer 从 Android 的识别器转来。
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
	void onBeginOfSpeech();
	void onEndOfSpeech();
	void onVolumeChanged(int volume, byte[] data);
	void onResult(RecognizerResult results, boolean isLast);
	void onError(SpeechError error);
	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
