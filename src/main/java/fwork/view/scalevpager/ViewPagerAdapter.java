/*
 * Pages through a list of Pictures, creating a new PhotoView for each page. A page loads from the
 * local path when the type is 1 and from the picture's URL otherwise. Pages are removed from the
 * container when destroyed, and getItemPosition returns POSITION_NONE so that setData rebuilds
 * every page.
 */
package fwork.view.scalevpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lornedor.aibaby.model.bean.Picture;

import fwork.utils.ViewUtils;

import java.util.ArrayList;

/**
 * 看大图的ViewPager：每页一个可缩放的PhotoView
 */
public class ViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	private ArrayList<Picture> mDatas;
	/** 1：本地图片；2：网络图片 */
	private int mImageType;

	public ViewPagerAdapter(Context context, ArrayList<Picture> datas, int imageType) {
		mContext = context;
		mDatas = datas;
		mImageType = imageType;
	}

	public void setData(ArrayList<Picture> datas) {
		mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as no pages.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView iv = new PhotoView(mContext);
		Picture pic = mDatas.get(position);
		// Any type other than 1 loads from the network.
		if (mImageType == 1) {
			ViewUtils.setImageSmallFile(iv, pic.getLocAddress());
		} else {
			ViewUtils.setImage(iv, ViewUtils.getImageUrl(pic), 1, null);
		}
		container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return iv;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** 删除图片后让所有页重新生成 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
