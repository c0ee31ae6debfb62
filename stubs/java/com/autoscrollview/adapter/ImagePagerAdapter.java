// Small working replacement of the autoscrollview library.
// 自动轮播库 (autoscrollview) 的 ImagePagerAdapter 的小型可用替代：每页一张图片（drawable id），
// 无限循环时页数为 Integer.MAX_VALUE，第 p 页显示 ids.get(p % size)。
package com.autoscrollview.adapter;

import java.util.List;

import com.autoscrollview.utils.ListUtils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ImagePagerAdapter extends PagerAdapter {
	private final Context context;
	private final List<Integer> imageIdList;
	private boolean isInfiniteLoop = false;

	public ImagePagerAdapter(Context context, List<Integer> imageIdList) {
		this.context = context;
		this.imageIdList = imageIdList;
	}

	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

	@Override
	public int getCount() {
		int size = ListUtils.getSize(imageIdList);
		return isInfiniteLoop && size > 0 ? Integer.MAX_VALUE : size;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(imageIdList.get(position % imageIdList.size()));
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
