// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：Online4 只用到 SUCCESS。
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
}
