/*
 * Drives the class-space feed list: row 0 is a header for the current user's class, and every
 * later row shows one record from datas (index = list position minus one) with its text, praises,
 * comments, a paged picture or video grid, an optional shared-link panel and an action bar.
 * Comment row views are inflated ahead of time per record in initValue, which runs in the
 * constructor and again on every notifyDataSetChanged, so getView only attaches cached views. Taps
 * on rows, comments and buttons open other activities or call back into the hosting
 * ClassZoneActivity. The praise and delete actions post HTTP requests, change the record in place,
 * update the local cache table and refresh the list.
 */
package com.lornedor.aibaby.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheClassZoneTable;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.CommentBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;
import com.lornedor.aibaby.ui.act.counselingclass.CounselingClassAct;
import com.lornedor.aibaby.ui.act.counselingclass.SystemSelfShareAct;
import com.lornedor.aibaby.ui.act.mine.ClassRecTranSelPicActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecordDetailActivity;
import com.lornedor.aibaby.ui.act.mine.ClassZoneActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.utils.MyViewUtils;
import com.lornedor.aibaby.view.EmojiParseUtils;
import com.lornedor.aibaby.view.EmojiTextView;

import fwork.base.MyBaseAdapter;
import fwork.image.rad.MyRadImageView;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.DateUtils;
import fwork.utils.DensityUtil;
import fwork.utils.PromptUtils;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: com.lornedor.aibaby.ui.adapter.ClazzZoneAdapter.java
 * @Description: 班级空间适配器
 */
public class ClazzZoneAdapter extends MyBaseAdapter<BabyRecord> {

	/**
	 * Inflated comment rows per record, keyed by the record's index in datas (list position minus
	 * one); rebuilt whenever the data set is notified.
	 */
	private SparseArray<List<View>> mCommentViews;
	/**
	 * Per-record image adapters, keyed by record index like mCommentViews.
	 */
	private SparseArray<BaseAdapter> mPictureAdapters;
	/**
	 * Per-record tap handlers for those adapters, same keys as mPictureAdapters.
	 */
	private SparseArray<OnItemClickListener> mPictureItemer;
	/**
	 * Shared tap handler for the header's new-message button; attached to the header once, when it
	 * is inflated.
	 */
	private OnClickListener onHeadNewClick;
	/**
	 * Side of one grid cell in pixels, 70dp converted for this screen density; every grid size
	 * below is a whole multiple of it.
	 */
	int ivWidth = 0;

	public ClazzZoneAdapter(Activity mContext, List<BabyRecord> datas) {
		super(mContext, datas);
		// Must be set before anything measures a grid, because the cell size feeds every width and
		// height calculation.
		ivWidth = DensityUtil.dip2px(mContext, 70.0f);
		// Builds the caches from the initial list right away, so the first getView finds comment
		// views for every record.
		initValue();
	}

	/**
	 * Rebuilds all per-record caches before the framework rebinds rows. This keeps cached comment
	 * views in line with added or removed comments and records, so any change to datas must be
	 * followed by this call.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Must run before super, because super triggers the getView calls that read the fresh
		// caches.
		initValue();
		super.notifyDataSetChanged();
	}

	/**
	 * Replaces the three SparseArrays with new instances instead of reusing them, then fills each
	 * one for the current datas.
	 */
	private void initValue() {
		mCommentViews = new SparseArray<List<View>>();
		mPictureAdapters = new SparseArray<BaseAdapter>();
		mPictureItemer = new SparseArray<OnItemClickListener>();
		// Order among these three does not matter; each reads only datas and mContext.
		initHeadClick();
		initItemCommentsViews();
		initItemPictureViews();
	}

