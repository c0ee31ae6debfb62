// Small working replacement of the autoscrollview library.
// 自动轮播库 (autoscrollview) 里 ListUtils 的小型可用替代：列表长度，null 为 0。
package com.autoscrollview.utils;

import java.util.List;

public class ListUtils {
	public static <V> int getSize(List<V> list) {
		return list == null ? 0 : list.size();
	}
}
