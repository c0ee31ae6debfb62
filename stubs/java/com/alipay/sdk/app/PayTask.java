// Stand-in for the Alipay SDK (billing): answers unpaid unless a test calls PayTask.answer.
// 支付宝 SDK 的 PayTask 的替身（计费）：没有支付宝，pay 一律回答未支付（用户取消）。
// 只有测试自己的调用 PayTask.answer(结果文本) 能让它回答别的结果；answer(null) 恢复未支付。应用代码不调用 answer。
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public static final String UNPAID = "resultStatus={6001};memo={用户取消};result={}";
	private static volatile String answer = null;

	public PayTask(Activity activity) {
	}

	/** 只供测试调用：以后 pay 回答这段文本；null 恢复未支付。 */
	public static void answer(String result) {
		answer = result;
	}

	public String pay(String orderInfo, boolean showLoading) {
		String result = answer;
		return result != null ? result : UNPAID;
	}

	public String getVersion() {
		return "stand-in 1.0";
	}
}