	private void initItemPictureViews() {
		mPictureAdapters.clear();
		mPictureItemer.clear();

		// The datas null check in the loop condition turns a missing list into an empty pass
		// instead of an exception.
		for (int i = 0; datas != null && i < datas.size(); i++) {
			final BabyRecord value = datas.get(i);

			ArrayList<Picture> pics = value.getPics();
			boolean isVideo = false;
			// A record with no pictures is treated as a video record, and the same fallback
			// decides the video flag in dealPictures.
			if (pics == null || pics.size() == 0) {
				pics = value.videos;
				isVideo = true;
			}
			SingleImageUrlAdapter imageUrlAdapter = new SingleImageUrlAdapter(mContext, pics, 2);
			mPictureAdapters.append(i, imageUrlAdapter);

			final boolean isVideo2 = isVideo;
			final ArrayList<Picture> pics2 = pics;
			OnItemClickListener itemer = new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Videos open using only the first entry's URL, so the tapped position is
					// ignored for them.
					if (isVideo2) {
						Intent intent = new Intent(mContext, ImagesActivity.class);
						String imageUrl = ViewUtils.getImageUrl(pics2.get(0).getFileUrl(),
								pics2.get(0).getFileType());
						// 传递视频url
						intent.putExtra("videoUrl", imageUrl);
						mContext.startActivity(intent);
					} else {
						// Images open the viewer on the whole list, starting at the tapped
						// position.
						Intent intent = new Intent(mContext, ImagesActivity.class);
						intent.putExtra("img_type", 2);
						intent.putExtra("img_data", pics2);
						intent.putExtra("img_position", position);
						mContext.startActivity(intent);
					}
				}
			};
			mPictureItemer.append(i, itemer);
		}
	}

	/**
	 * For each record, inflates one reply row per comment and stores that list under the record's
	 * index, so dealComment can attach rows without inflating during scrolling.
	 */
	private void initItemCommentsViews() {
		mCommentViews.clear();

		for (int i = 0; datas != null && i < datas.size(); i++) {
			final BabyRecordsBean.BabyRecord value = datas.get(i);
			List<Comment> comments = value.getComments();
			value.getCreateUser().getId();
			List<View> views = new ArrayList<View>();
			// A null comment list gives an empty view list for that record, not a missing key.
			for (int j = 0; comments != null && j < comments.size(); j++) {
				final BabyRecordsBean.Comment comment = comments.get(j);
				// Each comment gets its own inflated view with no parent; dealComment later
				// attaches it to whichever row shows the record.
				View comView = View.inflate(mContext, R.layout.item_record_reply_list, null);
				EmojiTextView tvName = (EmojiTextView) comView.findViewById(R.id.tvName);
				// Turns on the coloured rendering of the name part in EmojiTextView.
				tvName.isShowColor = true;
				// Text is built as "author 回复 target:content" when the comment targets a user,
				// else "author:content"; for example author A replying to B with "hi" gives "A 回复
				// B:hi".
				String display = comment.getUser().getDisplayName();
				final UserInfo toUser = comment.getToUser();
				if (toUser != null) {
					String toUname = toUser.getDisplayName();
					display += " 回复 " + toUname;
				}

				display += ":" + comment.getContent();
				// If emoji parsing throws, the error is printed and the row is kept with no text,
				// so one bad comment cannot stop the whole list from building.
				try {
					tvName.setText(EmojiParseUtils.parseServer(display));
				} catch (Exception e) {
					System.out.println("显示回复出错了===" + display + ";" + e.toString());
				}

				final int itemPosition = i;
				final int commentPosition = j;
				// The record and comment indices are captured per view. Taps are passed to the
				// host activity, which must be a ClassZoneActivity or the cast fails at tap time.
				comView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((ClassZoneActivity) mContext).onClick(itemPosition, commentPosition, value,
								comment.getUser());
					}
				});
				views.add(comView);
			}
			// put under index i lines up with the position - 1 key that dealComment reads.
			mCommentViews.put(i, views);
		}
	}

	/**
	 * Opens the message center for type 3 messages and asks for a result under request code 2003,
	 * so the host activity can react when the user returns.
	 */
	private void initHeadClick() {
		onHeadNewClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses mContext as an Activity because startActivityForResult needs one.
				Intent intent = new Intent().setClass(mContext, MessageCenterActivity.class);
				intent.putExtra("msg_type", 3);
				intent.putExtra("BASE_INTENT_DATA", true);
				((Activity) mContext).startActivityForResult(intent, 2003);
			}
		};
	}

	/**
	 * Standard holder-based recycling: a new view is inflated only when convertView is null.
	 * Because getItemViewType separates header and record rows, a recycled view always has the
	 * layout that matches its holder.
	 */
	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		ItemView item = null;
		// Inflation and findViewById happen once per new view; after that, binding reads the
		// cached ItemView from the tag.
		if (view == null) {
			item = new ItemView();
			// Row 0 gets the class header layout and every other row gets a record layout.
			switch (getItemViewType(position)) {
			case 0:
				view = inflate(R.layout.layout_head_class);
				fillHeadView(view, item);
				break;
			default:
				view = inflate(R.layout.item_baby_record);
				fillItemView(view, item);
				break;
			}
			view.setTag(item);
		} else {
			item = (ItemView) view.getTag();
		}

		// Binding runs on every call, for new and recycled views alike, so each row shows the data
		// of its current position.
		switch (getItemViewType(position)) {
		case 0:
			initHeadView(item);
			break;
		default:
			// Converts the list position to a datas index because the header takes position 0;
			// position 1 is datas[0].
			final int position0 = position - 1;
			final BabyRecord value = datas.get(position0);
			// Sets the default avatar for the author's sex first, so the slot is not blank while
			// the real image loads.
			MyViewUtils.setUserAvatar(item.ivAvatar, value.getCreateUser().getSex());
			initItemData(position0, view, item, value);
			break;
		}
		return view;
	}

	/**
	 * Binds one record row. position here is the datas index, which keys the comment cache and is
	 * the record position passed to the picture viewer.
	 */
	private void initItemData(final int position, View view, final ItemView item, final BabyRecord value) {
		UserInfo cu = value.getCreateUser();
		ViewUtils.setImage(item.ivAvatar, ViewUtils.getImageUrl(cu.getImgUrl(), cu.getImgType()),
				4, null);
		ViewUtils.setText(item.tvAuthor, cu.getDisplayName(), mContext);
		// Record content goes through emoji parsing like comment text.
		item.tvContent.setText(EmojiParseUtils.parseServer(value.getItemContent()));

		// Hides the praise/comment container first; dealPraise or dealComment shows it again only
		// when the record has praises or comments, so a recycled row does not keep the previous
		// record's section.
		item.llPC.setVisibility(View.GONE);
		dealShowTime(item, value);

		// Visibility is reset in both branches so recycled rows never keep another record's delete
		// button.
		if (value.canDelete) {
			item.bt_deletepinglun.setVisibility(View.VISIBLE);
		} else {
			item.bt_deletepinglun.setVisibility(View.GONE);
		}

		// Deleting is handled by the host activity; the adapter does not change datas itself.
		item.bt_deletepinglun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ClassZoneActivity classZoneActivity = (ClassZoneActivity) mContext;
				classZoneActivity.deleteItem(value);
			}
		});

		ViewUtils.setText(item.tvTime, value.getItemShowTime(), false, mContext);
		dealPraise(item, value);
		dealComment(item, value, position);
		dealPictures(item, value, position);
		dealShare(item, value, position);
		dealMoreButton(view, item, value, position, position);
		dealMoreTranBtn(item, value);
	}

	/**
	 * Shows the shared-link panel only when the record has a share URL.
	 */
	private void dealShare(final ItemView item, final BabyRecord value, int position2) {
		// An empty or null shareFromUrl means the record is not a share.
		if (!TextUtils.isEmpty(value.shareFromUrl)) {
			item.ll_share.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(value.shareFromDesc)) {
				item.tv_title.setText(value.shareFromDesc);
			}
			// The icon loads through the shared ImageLoader instance.
			ImageLoader.getInstance().displayImage(value.shareFromImgUrl, item.iv_icon);
		} else {
			item.ll_share.setVisibility(View.GONE);
		}

		// The listener is set even when the panel is hidden; a hidden panel cannot be tapped.
		item.ll_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CounselingClassAct.class);
				intent.putExtra(CounselingClassAct.actionTypeTag, CounselingClassAct.actionLook);
				intent.putExtra(CounselingClassAct.urlTag, value.shareFromUrl);
				intent.putExtra("BASE_INTENT_DATA", value);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Forward button logic. It does nothing when the author label reads "我". A record with no
	 * share image URL needs pictures or videos to go further. Records with no share URL open
	 * picture selection for result 2001, and shared links open the share screen.
	 */
	private void dealMoreTranBtn(final ItemView item, final BabyRecord value) {
		item.btnGo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Picture> pics = value.getPics();
				if (pics == null || pics.size() == 0) {
					pics = value.videos;
				}

				// Compares the displayed author text, set by ViewUtils.setText in initItemData,
				// against the literal "我".
				if (!item.tvAuthor.getText().toString().equals("我")) {
					// Both branches inside return when there are no pictures or videos, so such a
					// record can only be forwarded if it has a share image URL.
					if (value.shareFromImgUrl == null) {
						if (!TextUtils.isEmpty(value.shareFromUrl)) {
							item.btnGo.setClickable(true);
							if (pics == null || pics.size() == 0) {
								return;
							}
						} else if (pics == null || pics.size() == 0) {
							return;
						}
					}

					// A plain record is forwarded by picking its pictures; the record is passed
					// under key "v" and the result comes back with request code 2001.
					if (TextUtils.isEmpty(value.shareFromUrl)) {
						Intent intent = new Intent(mContext, ClassRecTranSelPicActivity.class);
						intent.putExtra("v", value);
						((Activity) mContext).startActivityForResult(intent, 2001);
					} else {
						// Shared-link records are reshared with their URL, image and description;
						// the description is used as both title and description.
						Intent intent = new Intent(mContext, SystemSelfShareAct.class);
						intent.putExtra("weburlTag", value.shareFromUrl);
						intent.putExtra("imageUrlTag", value.shareFromImgUrl);
						// The source label depends only on whether shareFromType is 31.
						intent.putExtra("srcTypeTag",
								value.shareFromType == 31 ? "资讯" : "空中课堂");
						intent.putExtra("descTag", value.shareFromDesc);
						intent.putExtra("titleTag", value.shareFromDesc);
						((Activity) mContext).startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Wires the row tap and the three action-bar buttons. The bar's open state lives in
	 * BabyRecord.isActionShow so that it survives list refreshes. position2 and position3 are not
	 * read here.
	 */
	private void dealMoreButton(View view, final ItemView item, final BabyRecord value,
			final int position2, final int position3) {
		// The bar view is carried in the tags of btnTran, btnPraise and btnComment so their
		// handlers can reach it without a holder reference.
		item.btnTran.setTag(item.llAction);
		// The bar is only forced hidden here, never shown; it becomes visible through
		// dealActionLinearLayout.
		if (!value.isActionShow) {
			item.llAction.setVisibility(View.INVISIBLE);
		}

		// A row tap first closes every open action bar. Only when none was open does it open the
		// record detail screen, for result 2002, so a tap while a bar is open just closes it.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// flag records whether any record, in any row, had its bar open.
				boolean flag = false;
				for (BabyRecord rec : datas) {
					if (rec.isActionShow) {
						flag = true;
						rec.isActionShow = false;
					}
				}
				if (!flag) {
					Intent intent = new Intent(mContext, ClassRecordDetailActivity.class);
					intent.putExtra("BASE_INTENT_DATA", value);
					((Activity) mContext).startActivityForResult(intent, 2002);
				} else {
					// Rebinding applies the cleared isActionShow flags, hiding bars in every
					// visible row.
					notifyDataSetChanged();
				}
			}
		});

		// Tapping praise hides the bar and then toggles this user's praise on the server through
		// dealActionPraise.
		item.btnPraise.setTag(item.llAction);
		item.btnPraise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getTag()).setVisibility(View.INVISIBLE);

				// Chooses between adding a new praise and removing the user's own existing one.
				dealActionPraise(value);
			}
		});

		// Comment entry is handled by the host activity, which gets the button and the record.
		item.btnComment.setTag(item.llAction);
		item.btnComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getTag()).setVisibility(View.INVISIBLE);
				((ClassZoneActivity) mContext).onClick(v, value);
			}
		});

		// btnTran toggles this row's bar with an animation and closes any other open bar.
		item.btnTran.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 处理点赞、评论、操作栏的展开收缩效果
				dealActionLinearLayout(value, v);
			}
		});

	}

	/**
	 * Fills the paged grid with up to nine thumbnails per page, with one dot per page when there
	 * are more than nine items. It sizes the pager from the item count and hands each page's grid
	 * to MyPagerChangeAdapter.
	 */
	private void dealPictures(final ItemView item, final BabyRecord value, int position2) {

		ArrayList<Picture> pics = value.getPics();
		boolean isVideo = false;
		// Same rule as initItemPictureViews: no pictures means the videos list is shown and
		// flagged as video.
		if (pics == null || pics.size() == 0) {
			pics = value.videos;
			isVideo = true;
		}

		// Caption and dots start hidden, so a recycled row keeps neither when this record has no
		// media.
		item.tv_pic_detail.setVisibility(View.GONE);
		item.ll_dots.setVisibility(View.GONE);
		// A null list hides the pager; an empty list reaches the size check below and is hidden
		// there.
		if (pics != null) {
			item.vp_grid.setVisibility(View.VISIBLE);
			int picSize = pics.size();
			// Dots show only when there will be more than one page.
			if (picSize > 9) {
				item.ll_dots.removeAllViews();
				item.ll_dots.setVisibility(View.VISIBLE);
			}
			item.vp_grid.removeAllViews();
			item.tv_pic_detail.setVisibility(View.GONE);
			// An empty list hides the pager and skips building pages.
			if (pics == null || picSize == 0) {
				item.vp_grid.setVisibility(View.GONE);
			} else {
				// The caption shows the item count and names the space from spaceType: 1 growth
				// space, 2 class space, any other value hides it.
				if (!isVideo) {
					item.tv_pic_detail.setVisibility(View.VISIBLE);
					if (value.spaceType == 1) {
						item.tv_pic_detail.setText("上传" + picSize + "张图片到成长空间");
					} else if (value.spaceType == 2) {
						item.tv_pic_detail.setText("上传" + picSize + "张图片到班级空间");
					} else {
						item.tv_pic_detail.setVisibility(View.GONE);
					}

				} else {
					item.tv_pic_detail.setVisibility(View.VISIBLE);
					if (value.spaceType == 1) {
						item.tv_pic_detail.setText("上传" + picSize + "张视频到成长空间");
					} else if (value.spaceType == 2) {
						item.tv_pic_detail.setText("上传" + picSize + "张视频到班级空间");
					} else {
						item.tv_pic_detail.setVisibility(View.GONE);
					}
				}

				// Earlier removeAllViews calls clear pages left from a previous record when the
				// row was recycled.
				item.vp_grid.setVisibility(View.VISIBLE);
				item.vp_grid.removeAllViews();
				// Pager size follows the first page's layout: three columns by as many rows as
				// needed, all multiples of ivWidth.
				ViewGroup.LayoutParams layoutParams = item.vp_grid.getLayoutParams();
				// With more than nine items the pager is always a full 3x3 block, since every page
				// but the last holds nine.
				if (pics.size() > 9) {
					layoutParams.height = ivWidth * 3;
					layoutParams.width = ivWidth * 3;
				} else {
					// Columns = min(count, 3) and rows = ceil(count / 3); 5 pictures give 3
					// columns and 2 rows, i.e. 210dp by 140dp.
					int wCount = picSize > 2 ? 3 : picSize;
					// ceil(count / 3) in integer maths: 6 gives 2, 7 gives 3.
					int hCount = (picSize % 3 == 0) ? picSize / 3 : picSize / 3 + 1;
					int wid = wCount * ivWidth;
					int hei = hCount * ivWidth;
					// Video records get double-size cells, so one video takes 140dp by 140dp.
					if (layoutParams == null) {
						layoutParams = new ViewGroup.LayoutParams(wid, hei);
					} else if (isVideo) {
						layoutParams.width = wid * 2;
						layoutParams.height = hei * 2;
					} else {
						layoutParams.width = wid;
						layoutParams.height = hei;
					}
				}

				item.vp_grid.setLayoutParams(layoutParams);

				// Page count = ceil(count / 9); 20 pictures give 3 pages holding 9, 9 and 2.
				int count = (picSize % 9 == 0) ? picSize / 9 : picSize / 9 + 1;

				List<View> listView = new ArrayList<View>();
				LayoutInflater layoutInflater = LayoutInflater.from(mContext);
				// Cleared again so dots are added only for this record's pages.
				item.ll_dots.removeAllViews();
				// Each page is an empty grid layout; onPageSelected fills it when the page is
				// shown.
				for (int i = 0; i < count; i++) {
					View view = layoutInflater.inflate(R.layout.viewpager_grid, null);
					listView.add(view);
					// 添加dot
					MyRadImageView dot = new MyRadImageView(mContext);
					ViewGroup.LayoutParams layoutParams2 = dot.getLayoutParams();
					if (layoutParams2 == null) {
						// Dots are 15px squares; new views have no layout params, so params are
						// created here.
						layoutParams2 = new ViewGroup.LayoutParams(15, 15);
					}
					dot.setBackgroundResource(R.drawable.point_gray);
					layoutParams2.width = 15;
					layoutParams2.height = 15;
					dot.setPadding(10, 0, 10, 0);// 设置隔开距离
					dot.setLayoutParams(layoutParams2);
					item.ll_dots.addView(dot);
				}
				// Pages are handed over as a fixed list of inflated views.
				MyViewPagerAdapter adapter = new MyViewPagerAdapter(listView);
				item.vp_grid.setAdapter(adapter);
				// The listener gets the holder so it can resize grids and recolour dots in this
				// row.
				MyPagerChangeAdapter changeAdapter = new MyPagerChangeAdapter(listView, item, pics);
				changeAdapter.isVideo(isVideo);
				item.vp_grid.setOnPageChangeListener(changeAdapter);
				// Called by hand to fill the first page and highlight its dot, because setting the
				// adapter does not fire a selection for page 0.
				changeAdapter.onPageSelected(0);

				// Set after the first page is built; the click handler reads these fields only
				// when tapped, so the values are in place by then.
				changeAdapter.setData(value);
				changeAdapter.setPosition(position2);
			}

		} else {
			item.vp_grid.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cached reply rows for this record; position is the datas index that keys
	 * mCommentViews.
	 */
	private void dealComment(final ItemView item, final BabyRecord value, int position) {
		List<Comment> comments = value.getComments();
		// No comments hides the list but leaves llPC as dealPraise set it.
		if (comments == null || comments.size() == 0) {
			item.llComment.setVisibility(View.GONE);
		} else {
			// Shows the shared praise/comment container that initItemData hid.
			item.llPC.setVisibility(View.VISIBLE);
			item.llComment.setVisibility(View.VISIBLE);
			item.llList.removeAllViews();
			// These cached views come from the last initValue, so comments added since then appear
			// only after notifyDataSetChanged.
			List<View> views = mCommentViews.get(position);
			// A View can have only one parent, and these comment views are cached per record and
			// reused on every bind. A cached view still attached to another row is detached from
			// it before being added to this row.
			for (int i = 0; views != null && i < views.size(); i++) {
				// Exceptions from removing or re-adding a child are swallowed, so one failure
				// skips that view and the loop continues.
				try {
					item.llList.removeViewAt(i);
				} catch (Exception e) {
				}
				try {
					View child = views.get(i);
					if (child.getParent() != null) {
						((ViewGroup) child.getParent()).removeView(child);
					}
					item.llList.addView(child, i);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds the praise line as a coloured list of names separated by full-width commas, adding "
	 * 等都喜欢" when there are two or more.
	 */
	private void dealPraise(final ItemView item, final BabyRecord value) {
		List<Comment> praises = value.getPraises();
		String ps = "";
		// No praise list, or an empty one, hides the praise line.
		if (praises == null || praises.size() == 0) {
			item.llPraise.setVisibility(View.GONE);
		} else {
			// count is the number of praises, used only for the suffix.
			int count = 0;
			for (Comment p : praises) {
				ps += "，" + p.getUser().getDisplayName();
				count++;
			}

			// Drops the leading separator; praises A and B give "，A，B", which becomes "A，B".
			if (ps.length() > 1)
				ps = ps.substring(1);

			// An empty result hides the line and leaves llPC untouched.
			if (TextUtils.isEmpty(ps)) {
				item.llPraise.setVisibility(View.GONE);
				return;
			}
			item.llPC.setVisibility(View.VISIBLE);
			item.llPraise.setVisibility(View.VISIBLE);

			// The names are wrapped in a font tag and rendered through Html.fromHtml to colour
			// them.
			ps = "<font color=\"#4C6886\">" + ps + "</font>";
			// A single praise shows just the name with no suffix.
			if (count > 1)
				ps += "  等都喜欢";

			ViewUtils.setText(item.tvPraises, Html.fromHtml(ps));
		}
	}

	/**
	 * Formats the record's creation timestamp through DateUtils.getShowTime into tvTime.
	 */
	private void dealShowTime(final ItemView item, final BabyRecord value) {
		long createTime = value.getItemCreateTime();
		String showTime = DateUtils.getShowTime(createTime);
		ViewUtils.setText(item.tvTime, showTime, mContext);
	}

	/**
	 * Fills the header from the global Config.userInfo; with no babyInfo, nothing in the header is
	 * bound.
	 */
	private void initHeadView(ItemView item) {
		// School and class names come from the baby info.
		if (Config.userInfo.babyInfo != null) {
			ViewUtils.setText(item.tvSchool, Config.userInfo.babyInfo.getOrgName(), mContext);
			ViewUtils.setText(item.tvGrade, Config.userInfo.babyInfo.getClassName(), mContext);

			// The new-message button shows "收到N条消息" with N = spaceCommentCount only when it is
			// positive, otherwise it is hidden.
			int classSpaceComment = Config.userInfo.spaceCommentCount;
			if (classSpaceComment > 0) {
				String con = "收到" + classSpaceComment + "条消息";
				ViewUtils.setText(item.btnNew, con, mContext);
				item.btnNew.setVisibility(View.VISIBLE);
			} else {
				item.btnNew.setVisibility(View.GONE);
			}

			// The header avatar opens the baby records screen.
			item.ib_classspace.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, BabyRecordsActivity.class));
				}
			});

			// The placeholder depends on sex (1 gives the dad image, anything else the mum image)
			// until the real image loads.
			item.ib_classspace.setImageResource((Config.userInfo.getSex() == 1) ? R.drawable.icon_avatar_dad_pic
					: R.drawable.icon_avatar_mammy_pic);
			// 显示用户头像
			ViewUtils.setImage(item.ib_classspace,
					StrUtils.getNotNull(Config.userInfo.getImgSmallUrl(), Config.userInfo.getImgUrl()),
					Config.userInfo.getImgType());
		}
	}

	/**
	 * Looks up every record-row widget once, when the view is inflated; the holder is then reused
	 * for every bind of that view.
	 */
	private void fillItemView(View view, ItemView item) {
		item.tvTime = (TextView) view.findViewById(R.id.tvTime);
		item.bt_deletepinglun = (Button) view.findViewById(R.id.bt_deletepinglun);
		item.btnGo = (ImageButton) view.findViewById(R.id.btnGo);
		item.tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
		item.list = (ListView) view.findViewById(R.id.list);
		item.ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		item.btnTran = (ImageButton) view.findViewById(R.id.btnTran);
		item.tvContent = (TextView) view.findViewById(R.id.tvContent);
		item.tvPraises = (TextView) view.findViewById(R.id.tvPraises);
		item.llContent = (View) view.findViewById(R.id.llContent);
		item.llComment = (View) view.findViewById(R.id.llComment);
		item.llPraise = (View) view.findViewById(R.id.llPraise);
		item.llAction = (View) view.findViewById(R.id.llAction);
		item.llPC = (View) view.findViewById(R.id.llPC);
		item.llList = (LinearLayout) view.findViewById(R.id.llList);
		item.btnComment = (TextView) view.findViewById(R.id.btnComment);
		item.btnPraise = (TextView) view.findViewById(R.id.btnPraise);
		// Forward button is always visible; dealMoreTranBtn decides what a tap does.
		item.btnGo.setVisibility(View.VISIBLE);
		item.ll_dots = (LinearLayout) view.findViewById(R.id.ll_dots);
		item.vp_grid = (ViewPager) view.findViewById(R.id.vp_grid);
		item.tv_pic_detail = (TextView) view.findViewById(R.id.tv_pic_detail);
		item.ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
		item.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
		item.tv_title = (TextView) view.findViewById(R.id.tv_title);
	}

	/**
	 * Looks up the header widgets once, on inflation.
	 */
	private void fillHeadView(View view, ItemView item) {
		item.ivHeadPic = (ImageView) view.findViewById(R.id.ivHeadPic);
		item.tvSchool = (TextView) view.findViewById(R.id.tvSchool);
		item.tvGrade = (TextView) view.findViewById(R.id.tvGrade);
		item.btnNew = (TextView) view.findViewById(R.id.btnNew);
		// The listener is fixed here, so later rebuilds of onHeadNewClick do not reach an existing
		// header.
		item.btnNew.setOnClickListener(onHeadNewClick);
		item.ib_classspace = (ImageView) view.findViewById(R.id.ib_classspace);
		// The background comes from the first child's space background URL. Any exception, such as
		// an empty child list, is swallowed and the layout's default header image stays.
		try {
			if (!TextUtils.isEmpty(((UserChild) Config.userInfo.getChildren().get(0)).spaceBackgroundUrl)) {
				ImageLoader.getInstance().displayImage(
						((UserChild) Config.userInfo.getChildren().get(0)).spaceBackgroundUrl, item.ivHeadPic);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Toggles one row's action bar with a horizontal scale animation and sets the praise label
	 * from whether "我" is among the praisers. If another bar was open, it refreshes the list so
	 * that bar closes.
	 */
	private void dealActionLinearLayout(final BabyRecord value, View v) {
		// The bar comes from the tapped button's tag, set in dealMoreButton.
		final View llAction = (View) v.getTag();

		// Clears every open flag and counts how many were set, including this record's own.
		int needCount = 0;
		for (BabyRecord rec : datas) {
			if (rec.isActionShow) {
				needCount++;
				rec.isActionShow = false;
			}
		}

		// Collects praiser names only to see whether there are any; isPraised becomes true when
		// one praiser's display name is "我".
		List<Comment> praises = value.getPraises();
		String ps = "";
		boolean isPraised = false;
		if (praises != null) {
			for (Comment p : praises) {
				if (p.getUser() != null) {
					if (!TextUtils.isEmpty(p.getUser().getDisplayName())) {
						ps += "，" + p.getUser().getDisplayName();
					}
					if (!TextUtils.isEmpty(p.getUser().getDisplayName())
							&& p.getUser().getDisplayName().equals("我"))
						if (!isPraised) {
							isPraised = true;
						}
				}
			}
		}
		// The praise button sits inside the bar, so its label is found from the bar.
		TextView tv = (TextView) llAction.findViewById(R.id.btnPraise);

		// Label is "取消赞" when the user has already praised, otherwise "赞".
		if (!TextUtils.isEmpty(ps)) {
			if (isPraised) {
				tv.setText("取消赞");
			} else {
				tv.setText("赞");
			}
		} else {
			tv.setText("赞");
		}

		// Opening scales from width 0 to full width and closing does the reverse. Both pivot on
		// the right edge and top (pivotX 1.0, pivotY 0), so the bar grows out of the button side.
		if (llAction.getVisibility() == View.INVISIBLE) {
			llAction.setVisibility(View.VISIBLE);
			ScaleAnimation animation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			llAction.startAnimation(animation);
		} else {
			llAction.setVisibility(View.INVISIBLE);
			// The view is made INVISIBLE before the closing animation; the animation still plays
			// on the view.
			ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			llAction.startAnimation(animation);
		}

		// The flag is saved after the toggle, so a later rebind keeps this bar open or closed.
		value.isActionShow = llAction.getVisibility() == View.VISIBLE;

		// Example: bar open on row A, then row B's button is tapped. A's flag is cleared (count 1)
		// and B's button is not the last one, so the list refreshes and A closes while B, flagged
		// open, stays shown. Tapping A's button twice reaches the else branch with the same
		// button, so no refresh is needed.
		if (needCount >= 1 && mLastMoreBtn != v) {
			notifyDataSetChanged();
		}
		// Remembers the last toggling button for the comparison above.
		mLastMoreBtn = v;
	}

	/**
	 * Length of the open/close animation in milliseconds.
	 */
	private static final int SCALE_DURATION = 100;

	/**
	 * Last btnTran tapped; compared by identity in dealActionLinearLayout.
	 */
	private View mLastMoreBtn;

	// 处理点赞事件
	public void dealActionPraise(final BabyRecord value) {
		// If the user already praised (a praiser named "我"), that praise's id is sent for
		// deletion; otherwise a new praise is created.
		List<Comment> praises = value.getPraises();
		String ps = "";
		String praisesid = "";
		if (praises != null) {
			// Only the first matching praise id is kept.
			for (int index = 0; index < praises.size(); index++) {
				final Comment p = praises.get(index);
				ps += "，" + p.getUser().getDisplayName();

				if (p.getUser().getDisplayName().equals("我")) {
					if (praisesid.equals("")) {
						praisesid = p.getId();
					}
				}
			}
		}

		// Both the empty-list case and the case with no own praise lead to creating a praise with
		// no target user or content.
		if (!TextUtils.isEmpty(ps)) {
			if (!TextUtils.isEmpty(praisesid)) {
				deleteComment(value, praisesid, true);
			} else {
				dealActionPraise(value, true, "", "");
			}
		} else {
			dealActionPraise(value, true, "", "");
		}
	}

	/**
	 * Deletes a praise or comment by id on the server. On result code "100" it removes the
	 * matching entry from the record, saves the record to the local cache table and refreshes the
	 * list.
	 */
	public void deleteComment(final BabyRecord value, final String praisesid, final boolean isPraise) {
		Map<String, Object> params = new HashMap<String, Object>();
		// spaceType 2 uses the class-space endpoint; every other value uses the growth-space one.
		if (value.spaceType != 2) {
			params.put("url_action", "/space/children-growing-space-comment!delete.action");
		} else {
			params.put("url_action", "/space/class-space-comment!delete.action");
		}
		// praisesid holds one id here, sent as commentIds.
		params.put("commentIds", praisesid);

		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		// Fixed request id 10000 passed to the request thread.
		mHtReq.reqId = 10000;

		// The request runs on HtReqPostThread; the result arrives in the callback below.
		new HtReqPostThread(mContext, mHtReq, ResultBean.class, new HtCallBack() {
			@Override
			public void onSuccess(HtResp resp, int reqId) {
				// Closes the request dialog before handling the response.
				PromptUtils.disReqDlog();

				ResultBean res = (ResultBean) (resp.bean);
				if (isPraise) {
					Toast.makeText(mContext, "取消赞成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "删除评论成功", Toast.LENGTH_SHORT).show();
				}
				// Local state changes only on "100", so a failed delete leaves the record as it
				// was.
				if ("100".equals(res.getCode())) {
					if (isPraise) {
						// A praise is found by the "我" display name, not by id, and only the first
						// match is removed.
						ArrayList<Comment> praises = value.getPraises();
						int position = -1;
						for (int index = 0; index < praises.size(); index++) {
							final Comment p = praises.get(index);
							if (p.getUser().getDisplayName().equals("我")) {
								position = index;
								break;
							}
						}
						if (position != -1) {
							praises.remove(position);
						}
						value.setPraises(praises);
					} else {
						// A comment is removed by matching its id.
						ArrayList<Comment> praises = value.getComments();
						int position = -1;
						for (int index = 0; index < praises.size(); index++) {
							final Comment p = praises.get(index);
							if (praisesid.equals(p.getId())) {
								position = index;
								break;
							}
						}
						if (position != -1) {
							praises.remove(position);
						}
						value.setComments(praises);
					}
					// Writes the changed record to the local cache table before refreshing the
					// list.
					CacheClassZoneTable cacheClassZoneTable = new CacheClassZoneTable(mContext);
					cacheClassZoneTable.updateRec(value);
					notifyDataSetChanged();
				}
			}

			@Override
			public void onFail(HtResp resp, int reqId) {
				super.onFail(resp, reqId);
			}

		}).start();
	}

	/**
	 * Creates a praise or comment on the server. On result code "100" it adds the returned entries
	 * to the record and refreshes the list; otherwise it reports the failure through PromptUtils.
	 */
	public void dealActionPraise(final BabyRecord value, final boolean isPraise, String id, String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Endpoint chosen by spaceType as in deleteComment.
		if (value.spaceType != 2) {
			params.put("url_action", "/space/children-growing-space-comment!create.action");
		} else {
			params.put("url_action", "/space/class-space-comment!create.action");
		}
		// model.praise tells the server whether this is a praise or a comment.
		params.put("itemId", value.getItemId());
		params.put("model.praise", isPraise);

		// toUserId and model.content are empty strings for a praise.
		params.put("toUserId", id);
		params.put("model.content", content);

		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		// Unlike deleteComment, no reqId is set on this request.
		new HtReqPostThread(mContext, mHtReq, CommentBean.class, new HtCallBack() {
			@Override
			public void onSuccess(HtResp resp, int reqId) {
				PromptUtils.disReqDlog();

				CommentBean res = (CommentBean) (resp.bean);
				// Entries are added only on result code "100"; other codes go to the failure
				// prompt.
				if ("100".equals(res.getCode())) {

					String msg = "点赞成功";
					// Returned comments are appended to the existing list; the praise branch
					// creates the list first if it is missing.
					if (!isPraise) {
						msg = "评论成功";
						if (res != null && res.getData() != null)
							value.getComments().addAll(res.getData());
					} else {
						// The praise list is created on first use so a record with no praises can
						// take its first one.
						if (res != null && res.getData() != null) {
							if (value.getPraises() == null)
								value.setPraises(new ArrayList<Comment>());
							value.getPraises().addAll(res.getData());
						}
					}

					// Refreshing rebuilds the comment views, so a new comment appears as a reply
					// row.
					notifyDataSetChanged();
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				} else {
					// Failure for a non-"100" code is reported through PromptUtils.onHtReqFail, as
					// in onFail.
					PromptUtils.onHtReqFail(mContext, ResultBean.class, resp);
				}
			}

			@Override
			public void onFail(HtResp resp, int reqId) {
				PromptUtils.onHtReqFail(mContext, ResultBean.class, resp);
				super.onFail(resp, reqId);
			}
		}).start();
	}

	/**
	 * One holder for both view types: fillHeadView fills only the header fields and fillItemView
	 * only the record fields, so the other group stays null for that view.
	 */
	static class ItemView {

		/**
		 * Header-row widgets.
		 */
		public TextView tvName;/* 头部控件 */
		public ImageView ivHeadPic;
		public TextView tvSchool;
		public TextView tvGrade;
		public TextView btnNew;
		public ImageView ib_classspace;

		/**
		 * Record-row widgets.
		 */
		public TextView tvContent, tvTime;/* item控件 */
		public ImageView ivAvatar;
		public ListView list;
		public TextView tvAuthor, tvPraises;
		public ImageButton btnTran, btnGo;
		public TextView btnComment, btnPraise;
		public LinearLayout llList;
		public View llComment, llPraise, llAction, llPC, llContent;
		public Button bt_deletepinglun;
		public ViewPager vp_grid;
		public LinearLayout ll_dots;
		public TextView tv_pic_detail;
		public LinearLayout ll_share;
		public ImageView iv_icon;
		public TextView tv_title;
	}

	/**
	 * Two layouts, header and record, so recycled views never cross types.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Only position 0 is the header.
	 */
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	/**
	 * One extra row for the header; with null datas the list shows just the header.
	 */
	@Override
	public int getCount() {
		// Example: 5 records give 6 rows, positions 1 to 5 mapping to datas[0] to datas[4].
		return datas == null ? 1 : datas.size() + 1;
	}

	/**
	 * Stores the given list itself as datas and rebuilds all caches through notifyDataSetChanged.
	 */
	public void setData(List<BabyRecord> records) {
		datas = records;
		notifyDataSetChanged();
	}

	/**
	 * Pager adapter over a fixed list of pre-inflated page views; each page object is its own
	 * view.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		/**
		 * Page views in page order, made by dealPictures.
		 */
		public List<View> mListViews;

		/**
		 * The list is stored as given.
		 */
		public MyViewPagerAdapter(List<View> listView) {
			mListViews = listView;
		}

		/**
		 * Removes the page's view from the pager when it leaves the pager's range.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		/**
		 * Adds the stored view for this page to the pager and returns it as the page key.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = mListViews.get(position);
			// Insert index 0 is fine because the pager places children by page position, not child
			// order.
			container.addView(view, 0);
			return view;
		}

		/**
		 * One page per nine items.
		 */
		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Pages are matched by identity because instantiateItem returns the view itself.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Fills a page's grid when that page is selected, and keeps the dots and the picture viewer in
	 * step. dealPictures calls setData and setPosition on it.
	 */
	public class MyPagerChangeAdapter implements OnPageChangeListener {
		public List<View> mListViews;
		public ItemView item;
		public ArrayList<Picture> pics;
		boolean isVideo;

		/**
		 * The holder and the full media list are captured so any page can slice its items from
		 * pics.
		 */
		public MyPagerChangeAdapter(List<View> listView, ItemView item2, ArrayList<Picture> pics2) {
			mListViews = listView;
			item = item2;
			pics = pics2;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Record index, stored in ClassZoneActivity.position when an image opens.
		 */
		public int position;
		BabyRecord value;

		/**
		 * Called after the first page is built; read only on tap.
		 */
		public void setPosition(int position2) {
			position = position2;

		}

		public void setData(BabyRecord value2) {
			value = value2;
		}

		/**
		 * Switches video sizing, the adapter's video mode and the tap target.
		 */
		public void isVideo(boolean isVideo1) {
			isVideo = isVideo1;
		}

		/**
		 * Slices nine items for the page, sizes the grid as in dealPictures, attaches a fresh
		 * adapter, highlights the page's dot and sets the tap handler. Any exception leaves the
		 * page as it was.
		 */
		@Override
		public void onPageSelected(int index) {
			// The whole body sits in one try, so a failure (for example an out-of-range slice)
			// leaves the page unfilled without crashing.
			try {
				View view = mListViews.get(index);
				GridView grid = (GridView) view.findViewById(R.id.grid);
				int currentItem = item.vp_grid.getCurrentItem();
				// count is the last page index; pages before it take a full slice of nine.
				int count = item.vp_grid.getAdapter().getCount() - 1;
				List<Picture> currentPic;
				// Uses the pager's current item to pick the slice length; when a page is selected
				// it equals index.
				if (currentItem < count) {
					// Page n covers items n*9 to n*9+8; page 1 of 20 items covers 9 to 17.
					currentPic = pics.subList(index * 9, index * 9 + 9);
				} else {
					// The last page runs to the end of the list: page 2 of 20 items covers 18 and
					// 19.
					currentPic = pics.subList(index * 9, pics.size());
				}
				int size = currentPic.size();
				// Same grid size rule as dealPictures; 2 items on the last page give 2 columns and
				// 1 row.
				int wCount = size > 2 ? 3 : size;
				int hCount = (size % 3 == 0) ? size / 3 : size / 3 + 1;
				ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
				int wid = wCount * ivWidth;
				int hei = hCount * ivWidth;
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(wid, hei);
				} else if (isVideo) {
					layoutParams.width = wid * 2;
					layoutParams.height = hei * 2;
				} else {
					layoutParams.width = wid;
					layoutParams.height = hei;
				}
				grid.setNumColumns(wCount);
				grid.setLayoutParams(layoutParams);

				SingleImageUrlAdapter imageUrlAdapter = new SingleImageUrlAdapter(mContext, currentPic,
						2);
				imageUrlAdapter.isVideo(isVideo);
				grid.setAdapter(imageUrlAdapter);

				// All dots are reset to gray, then the selected page's dot turns green; there is
				// one dot per page, so getChildAt(index) exists.
				int childCount = item.ll_dots.getChildCount();
				for (int i = 0; i < childCount; i++) {
					MyRadImageView dot = (MyRadImageView) item.ll_dots.getChildAt(i);
					dot.setBackgroundResource(R.drawable.point_gray);
				}
				// The dot row may be hidden (nine items or fewer), but it still has its single
				// dot.
				item.ll_dots.getChildAt(index).setBackgroundResource(R.drawable.point_green);

				// The handler is replaced each time the page is selected, so it always uses this
				// page's index.
				grid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int poi, long id) {
						// A video tap always plays the first item in the list.
						if (isVideo) {
							Intent intent = new Intent(mContext, PlayVideo.class);
							String imageUrl = ViewUtils.getImageUrl(pics.get(0).getFileUrl(), pics.get(0)
									.getFileType());
							// 传递视频url
							intent.putExtra("videoUrl", imageUrl);
							mContext.startActivity(intent);
						} else {
							Intent intent = new Intent(mContext, ImagesActivity.class);
							intent.putExtra("img_type", 2);
							intent.putExtra("img_data", pics);
							// Converts the tap to an index in the whole list: item 3 on page 1 is
							// item 12.
							intent.putExtra("img_position", index * 9 + poi);
							intent.putExtra(ImagesActivity.DELETETAG, value.canDelete);

							// Only a ClassZoneActivity host gets the record position in its static
							// field and the "came from" marker 3.
							if (mContext instanceof ClassZoneActivity) {
								ClassZoneActivity.position = position;
								intent.putExtra("ACTIVITY_FROM", 3);
							}

							mContext.startActivity(intent);
						}
					}
				});

			} catch (Exception e) {
			}
		}

	}
}
