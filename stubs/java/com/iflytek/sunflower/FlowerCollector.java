// Stand-in for the iFlytek analytics SDK (FlowerCollector): does nothing.
// 讯飞统计 SDK (FlowerCollector) 的替身：统计不需要，所有方法什么也不做。
package com.iflytek.sunflower;

import android.content.Context;

public class FlowerCollector {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}

	public static void onEvent(Context context, String event) {
	}
}
