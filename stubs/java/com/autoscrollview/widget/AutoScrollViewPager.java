// Small working replacement of the autoscrollview library.
// 自动轮播库 (autoscrollview) 的 AutoScrollViewPager 的小型可用替代：在真的 support ViewPager 上，
// 开始后每隔 interval 毫秒翻到下一页（主线程 Handler）。
package com.autoscrollview.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long interval = 1500;
	private final Runnable next = new Runnable() {
		public void run() {
			setCurrentItem(getCurrentItem() + 1);
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void startAutoScroll() {
		handler.removeCallbacks(next);
		handler.postDelayed(next, interval);
	}

	public void stopAutoScroll() {
		handler.removeCallbacks(next);
	}
}
