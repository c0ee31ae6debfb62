// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：错误码（来自 Android 识别器的 onError）及其说明。
package com.iflytek.cloud;

public class SpeechError {
	private final int code;

	public SpeechError(int code) {
		this.code = code;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? "语音错误（错误码：" + code + "）" : "语音错误";
	}
}
