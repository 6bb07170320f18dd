/*
 * Shows one baby growth record (author, text, time, pictures or a video in paged grids, praises
 * and comments) and lets the user praise, comment, reply, delete and forward it. The record comes
 * in through the intent as a BabyRecord, a message-center Message or a plain id string. A
 * BabyRecord is drawn at once, and the record is then fetched again from the server. dealItem is
 * the single render entry and fans out to the deal* helpers. Changes edit mRecData in place,
 * redraw the affected part and set type, which finish() turns into the result code returned to the
 * caller.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheBabyRecordsTable;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.CommentBean;
import com.lornedor.aibaby.model.bean.MessageCenterBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.net.HtReqUtils;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.counselingclass.CounselingClassAct;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.ui.adapter.SingleImageUrlAdapter;
import com.lornedor.aibaby.ui.view.RecordDetailView;
import com.lornedor.aibaby.utils.BottomEditManager;
import com.lornedor.aibaby.view.EmojiParseUtils;
import com.lornedor.aibaby.view.EmojiTextView;

import fwork.image.rad.MyRadImageView;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.DensityUtil;
import fwork.utils.PromptUtils;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabyRecordDetailActivity extends MyBaseActivity {
	private RecordDetailView mView;

	/**
	 * Extra key under which finish() hands the record back to the caller.
	 */
	public final static String RES_2_REC_LIST = "res_2_rec_list";
	public final static String DELETE_DATA_LIST = "DELETE_DATA_LIST";
	public final static String UPDATE_DATA_LIST = "UPDATE_DATA_LIST";
	/**
	 * Duration in milliseconds of the scale animation that opens and closes the action bar.
	 */
	private final static int SCALE_DURATION = 100;
	/**
	 * Static, so it is shared by every instance; set from extra "t" and sent as fromGrowSpace by
	 * getData.
	 */
	private static boolean mIsList = true;

	private BabyRecordsBean.BabyRecord mRecData;
	private BottomEditManager bottomEditManager;
	/**
	 * Also picks the wording of the picture caption in dealPictures.
	 */
	public int act_type = 1;// act_type 1：内部成长记录，2：亲友宝贝tab
	/**
	 * Pixel size of one grid cell, from 70dp; every grid width and height is a multiple of it.
	 */
	int ivWidth;
	/**
	 * Static handoff from another screen: when update_pic is true, onResume replaces the record's
	 * pictures with updatePic and clears the flag.
	 */
	public static ArrayList<Picture> updatePic = null;
	public static boolean update_pic = false;
	/**
	 * Set only when the intent carries a message-center Message; getData uses its item type to
	 * choose the endpoint.
	 */
	private MessageCenterBean.Message message;

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new RecordDetailView(mAct);
		setContentView(mView.view);
		topManager.init("详情");
		// For example, at a density of 2.0 this gives 140px per cell.
		ivWidth = DensityUtil.dip2px(mAct, 70);

		act_type = getIntent().getIntExtra("act_type", 1);

		// btnGo forwards the record through transRecord, via onClick.
		int f = getIntent().getIntExtra("f", 0);// 0 不显示 1-显示转发，需要转发
		if (f == 1) {
			mView.btnGo.setVisibility(View.VISIBLE);
			setClicker(R.id.btnGo);
		}
		// The bottom editor is shared by comment, reply and the hide-on-touch handlers below.
		bottomEditManager = new BottomEditManager(mAct);
	}

	@Override
	public void setListener() {
		super.setListener();
		// A tap on the root view closes the comment editor.
		mView.view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bottomEditManager.hide();

			}
		});
		// A touch-down while the editor is open only closes it; returning true consumes the event,
		// so the scroll view does not also react.
		mView.sl.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (bottomEditManager.isShow()) {
						bottomEditManager.hide();
						return true;
					}
				}
				return false;
			}
		});
		// Both blocks read the same "BASE_INTENT_DATA" extra. A cast to the wrong type, or a null,
		// throws, and the exception is swallowed, so only the matching block sets id. A Message id
		// overrides a record id, and the plain string extra is the last fallback.
		String id = "";
		try {
			mRecData = (BabyRecordsBean.BabyRecord) getIntent()
					.getSerializableExtra("BASE_INTENT_DATA");
			id = mRecData.getItemId();// 获取记录id
			// Draws the passed-in copy right away, before the server reply replaces it.
			dealItem();
		} catch (Exception e) {
		}

		try {
			message = (MessageCenterBean.Message) getIntent()
					.getSerializableExtra("BASE_INTENT_DATA");
			if (!isNull(message.getItemId()))
				id = message.getItemId();// 获取记录id

		} catch (Exception e) {
		}
		mIsList = getIntent().getBooleanExtra("t", true);// 判断是否来自列表点击进入

		if (TextUtils.isEmpty(id)) {
			id = getIntent().getStringExtra("BASE_INTENT_DATA");
		}
		// With no id, nothing is fetched, and only what dealItem already drew stays on screen.
		if (!TextUtils.isEmpty(id)) {
			getData(id);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String id = intent.getStringExtra("BASE_INTENT_DATA");
		if (!TextUtils.isEmpty(id)) {
			getData(id);
		}
	}

	/**
	 * Serves pre-inflated page views, one per group of up to 9 pictures, built in dealPictures.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyViewPagerAdapter(List<View> listView) {
			mListViews = listView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {// 从当前container中删除指定位置(position)的View;
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mListViews.get(position);
			// Adds the page view to the container; the same object is returned as the key that
			// isViewFromObject compares.
			container.addView(view, 0);
			return view;

		}

		@Override
		public int getCount() {// 获得size
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * On page selection, fills that page's GridView with its slice of the pictures, sizes the grid
	 * and highlights the matching dot. dealPictures also calls it directly for page 0, because the
	 * listener does not fire for the initial page.
	 */
	public class MyPagerChangeAdapter implements ViewPager.OnPageChangeListener {
		public List<View> mListViews;
		public ArrayList<Picture> pics;
		/**
		 * When true, the grid shows video thumbnails at double cell size and a tap plays the
		 * video.
		 */
		boolean isVideo = false;

		public MyPagerChangeAdapter(List<View> listView,
				ArrayList<Picture> pics) {
			mListViews = listView;
			this.pics = pics;

		}

		public void isVideo(boolean b) {
			isVideo = b;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int index) {
			// Any exception, such as a page without a grid, is swallowed and the page is left
			// unfilled.
			try {
				Log.e("index", index + "");
				View view = mListViews.get(index);
				GridView grid = (GridView) view.findViewById(R.id.grid);
				int currentItem = mView.vp_grid.getCurrentItem();
				int count = mView.vp_grid.getAdapter().getCount() - 1;
				Log.e("currentItem", currentItem + "");
				Log.e("count", count + "");
				Log.e("pics.size()", pics.size() + "");
				List<Picture> currentPic;
				// Every page but the last takes a full slice of 9. For example, with 20 pictures
				// there are 3 pages; page 0 takes subList(0, 9) and page 2 takes subList(18, 20).
				if (currentItem < count) {
					currentPic = pics.subList(index * 9, index * 9 + 9);
				} else {
					currentPic = pics.subList(index * 9, pics.size());
				}
				int size = currentPic.size();

				// Columns are 1 or 2 for one or two items, otherwise 3; rows are ceil(size / 3).
				// For example, 5 items give 3 columns and 2 rows, a grid of 3*ivWidth by
				// 2*ivWidth.
				int wCount = size > 2 ? 3 : size;
				int hCount = size % 3 == 0 ? size / 3 : size / 3 + 1;

				ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
				int wid = wCount * ivWidth;
				int hei = hCount * ivWidth;
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(wid, hei);
				} else {
					// A video cell is doubled in both directions; a newly created LayoutParams
					// keeps the single size.
					if (isVideo) {
						layoutParams.width = wid * 2;
						layoutParams.height = hei * 2;
					} else {
						layoutParams.width = wid;
						layoutParams.height = hei;
					}
				}
				grid.setNumColumns(wCount);
				grid.setLayoutParams(layoutParams);
				SingleImageUrlAdapter imageUrlAdapter = new SingleImageUrlAdapter(
						BabyRecordDetailActivity.this, currentPic,
						2);
				imageUrlAdapter.isVideo(isVideo);
				grid.setAdapter(imageUrlAdapter);
				// The dots are rebuilt in dealPictures with one per page, so index matches a dot.
				int childCount = mView.ll_dots.getChildCount();
				for (int i = 0; i < childCount; i++) {
					MyRadImageView dot = (MyRadImageView) mView.ll_dots
							.getChildAt(i);
					dot.setBackgroundResource(R.drawable.point_gray);
				}
				mView.ll_dots.getChildAt(index).setBackgroundResource(
						R.drawable.point_green);
				grid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// For a video, any tap plays the first entry of pics. For images,
						// ImagesActivity gets the whole list and an absolute position; tapping
						// item 4 on page 1 opens index 13.
						if (isVideo) {
							Intent intent = new Intent(mAct, PlayVideo.class);
							String imageUrl = ViewUtils.getImageUrl(pics.get(0)
									.getFileUrl(), pics.get(0).getFileType());
							intent.putExtra("videoUrl", imageUrl);
							jump(intent);
						} else {
							Intent intent = new Intent(mAct, ImagesActivity.class);
							intent.putExtra("img_type", 2);
							intent.putExtra("img_data", pics);
							intent.putExtra("img_position", index * 9 + position);
							jump(intent);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The share banner is shown only when shareFromUrl is non-empty. Its click listener is
	 * attached in both cases and opens the shared page in CounselingClassAct in look mode.
	 */
	private void dealShare(final BabyRecordsBean.BabyRecord value) {
		if (!TextUtils.isEmpty(value.shareFromUrl)) {
			mView.ll_share.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(value.shareFromDesc)) {
				mView.tv_title.setText(value.shareFromDesc);
			}
			ImageLoader.getInstance().displayImage(value.shareFromImgUrl,
					mView.iv_icon);
		} else {
			mView.ll_share.setVisibility(View.GONE);
		}
		mView.ll_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, CounselingClassAct.class);
				intent.putExtra(CounselingClassAct.actionTypeTag,
						CounselingClassAct.actionLook);
				intent.putExtra(CounselingClassAct.urlTag,
						value.shareFromUrl);
				intent.putExtra("BASE_INTENT_DATA", value);
				startActivity(intent);
			}

		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnGo:
			transRecord(mRecData);
			break;
		}
	}

	// 转发记录
	private void transRecord(final BabyRecordsBean.BabyRecord value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/class-space-item!share.action");

		params.put("itemId", value.getItemId());// 转发的记录
		params.put("childId", Config.userInfo.babyInfo.getId());// 转发给我

		HtReq htReq = new HtReq();
		htReq.params = params;
		HtReqUtils.req(mAct, htReq, ResultBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int reqId) {
				if ("100".equals(((ResultBean) resp.bean).code)) {
					toast("转发成功");
				} else {
					PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				}
			}

			@Override
			public void onFail(HtResp resp, int reqId) {
				PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				super.onFail(resp, reqId);
			}
		});

	}

	/**
	 * spaceType 2, or a Message with item type 2, selects the class-space view action; spaceType 1
	 * or 3, a Message of any other type, and a bare id select the growing-space view action.
	 */
	private void getData(final String id) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (mRecData != null) {
			if (mRecData.spaceType == 1) {
				params.put("url_action",
						"/space/children-growing-space-item!view.action");
			} else if (mRecData.spaceType == 2) {
				params.put("url_action", "/space/class-space-item!view.action");
			} else if (mRecData.spaceType == 3) {
				params.put("url_action",
						"/space/children-growing-space-item!view.action");
			}
		} else if (message != null) {
			if (message.getItemType() == 2)
				params.put("url_action",
						"/space/class-space-item!view.action");
			else
				params.put("url_action",
						"/space/children-growing-space-item!view.action");
		} else
			params.put("url_action",
					"/space/children-growing-space-item!view.action");
		params.put("itemId", id);
		params.put("fromGrowSpace", mIsList);
		request(false, params, BabyRecordsBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				BabyRecordsBean bean = (BabyRecordsBean) res;
				List<BabyRecordsBean.BabyRecord> data = bean.getData();
				// Only the first record returned is used; it replaces mRecData and the screen is
				// redrawn. An empty reply leaves the old data shown.
				if (data != null && data.size() > 0) {
					mRecData = data.get(0);
					dealItem();
				}

			}
		});
	}

	/**
	 * Renders the whole of mRecData. It is called for the intent record and after each fetch, and
	 * it re-registers the click listeners each time, so later calls replace the earlier ones.
	 */
	private void dealItem() {

		UserInfo cu = mRecData.getCreateUser();
		// With no avatar URL, the sex decides the fallback: 1 gives the dad picture, anything else
		// the mammy picture.
		if (!TextUtils.isEmpty(cu.getImgUrl())) {
			ViewUtils.setImage(mView.ivAvatar, cu.getImgUrl(), cu.getImgType());
		} else {
			if (cu.getSex() == 1) {
				mView.ivAvatar.setImageResource(R.drawable.icon_avatar_dad_pic);
			} else {
				mView.ivAvatar
						.setImageResource(R.drawable.icon_avatar_mammy_pic);
			}
		}
		ViewUtils.setText(mView.tvAuthor, cu.getDisplayName(), this);
		ViewUtils.setText(mView.tvContent, mRecData.getItemContent(), this);
		// Writes a relative time into tvTime; the next line sets the same view again from
		// getItemShowTime.
		dealShowTime(mView.tvTime, mRecData);
		ViewUtils.setText(mView.tvTime, mRecData.getItemShowTime(), false, this);
		if (mRecData.canDelete) {
			mView.bt_deletepinglun.setVisibility(View.VISIBLE);
		} else {
			mView.bt_deletepinglun.setVisibility(View.GONE);
		}
		mView.bt_deletepinglun.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteItem(mRecData);
			}
		});

		dealPraise(mRecData);
		dealComment(mRecData);
		dealPictures(mRecData);
		dealShare(mRecData);
		dealMoreButton(mRecData);
	}

	// 删除
	public void deleteItem(final BabyRecordsBean.BabyRecord value) {
		new AlertDialog.Builder(mAct).setTitle("提示")
				.setMessage("确定删除吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("url_action",
								"/space/children-growing-space-item!delete.action");
						params.put("itemIds", value.getItemId());
						request(true, params, ResultBean.class,
								new OnReqBackListener() {

									@Override
									public void onReqSuccess(int reqId,
											ResultBean res) {
										if (res != null) {
											// The server message is shown whether or not the
											// delete succeeded.
											if (!TextUtils.isEmpty(res.msg)) {
												toast(res.msg);
											}
											if (res.code.equals("100")) {
												new CacheBabyRecordsTable(mAct)
														.delData(value
																.getItemId());
												type = 1;
												finish();
											}
										}
									}
								});
					}
				}).show();
	}

	/**
	 * Works in whole minutes, with integer division truncating. Under 5 minutes it shows the fixed
	 * "just now" text, then minutes, then hours from 60 minutes and days from 24 hours. For
	 * example, 150 minutes gives 2 hours, and 3000 minutes gives 50 hours and then 2 days.
	 */
	private void dealShowTime(TextView tvTime, BabyRecordsBean.BabyRecord value) {
		long createTime = value.getItemCreateTime();
		long delay = (System.currentTimeMillis() - createTime) / 1000 / 60;
		String showTime = "刚刚";
		if (delay >= 5)
			showTime = delay + "分钟前";
		if (delay >= 60) {
			delay = delay / 60;
			showTime = delay + "小时前";
			if (delay >= 24) {
				delay = delay / 24;
				showTime = delay + "天前";
			}
		}
		ViewUtils.setText(tvTime, showTime, this);
	}

	/**
	 * btnTran toggles the action bar llAction. The praise and comment buttons carry llAction as
	 * their tag, hide it and then act. A stored isActionShow of false hides the bar; true is not
	 * applied here.
	 */
	private void dealMoreButton(final BabyRecordsBean.BabyRecord value) {

		mView.btnTran.setTag(mView.llAction);

		if (!value.isActionShow)
			mView.llAction.setVisibility(View.INVISIBLE);

		mView.btnPraise.setTag(mView.llAction);
		mView.btnPraise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = (View) v.getTag();
				view.setVisibility(View.INVISIBLE);
				dealActionPraise(value);
			}
		});

		mView.btnComment.setTag(mView.llAction);
		mView.btnComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = (View) v.getTag();
				view.setVisibility(View.INVISIBLE);
				replay(value, null);
			}
		});

		mView.btnTran.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dealActionLinearLayout(value, v);
			}
		});
	}

	/**
	 * Sets the praise button label to unpraise when any praiser's display name is the marker "我",
	 * which marks the current user. It then toggles the bar with an animation and stores the new
	 * visibility in isActionShow.
	 */
	private void dealActionLinearLayout(BabyRecordsBean.BabyRecord value,
			View v) {
		View v2 = (View) v.getTag();

		List<Comment> praises = value.getPraises();
		String ps = "";
		boolean is_Priase = false;
		if (praises != null) {

			for (Comment p : praises) {
				if (p.getUser() != null
						&& !TextUtils.isEmpty(p.getUser().getDisplayName())) {
					ps += "，" + p.getUser().getDisplayName();
					if (p.getUser().getDisplayName().equals("我") && !is_Priase) {
						is_Priase = true;
					}
				}
			}
		}
		TextView tv = (TextView) v2.findViewById(R.id.btnPraise);
		if (!TextUtils.isEmpty(ps)) {
			if (is_Priase) {
				tv.setText("取消赞");
			} else {
				tv.setText("赞");
			}
		} else {
			tv.setText("赞");
		}

		if (mView.llAction.getVisibility() == View.INVISIBLE) {
			mView.llAction.setVisibility(View.VISIBLE);
			// The scale runs horizontally only, pivoting at the right edge (pivotX 1.0 relative to
			// self), so the bar grows out leftward from the button.
			ScaleAnimation animation = new ScaleAnimation(0.0f, 1f, 1f, 1f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
					0.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			mView.llAction.startAnimation(animation);

		} else {
			mView.llAction.setVisibility(View.INVISIBLE);
			ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 1f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
					0.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			mView.llAction.startAnimation(animation);

		}
		value.isActionShow = mView.llAction.getVisibility() == View.VISIBLE;
	}

	/**
	 * Toggles the current user's praise. If a praise whose display name is "我" is found, its index
	 * is passed to deleteComment; otherwise a new praise is created.
	 */
	public void dealActionPraise(final BabyRecordsBean.BabyRecord value) {
		List<Comment> praises = value.getPraises();
		int praisesid = -1;
		String ps = "";
		boolean isPraised = false;
		if (praises != null) {
			for (int index = 0; index < praises.size(); index++) {
				Comment p = praises.get(index);
				ps += "，" + p.getUser().getDisplayName();
				if (p.getUser().getDisplayName().equals("我") && praisesid == -1) {
					praisesid = index;
					isPraised = true;
				}
			}
		}

		// ps is non-empty whenever the list has entries, so the only difference between the
		// branches is whether the current user's praise was found.
		if (!TextUtils.isEmpty(ps)) {
			if (isPraised == true) {
				if (praisesid != -1)
					deleteComment(praisesid, true);// 取消点赞
			} else {
				dealActionPraise(value, true, "", "");
			}
		} else {
			dealActionPraise(value, true, "", "");
		}
	}

	/**
	 * 删除评论
	 * 
	 * @param position
	 * @param isPraise
	 */
	public void deleteComment(final int position, final boolean isPraise) {
		if (isPraise) {
			delete(position, isPraise);
		} else {
			new AlertDialog.Builder(mAct).setTitle("提示")
					.setMessage("确定删除该条评论吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							delete(position, isPraise);
						}
					}).show();
		}
	}

	/**
	 * Sends the id of the praise or comment at position. On code "100" it updates the local lists,
	 * writes the record to the cache, redraws the affected section and sets type to 2.
	 */
	private void delete(final int position, final boolean isPraise) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action",
				"/space/children-growing-space-comment!delete.action");
		if (isPraise) {
			params.put("commentIds", mRecData.getPraises().get(position)
					.getId()); // 你自己的点赞id
		} else {
			params.put("commentIds", mRecData.getComments().get(position)
					.getId()); // 你自己的评论id
		}

		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		mHtReq.reqId = 10000;
		new HtReqPostThread(mAct, mHtReq, ResultBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int reqId) {
				// Closes the request progress dialog before reading the response.
				PromptUtils.disReqDlog();
				String code = ((ResultBean) resp.bean).getCode();
				if ("100".equals(code)) {
					if (isPraise) {
						Toast.makeText(mAct, "取消点赞成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(mAct, "删除评论成功", Toast.LENGTH_SHORT)
								.show();
					}

					// To remove a praise locally, the list is searched again for the first "我"
					// entry instead of using position; a comment is removed by its position.
					if (isPraise) {
						ArrayList<Comment> praises = mRecData.getPraises();
						int index = -1;
						for (int i = 0; i < praises.size(); i++) {
							Comment p = praises.get(i);
							if (p.getUser().getDisplayName().equals("我")) {
								index = i;
								break;
							}
						}
						if (index != -1)
							praises.remove(index);
						mRecData.setPraises(praises);
					} else {
						ArrayList<Comment> praises = mRecData.getComments();
						praises.remove(position);
						mRecData.setComments(praises);
					}
					new CacheBabyRecordsTable(mAct).updateRecord(mRecData);

					if (!isPraise) {
						dealComment(mRecData);
					} else {
						dealPraise(mRecData);
					}
					type = 2;

				}
			}

			@Override
			public void onFail(HtResp resp, int reqId) {
				super.onFail(resp, reqId);
			}
		}).start();
	}

	/**
	 * Creates a praise (isPraise true, with an empty target user and content) or a comment or
	 * reply. The created entries returned by the server are appended to the local list and that
	 * section is redrawn. Neither the cache nor type is touched here; if type is still 0, finish()
	 * writes the updated record with addData.
	 */
	public void dealActionPraise(final BabyRecordsBean.BabyRecord value,
			final boolean isPraise, String id, String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action",
				"/space/children-growing-space-comment!create.action");
		params.put("itemId", value.getItemId());
		params.put("model.praise", isPraise);
		params.put("toUserId", id);
		params.put("model.content", content);

		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		new HtReqPostThread(mAct, mHtReq, CommentBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int reqId) {
				CommentBean res = (CommentBean) resp.bean;
				if ("100".equals(res.getCode())) {
					String msg = "点赞成功";
					if (!isPraise) {
						msg = "评论成功";
						mRecData.getComments().addAll(res.getData());
						dealComment(mRecData);
					} else {
						mRecData.getPraises().addAll(res.getData());
						dealPraise(mRecData);
					}
					toast(msg);
				} else {
					toast(res.msg);
				}
			}

			@Override
			public void onFail(HtResp resp, int reqId) {
				PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				super.onFail(resp, reqId);
			}
		}).start();
	}

	/**
	 * Uses the pictures, falling back to the videos when there are none, and hides the pager if
	 * both are empty. It builds ceil(n / 9) pages, with one dot for each, and shows the dots only
	 * above 9 items.
	 */
	private void dealPictures(final BabyRecordsBean.BabyRecord value) {
		boolean isVideo = false;
		ArrayList<Picture> pics = value.getPics();

		if (pics == null || pics.size() == 0) {
			pics = value.videos;
			isVideo = true;
		}
		if (pics == null || pics.size() == 0) {
			mView.vp_grid.setVisibility(View.GONE);
			return;
		}

		int picSize = pics.size();// 上传图片的张数
		mView.ll_dots.setVisibility(View.GONE);
		if (picSize > 9) {
			mView.ll_dots.removeAllViews();
			mView.ll_dots.setVisibility(View.VISIBLE);
		}
		mView.vp_grid.removeAllViews();

		if (pics == null || picSize == 0) {// 动态图片隐藏
			mView.vp_grid.setVisibility(View.GONE);
			return;
		}

		// 说明图片,视频隐藏
		if (!isVideo) {
			mView.tv_pic_detail.setVisibility(View.VISIBLE);

			if (act_type == 1) {
				mView.tv_pic_detail.setText("上传" + picSize + "张图片到成长记录");
			} else
				mView.tv_pic_detail.setText("上传" + picSize + "张图片到亲友宝贝");
		}

		// 显示该动态下面的九宫格图片
		mView.vp_grid.setVisibility(View.VISIBLE);
		mView.vp_grid.removeAllViews();
		ViewGroup.LayoutParams layoutParams = mView.vp_grid.getLayoutParams();

		// Above 9 items the pager is a fixed 3-by-3 cell square. Otherwise it follows the per-page
		// rule; for example, 4 pictures give 3 columns and 2 rows.
		if (pics.size() > 9) {
			layoutParams.height = ivWidth * 3;
			layoutParams.width = ivWidth * 3;
		} else {
			int wCount = picSize > 2 ? 3 : picSize;
			int hCount = picSize % 3 == 0 ? picSize / 3 : picSize / 3 + 1;

			int wid = wCount * ivWidth;
			int hei = hCount * ivWidth;
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(wid, hei);
			} else {
				if (isVideo) {
					layoutParams.width = wid * 2;
					layoutParams.height = hei * 2;
				} else {
					layoutParams.width = wid;
					layoutParams.height = hei;
				}
			}
		}

		mView.vp_grid.setLayoutParams(layoutParams);
		// For example, 12 pictures give 2 pages and 18 give 2 pages.
		int count = picSize % 9 == 0 ? picSize / 9 : picSize / 9 + 1;
		List<View> listView = new ArrayList<View>();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		mView.ll_dots.removeAllViews();
		for (int i = 0; i < count; i++) {

			View view = layoutInflater.inflate(R.layout.viewpager_grid, null);
			listView.add(view);

			// Each dot is 15 by 15 px with horizontal padding and starts grey.
			MyRadImageView dot = new MyRadImageView(this);
			ViewGroup.LayoutParams layoutParams2 = dot.getLayoutParams();
			if (layoutParams2 == null)
				layoutParams2 = new ViewGroup.LayoutParams(15, 15);
			dot.setBackgroundResource(R.drawable.point_gray);
			layoutParams2.width = 15;
			layoutParams2.height = 15;
			dot.setPadding(10, 0, 10, 0);
			dot.setLayoutParams(layoutParams2);
			mView.ll_dots.addView(dot);
		}
		MyViewPagerAdapter adapter = new MyViewPagerAdapter(listView);
		mView.vp_grid.setAdapter(adapter);
		MyPagerChangeAdapter changeAdapter = new MyPagerChangeAdapter(listView,
				pics);
		changeAdapter.isVideo(isVideo);
		mView.vp_grid.setOnPageChangeListener(changeAdapter);
		// Fills the first page by hand, since the page-change listener only fires when the page
		// changes.
		changeAdapter.onPageSelected(0);
		return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (update_pic) {
			mRecData.setPics(updatePic);
			dealPictures(mRecData);
			update_pic = false;
		}
	}

	/**
	 * Tapping a comment by another user opens a reply to that user. A comment by "我", or one
	 * without a user, asks to delete it at position. A user with an empty display name does
	 * nothing.
	 */
	private void replyComment(BabyRecordsBean.BabyRecord value, UserInfo userInfo, int position) {
		if (userInfo != null) {
			if (!TextUtils.isEmpty(userInfo.getDisplayName()))
				if (!userInfo.getDisplayName().equals("我"))
					replay(value, userInfo);
				else
					deleteComment(position, false);
		} else
			deleteComment(position, false);
	}

	/**
	 * Opens the bottom editor with a comment or reply hint. On send, the text is converted for the
	 * server with its emoji, rejected if empty, and otherwise posted as a comment addressed to
	 * user's id, or to no one.
	 */
	private void replay(final BabyRecordsBean.BabyRecord value, final UserInfo user) {
		bottomEditManager.show(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = EmojiParseUtils.sendToServer(
						bottomEditManager.etCon.getText().toString(), mAct);
				if (isNull(content)) {
					toast("评论内容不能空");
				} else {
					bottomEditManager.hide();
					dealActionPraise(value, false, user == null ? "" : user
							.getUserId(), content);
				}
			}

		}, user == null ? "评论" : "回复" + user.getDisplayName());
	}

	/**
	 * Tells finish() what happened: 0 means unchanged or updated, 1 means the record was deleted,
	 * 2 means a comment or praise was deleted.
	 */
	int type = 0;

	@Override
	public void finish() {

		if (mRecData != null) {
			if (type == 0) {// 默认
				setResult(200, new Intent().putExtra(RES_2_REC_LIST, mRecData));
				new CacheBabyRecordsTable(mAct).addData(mRecData);
			} else if (type == 1) {// 记录已删除
				setResult(201, new Intent().putExtra(RES_2_REC_LIST, mRecData));
			} else if (type == 2) {// 评论或点赞已删除
				setResult(200, new Intent().putExtra(RES_2_REC_LIST, mRecData));
			}
		}
		super.finish();
	}

	/**
	 * Rebuilds the whole comment list. Each row reads "name 回复 target:content" with its emoji
	 * parsed, and its click passes the row index, which delete uses to index getComments.
	 */
	private void dealComment(final BabyRecordsBean.BabyRecord value) {
		List<Comment> comments = value.getComments();
		if (comments == null || comments.size() == 0) {
			// An empty list hides only llComment; llPC keeps its current visibility.
			mView.llComment.setVisibility(View.GONE);
			return;
		}
		mView.llPC.setVisibility(View.VISIBLE);
		mView.llComment.setVisibility(View.VISIBLE);
		mView.llList.removeAllViews();
		value.getCreateUser();
		for (int i = 0; i < comments.size(); i++) {
			final Comment comment = comments.get(i);
			View comView = View.inflate(mAct, R.layout.item_record_reply_list,
					null);
			EmojiTextView tvName = (EmojiTextView) comView
					.findViewById(R.id.tvName);
			tvName.isShowColor = true;
			String display = comment.getUser().getDisplayName();
			UserInfo toUser = comment.getToUser();
			if (toUser != null) {
				String toUname = toUser.getDisplayName();
				display += " 回复 " + toUname;
			}
			tvName.setText(EmojiParseUtils.parseServer(display + ":"
					+ comment.getContent()));
			final int position = i;
			comView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					replyComment(value, comment.getUser(), position);
				}
			});
			mView.llList.addView(comView);
		}
	}

	/**
	 * Joins all praiser names with a full-width comma and colours them through Html. With more
	 * than one praiser, a "all like it" suffix is added; two praisers A and B give "A，B" plus the
	 * suffix.
	 */
	private void dealPraise(BabyRecordsBean.BabyRecord value) {
		List<Comment> praises = value.getPraises();
		if (praises == null || praises.size() == 0) {
			mView.llPraise.setVisibility(View.GONE);
			return;
		}

		int count = 0;
		String ps = "";
		for (Comment p : praises) {
			ps += "，" + p.getUser().getDisplayName();
			count++;
		}

		// Drops the leading separator that the loop adds before the first name.
		if (ps.length() > 1)
			ps = ps.substring(1);
		if (TextUtils.isEmpty(ps)) {
			mView.llPraise.setVisibility(View.GONE);
		} else {
			mView.llPC.setVisibility(View.VISIBLE);
			mView.llPraise.setVisibility(View.VISIBLE);
			ps = "<font color=\"#4C6886\">" + ps + "</font>";
			if (count > 1)
				ps = ps + "  等都喜欢";
			ViewUtils.setText(mView.tvPraises, Html.fromHtml(ps));
		}
	}
}
