/*
 * Shows a three-page image guide, either on first launch or as a help screen when BASE_INTENT_DATA
 * is true. In help mode the title bar stays visible and paging never touches ivGo. Otherwise the
 * title bar is hidden and ivGo appears only on the last page. Tapping ivGo clears "is_first_o" so
 * the splash screen skips the guide afterwards, then opens login or the main screen depending on
 * whether Config.userInfo is set. PageControl dots follow the ViewPager through the page-change
 * listener.
 */
package com.lornedor.aibaby.ui.act;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.Prefer;
import fwork.view.PageControl;

import java.util.ArrayList;
import java.util.List;

/**首次启动界面
 * 
 */

public class MainNavActivity extends MyBaseActivity {
	private ViewPager viewPager;
	private PageControl pageControl;
	private View ivGo;
	/**
	 * Drawable ids in page order; both the adapter count and the dot count come from this list's
	 * size.
	 */
	private List<Integer> images = new ArrayList<Integer>();
	private boolean isHelp;

	@Override
	public void initView(Bundle savedInstanceState) {
		isGotoLogin = false;
		setContentView(R.layout.activity_main_navigator);
		topManager.init("帮助");
		viewPager = getViewById(R.id.viewPager);
		pageControl = getViewById(R.id.pageControl);
		ivGo = (View) findViewById(R.id.ivGo);
		// Defaults to false, so a plain launch without the extra runs in first-launch mode.
		isHelp = getIntent().getBooleanExtra("BASE_INTENT_DATA", false);
		if (!isHelp) {
			findViewById(R.id.inTop).setVisibility(GONE);
		}
		// Images are added before the adapter and dot count are set, so the pager sees all three
		// pages from the start.
		images.add(R.drawable.p01_notice);
		images.add(R.drawable.p02_growth_record);
		images.add(R.drawable.p03_grade_space);
		viewPager.setAdapter(new MyPager());
		pageControl.setPageCount(images.size());
		pageControl.setCurrentPage(0);
		pageControl.setInactiveDrawable(getResources().getDrawable(R.drawable.mask_gray_dot));
		pageControl.setActiveDrawable(getResources().getDrawable(R.drawable.mask_orange_dot));
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.ivGo);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageControl.setCurrentPage(position);
				if (!isHelp) {
					// With three images only position 2 shows ivGo; moving back to an earlier page
					// hides it again.
					if (position == images.size() - 1) {
						ivGo.setVisibility(VISIBLE);
					} else {
						ivGo.setVisibility(INVISIBLE);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ivGo:
			// Writing false here is what makes MainSplashActivity skip this guide on later
			// launches.
			Prefer.getInstense(mAct).putBoolean("is_first_o", false);
			if (Config.userInfo == null) {
				jump(LoginActivity.class);
			} else {
				jump(MainActivity.class);
			}
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a new full-screen, centre-cropped ImageView per page and returns the view itself as
	 * the page key, which is why isViewFromObject compares by identity and destroyItem removes
	 * that same view.
	 */
	private class MyPager extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(mAct);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(images.get(position));
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
