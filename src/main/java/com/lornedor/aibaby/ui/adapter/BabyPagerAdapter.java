/*
 * Pager adapter that shows one avatar page per child in pagerDatas. instantiateItem builds each
 * page fresh: a rounded image view gets a sex-based default avatar, a frame image is laid over it,
 * and the child's picture is loaded when a URL exists. Pages are stored by position in views,
 * which destroyItem uses to remove them. getItemPosition returns POSITION_NONE, so
 * notifyDataSetChanged rebuilds every page. Tapping an avatar opens the child detail screen for a
 * result and passes the current isMain flag.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoActivity;
import com.lornedor.aibaby.utils.MyViewUtils;

import fwork.base.BaseActivity;
import fwork.image.rad.MyRadImageView;
import fwork.utils.DensityUtil;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("deprecation")
public class BabyPagerAdapter extends PagerAdapter {

	/**
	 * Pages by position, kept so destroyItem can find the page it must remove.
	 */
	private SparseArray<View> views = new SparseArray<View>();
	private List<UserChild> pagerDatas;
	private BaseActivity mAct;
	private int dpMargin;

	public BabyPagerAdapter(BaseActivity mAct, List<UserChild> pagerDatas) {
		this.pagerDatas = pagerDatas;
		this.mAct = mAct;
		// 2dp margin around the avatar, so the frame image laid over it shows at the edges.
		dpMargin = DensityUtil.dip2px(mAct, 2);
	}

	@Override
	public int getCount() {
		return pagerDatas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		final UserChild info = pagerDatas.get(position);

		RelativeLayout layout = new RelativeLayout(mAct);
		ImageView imageView = new MyRadImageView(mAct);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = dpMargin;
		params.rightMargin = dpMargin;
		params.topMargin = dpMargin;
		params.bottomMargin = dpMargin;

		imageView.setLayoutParams(params);

		// Placeholder; setChildAvatar below replaces it with a default picked by the child's sex.
		imageView.setImageResource(R.drawable.icon_avatar_boy_pic);

		imageView.setOnClickListener(new ItemClicker(position));

		layout.addView(imageView);

		ImageView imageBox = new ImageView(mAct);
		imageBox.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageBox.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		imageBox.setImageResource(R.drawable.index_avatar_box);
		layout.addView(imageBox);

		MyViewUtils.setChildAvatar(imageView, info.getSex());

		// The URL comes from StrUtils.getNotNull over the small and full image URLs.
		String url = StrUtils.getNotNull(info.getImgSmallUrl(),
				info.getImgUrl());

		// layout is new here, so its tag is null and the image loads whenever the URL is
		// non-empty.
		Object tag = layout.getTag();
		if (!TextUtils.isEmpty(url)
				&& !url.equals((tag == null ? "" : tag.toString()))) {
			layout.setTag(url);
			ViewUtils.setImage(imageView, url, info.getImgType());
		}

		container.addView(layout);
		views.put(position, layout);

		return layout;
	}

	/**
	 * Keeps the page position and reads pagerDatas only at click time, so the child opened is
	 * whichever sits at that index then.
	 */
	private class ItemClicker implements View.OnClickListener {

		private int position;

		public ItemClicker(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mAct, BabyDetailInfoActivity.class);

			intent.putExtra("BASE_INTENT_DATA",
					(Serializable) pagerDatas.get(position));
			Bundle bundle = new Bundle();
			// isMain is read when the avatar is clicked, so calling setIsMain later affects pages
			// that already exist.
			bundle.putBoolean("isMain", isMain);
			intent.putExtras(bundle);

			// The calling activity sees request code 2001 in onActivityResult.
			mAct.startActivityForResult(intent, 2001);
		}

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		// Makes the pager treat every page as stale, so it recreates all pages after a data
		// change.
		return POSITION_NONE;
	}

	boolean isMain = false;

	public void setIsMain(boolean isMain) {
		this.isMain = isMain;
	}
}
