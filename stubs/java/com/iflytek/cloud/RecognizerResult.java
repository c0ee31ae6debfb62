// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：一次听写结果的 JSON 文本（JsonParser.parseIatResult 读它）。
package com.iflytek.cloud;

public class RecognizerResult {
	private final String json;

	public RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
