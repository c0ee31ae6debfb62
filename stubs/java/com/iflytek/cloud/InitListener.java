// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：识别器、合成器建好后报告的结果。
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
