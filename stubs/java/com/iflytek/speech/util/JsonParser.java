// Small working replacement of the iFlytek sample JsonParser.
// 讯飞语音 SDK 示例里 JsonParser 的小型可用替代：从听写结果 JSON 里取出文字
// （依次连接 ws[i].cw[0].w），JSON 不对时给 ""。
package com.iflytek.speech.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {

	public static String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			return "";
		}
		return ret.toString();
	}
}
