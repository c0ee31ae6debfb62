/*
 * Parses a payment result made of semicolon-separated key={value} parts. It keeps the resultStatus
 * and result values and ignores other keys such as memo. Fields stay null when the input is empty
 * or a key is missing.
 */
package cc.android.tingxie;

import android.text.TextUtils;

/*
 * 支付宝返回结果：resultStatus={…};memo={…};result={…}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) return;
		String[] resultParams = rawResult.split(";");
		for (String resultParam : resultParams) {
			if (resultParam.startsWith("resultStatus={")) {
				resultStatus = getValue(resultParam, "resultStatus");
			} else if (resultParam.startsWith("result={")) {
				result = getValue(resultParam, "result");
			}
		}
	}

	private String getValue(String content, String key) {
		// Skips the key and "={", so "result={abc}" gives "abc}", and the trailing brace is then
		// removed to give "abc".
		String value = content.substring(key.length() + 2);
		return value.endsWith("}") ? value.substring(0, value.length() - 1) : value;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
