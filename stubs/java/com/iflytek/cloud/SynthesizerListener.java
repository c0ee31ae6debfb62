// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：合成监听器，SpeechSynthesizer 在主线程上回调。
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
	void onSpeakBegin();
	void onSpeakPaused();
	void onSpeakResumed();
	void onBufferProgress(int percent, int beginPos, int endPos, String info);
	void onSpeakProgress(int percent, int beginPos, int endPos);
	void onCompleted(SpeechError error);
	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
