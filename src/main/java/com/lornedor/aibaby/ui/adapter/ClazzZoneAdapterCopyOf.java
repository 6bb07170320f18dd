/*
 * An adapter for a class-space feed. List position 0 is a header showing school, class and an
 * unread-message button, and each later position shows record datas[position-1]. Every
 * notifyDataSetChanged first runs initValue, which rebuilds the comment row views, picture grid
 * adapters and grid click listeners for each record, keyed by data index; getView then places
 * these into recycled rows. Action bars for praise and comment are coordinated through each
 * record's isActionShow flag and mLastMoreBtn. Praise and delete requests run on HtReqPostThread,
 * change the record's lists on success and refresh the list. Click handlers cast mContext to
 * ClassZoneActivity.
 */
package com.lornedor.aibaby.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheClassZoneTable;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.CommentBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecTranSelPicActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecordDetailActivity;
import com.lornedor.aibaby.ui.act.mine.ClassZoneActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.utils.MyViewUtils;
import com.lornedor.aibaby.view.EmojiParseUtils;
import com.lornedor.aibaby.view.EmojiTextView;

import fwork.base.MyBaseAdapter;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.DateUtils;
import fwork.utils.DensityUtil;
import fwork.utils.PromptUtils;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClazzZoneAdapterCopyOf extends MyBaseAdapter<BabyRecordsBean.BabyRecord> {

	/**
	 * Keyed by data index, not list position. It holds the inflated comment rows built by
	 * initItemCommentsViews, and the same View instances are moved into whichever recycled row
	 * shows that record.
	 */
	private SparseArray<List<View>> mCommentViews;
	/**
	 * Picture grid adapters keyed by data index, one per record, built from pictures or from
	 * videos when there are no pictures.
	 */
	private SparseArray<BaseAdapter> mPictureAdapters;
	/**
	 * Grid item click listeners keyed by data index, paired one-to-one with mPictureAdapters.
	 */
	private SparseArray<AdapterView.OnItemClickListener> mPictureItemer;
	private View.OnClickListener onHeadNewClick;
	/**
	 * The more button last toggled in dealActionLinearLayout, compared by identity to decide
	 * whether the whole list must refresh.
	 */
	private View mLastMoreBtn;
	/**
	 * Duration in milliseconds for both the open and close scale animations of the action bar.
	 */
	private static final int SCALE_DURATION = 100;
	/**
	 * Pixel size of one grid cell, 70dp converted once here; it is used for both width and height,
	 * so the cells are square.
	 */
	int ivWidth;

	/**
	 * The context must be a ClassZoneActivity, because comment, delete and action handlers cast it
	 * to that type when clicked.
	 */
	public ClazzZoneAdapterCopyOf(Activity mContext,
			List<BabyRecordsBean.BabyRecord> datas) {
		super(mContext, datas);
		ivWidth = DensityUtil.dip2px(mContext, 70);
		initValue();
	}

	/** 刷新前重新生成评论视图和图片适配器 */
	@Override
	public void notifyDataSetChanged() {
		initValue();
		super.notifyDataSetChanged();
	}

	/** 为每条记录预先生成评论视图、图片适配器和点击监听 */
	private void initValue() {
		// Fresh arrays on each call, so views and adapters built for an earlier data set are
		// dropped rather than reused.
		mCommentViews = new SparseArray<List<View>>();
		mPictureAdapters = new SparseArray<BaseAdapter>();
		mPictureItemer = new SparseArray<AdapterView.OnItemClickListener>();
		initHeadClick();
		initItemCommentsViews();
		initItemPictureViews();
	}

	private void initItemPictureViews() {
		mPictureAdapters.clear();
		mPictureItemer.clear();
		for (int i = 0; datas != null && i < datas.size(); i++) {
			// 获取图片列表，没有图片时使用视频列表
			final BabyRecord value = datas.get(i);
			ArrayList<Picture> pics;
			final boolean isVideo;
			pics = value.getPics();
			// Records with no pictures fall back to their video list, and isVideo records which
			// list was taken, for the click listener.
			if (pics == null || pics.size() == 0) {
				pics = value.videos;
				isVideo = true;
			} else {
				isVideo = false;
			}
			// Final copies so the anonymous listener can capture the list and the flag chosen for
			// this record.
			final ArrayList<Picture> pics2 = pics;
			final boolean isVideo2 = isVideo;
			SingleImageUrlAdapter imageUrlAdapter = new SingleImageUrlAdapter(
					mContext, pics, 2);
			mPictureAdapters.append(i, imageUrlAdapter);
			AdapterView.OnItemClickListener itemer = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// For videos, every grid cell plays the first video, whatever position was
					// clicked.
					if (isVideo2) {
						Intent intent = new Intent(mContext, PlayVideo.class);
						String imageUrl = ViewUtils.getImageUrl(
								pics2.get(0).getFileUrl(), pics2.get(0).getFileType());
						intent.putExtra("videoUrl", imageUrl);
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, ImagesActivity.class);
						// Images open with the whole list and the clicked index, so the viewer can
						// start at that picture.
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
	 * Builds one row view per comment, with text of the form "name:content", or "name 回复
	 * toName:content" when the comment has a target user. A click forwards the record index,
	 * comment index, record and commenter to ClassZoneActivity.onClick.
	 */
	private void initItemCommentsViews() {
		mCommentViews.clear();
		for (int i = 0; datas != null && i < datas.size(); i++) {
			final BabyRecord value = datas.get(i);
			List<BabyRecordsBean.Comment> comments = value.getComments();
			value.getCreateUser().getId();
			List<View> views = new ArrayList<View>();
			for (int j = 0; comments != null && j < comments.size(); j++) {
				final BabyRecordsBean.Comment comment = comments.get(j);
				View comView = View.inflate(mContext,R.layout.item_record_reply_list, null);
				EmojiTextView tvName = (EmojiTextView) comView.findViewById(R.id.tvName);
				tvName.isShowColor = true;
				String display = comment.getUser().getDisplayName();
				UserInfo toUser = comment.getToUser();
				// A null target user means a plain comment, so no reply part is added to the name.
				if (toUser != null) {
					String toUname = toUser.getDisplayName();
					display += " 回复 " + toUname;
				}
				tvName.setText(EmojiParseUtils.parseServer(display + ":"+ comment.getContent()));
				final int itemPosition = i;
				final int commentPosition = j;
				comView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ClassZoneActivity) mContext).onClick(itemPosition, commentPosition, value,comment.getUser());

					}
				});
				views.add(comView);
			}
			// An entry is stored even when the list is empty, so dealComment always finds a list
			// for an index that exists.
			mCommentViews.put(i, views);
		}
	}

	/**
	 * The header button opens MessageCenterActivity for a result, with request code 2003 and
	 * extras msg_type 3 and BASE_INTENT_DATA true.
	 */
	private void initHeadClick() {
		onHeadNewClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent().setClass(mContext,
						MessageCenterActivity.class);
				 intent.putExtra("msg_type",3).putExtra(
				 "BASE_INTENT_DATA", true);
				 ((Activity)mContext).startActivityForResult(intent, 2003);
			}
		};
	}

	/**
	 * There are two view types, each with its own ItemView holder kept in the view's tag; a
	 * recycled view therefore comes back with only its own type's holder fields set.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ItemView item;
		if (view == null) {
			item = new ItemView();
			switch (getItemViewType(position)) {
			case 0:
				view = inflate(R.layout.layout_head_class);
				fillHeadView(view, item);
				break;

			default:
				view = inflate(R.layout.item_baby_record);
				fillItemView(view, item);
			}
			view.setTag(item);
		} else {
			item = (ItemView) view.getTag();
		}
		switch (getItemViewType(position)) {
		case 0:
			initHeadView(item);
			break;
		default:
			// Subtract one because position 0 is taken by the header.
			final BabyRecord value = datas.get(position - 1);
			MyViewUtils.setUserAvatar(item.ivAvatar, value.getCreateUser()
					.getSex());
			initItemData(position, view, item, value);
		}
		return view;
	}

	/**
	 * llPC is hidden first, and dealPraise or dealComment set it visible again when the record has
	 * praises or comments, so this GONE must come before those calls.
	 */
	private void initItemData(final int position, View view, ItemView item,
			final BabyRecord value) {
		UserInfo cu = value.getCreateUser();
		ViewUtils.setImage(item.ivAvatar,
				ViewUtils.getImageUrl(cu.getImgUrl(), cu.getImgType()),
				4, null);
		ViewUtils.setText(item.tvAuthor, cu.getDisplayName(), mContext);
		item.tvContent.setText(EmojiParseUtils.parseServer(value
				.getItemContent()));
		item.llPC.setVisibility(View.GONE);
		dealShowTime(item, value);
		// The delete button is shown only when canDelete is true; its listener is attached either
		// way and passes the record to ClassZoneActivity.deleteItem.
		if (value.canDelete) {
			item.bt_deletepinglun.setVisibility(View.VISIBLE);
		} else {
			item.bt_deletepinglun.setVisibility(View.GONE);
		}
		item.bt_deletepinglun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClassZoneActivity classZoneActivity = (ClassZoneActivity) mContext;
				classZoneActivity.deleteItem(value);
			}
		});

		// This runs after dealShowTime and writes tvTime again, so the text from getItemShowTime
		// is the one left on screen.
		ViewUtils.setText(item.tvTime, value.getItemShowTime(), false, mContext);
		dealPraise(item, value);
		// The three deal methods below take position - 1, the data index used as the key for the
		// prebuilt views and adapters.
		dealComment(item, value, position - 1);
		dealPictures(item, value, position - 1);
		dealMoreButton(view, item, value, position, position - 1);
		dealMoreTranBtn(item, value);
	}

	/**
	 * The forward button starts ClassRecTranSelPicActivity with request code 2001 only when the
	 * record has pictures; for a record with videos only, a click does nothing.
	 */
	private void dealMoreTranBtn(ItemView item, final BabyRecord value) {
		item.btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Picture> pics = value.getPics();
				if (pics == null || pics.size() == 0) {
				} else {
					Intent intent = new Intent(mContext,ClassRecTranSelPicActivity.class);
					intent.putExtra("v", value);
					((Activity) mContext).startActivityForResult(intent, 2001);
				}

			}
		});
	}

	private void dealMoreButton(View view, ItemView item, final BabyRecord value, final int position, final int dataIndex) {
		// Each action button carries its action bar as its tag, so its handler can reach the bar
		// from the clicked view alone.
		item.btnTran.setTag(item.llAction);
		// The bar is only hidden here when the flag is false; when it is true, the view keeps
		// whatever visibility it already has.
		if (!value.isActionShow) {
			item.llAction.setVisibility(View.INVISIBLE);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row click first closes every open action bar. If any was open, the click only
				// refreshes; otherwise it opens ClassRecordDetailActivity with the record and
				// request code 2002.
				boolean flag = false;
				for (BabyRecord rec : datas) {
					if (rec.isActionShow) {
						flag = true;
						rec.isActionShow = false;
					}
				}
				if (!flag) {
					Intent intent = new Intent(mContext,ClassRecordDetailActivity.class);
					
					intent.putExtra("BASE_INTENT_DATA", value);
					((Activity)mContext).startActivityForResult(intent, 2002);
				} else {
					notifyDataSetChanged();
				}
			}
		});

		item.btnPraise.setTag(item.llAction);
		// Hides the action bar, then toggles the current user's praise through dealActionPraise.
		item.btnPraise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getTag()).setVisibility(View.INVISIBLE);
				dealActionPraise(value);
			}
		});
		item.btnComment.setTag(item.llAction);
		// Hides the action bar and passes the button and the record to ClassZoneActivity to start
		// a comment.
		item.btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getTag()).setVisibility(View.INVISIBLE);
				((ClassZoneActivity) mContext).onClick(v, value);
			}
		});
		item.btnTran.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dealActionLinearLayout(value, v);
			}
		});
	}

	/**
	 * Grid size is derived from the picture count, or the video count when there are no pictures,
	 * with at most 3 columns of ivWidth each. For example, 4 pictures give 3 columns and 2 rows:
	 * 210 by 140 dp in pixels. 2 pictures give 2 by 1. 0 gives 0 by 0. The grid is always resized;
	 * it is rebound only when the list is non-null.
	 */
	private void dealPictures(ItemView item, BabyRecord value, int position) {
		List<Picture> pics = value.getPics();
		if (pics == null || pics.size() == 0) {
			pics = value.videos;
		}
		int size = pics == null ? 0 : pics.size();
		int wCount = size > 2 ? 3 : size;
		// Rows come from a ceiling division by 3: 7 items give 7/3 = 2 with a remainder, so 3
		// rows.
		int hCount = size % 3 == 0 ? size / 3 : size / 3 + 1;
		ViewGroup.LayoutParams layoutParams = item.grid.getLayoutParams();
		int wid = wCount * ivWidth;
		int hei = hCount * ivWidth;
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(wid, hei);
		} else {
			layoutParams.width = wid;
			layoutParams.height = hei;
		}

		item.grid.setNumColumns(wCount);
		item.grid.setLayoutParams(layoutParams);
		if (pics != null) {
			// Adapters and listeners are looked up by data index, matching the keys written in
			// initItemPictureViews.
			item.grid.setAdapter(mPictureAdapters.get(position));
			item.grid.setOnItemClickListener(mPictureItemer.get(position));
		}

	}

	/**
	 * Comment rows are shared View objects that may still sit in another recycled row, so each one
	 * is detached from its old parent before being added. A View can have only one parent, and
	 * addView throws when it already has one. Exceptions in this loop are caught and ignored.
	 */
	private void dealComment(ItemView item, BabyRecord value, int position) {
		List<BabyRecordsBean.Comment> comments = value.getComments();
		// Only llComment is hidden here; llPC was hidden in initItemData and may already have been
		// shown by dealPraise.
		if (null == comments || comments.size() == 0) {
			item.llComment.setVisibility(View.GONE);
		} else {
			item.llPC.setVisibility(View.VISIBLE);
			item.llComment.setVisibility(View.VISIBLE);
			item.llList.removeAllViews();
			List<View> views = mCommentViews.get(position);
			for (int i = 0; views != null && i < views.size(); i++) {
				try {
					item.llList.removeViewAt(i);
				} catch (Exception e) {
				}
				try {
					View comView = views.get(i);
					if (comView.getParent() instanceof ViewGroup) {
						((ViewGroup) comView.getParent()).removeView(comView);
					}
					item.llList.addView(comView, i);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Joins praiser names, each prefixed with a full-width comma, then drops the first character.
	 * Example: praisers A and B give "，A，B", then "A，B", wrapped in a colored font tag with the
	 * "等都喜欢" suffix added because the count is 2. A single praiser gets no suffix.
	 */
	private void dealPraise(ItemView item, BabyRecord value) {
		List<BabyRecordsBean.Comment> praises = value.getPraises();
		String ps = "";
		if (null == praises || praises.size() == 0) {
			item.llPraise.setVisibility(View.GONE);
		} else {
			int count = 0;
			for (BabyRecordsBean.Comment p : praises) {
				ps += "，" + p.getUser().getDisplayName();
				count++;
			}

			ps = ps.length() > 1 ? ps.substring(1) : ps;

			if (TextUtils.isEmpty(ps)) {// 点赞人姓名列表沒有得到
				item.llPraise.setVisibility(View.GONE);
			} else {

				item.llPC.setVisibility(View.VISIBLE);
				item.llPraise.setVisibility(View.VISIBLE);
				ps = "<font color=\"#4C6886\">" + ps + "</font>";

				// count is the number of praise entries, so the suffix appears whenever there are
				// two or more of them.
				if (count > 1) {
					ps += "  等都喜欢";
				}
				ViewUtils.setText(item.tvPraises, Html.fromHtml(ps));
			}


		}
	}

	private void dealShowTime(ItemView item, BabyRecord value) {
		// Formats the record's creation time with DateUtils.getShowTime into tvTime; initItemData
		// later writes over this text.
		long createTime = value.getItemCreateTime();
		String showTime = DateUtils.getShowTime(createTime);
		ViewUtils.setText(item.tvTime, showTime, mContext);
	}

	/**
	 * Reads the global Config.userInfo.babyInfo; when it is null, the header keeps the text it had
	 * before. The message button appears only when the class-space comment count is above zero.
	 */
	private void initHeadView(ItemView item) {
		if (Config.userInfo.babyInfo != null) {
			ViewUtils.setText(item.tvSchool, Config.userInfo.babyInfo.getOrgName(), mContext);
			ViewUtils.setText(item.tvGrade, Config.userInfo.babyInfo.getClassName(), mContext);
			int classSpaceComment = Config.userInfo.babyInfo.getClassSpaceComment();
			if (classSpaceComment > 0) {
				String con = "收到" + classSpaceComment + "条消息";
				ViewUtils.setText(item.btnNew, con, mContext);
				item.btnNew.setVisibility(View.VISIBLE);
			} else {
				item.btnNew.setVisibility(View.GONE);
			}
		}
	}

	private void fillItemView(View view, ItemView item) {
		item.tvTime = (TextView) view.findViewById(R.id.tvTime);
		item.bt_deletepinglun = (Button) view.findViewById(R.id.bt_deletepinglun);
		item.btnGo = (ImageButton) view.findViewById(R.id.btnGo);
		item.tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
		item.grid = (GridView) view.findViewById(R.id.grid);
		item.list = (ListView) view.findViewById(R.id.list);
		item.ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		item.btnTran = (ImageButton) view.findViewById(R.id.btnTran);
		item.tvContent = (TextView) view.findViewById(R.id.tvContent);
		item.tvPraises = (TextView) view.findViewById(R.id.tvPraises);

		item.llContent = view.findViewById(R.id.llContent);
		item.llComment = view.findViewById(R.id.llComment);
		item.llPraise = view.findViewById(R.id.llPraise);
		item.llAction = view.findViewById(R.id.llAction);
		item.llPC = view.findViewById(R.id.llPC);
		item.llList = (LinearLayout) view.findViewById(R.id.llList);

		item.btnComment = (TextView) view.findViewById(R.id.btnComment);
		item.btnPraise = (TextView) view.findViewById(R.id.btnPraise);

		// The forward button is made visible whenever a record row is inflated.
		item.btnGo.setVisibility(View.VISIBLE);
	}

	private void fillHeadView(View view, ItemView item) {
		View ivHeadPic = view.findViewById(R.id.ivHeadPic);
		item.tvSchool = (TextView) view.findViewById(R.id.tvSchool);
		item.tvGrade = (TextView) view.findViewById(R.id.tvGrade);
		item.btnNew = (TextView) view.findViewById(R.id.btnNew);
		// The listener is bound once, when the header is inflated. initValue replaces
		// onHeadNewClick on each refresh, but a recycled header keeps the instance it was given,
		// which behaves the same.
		item.btnNew.setOnClickListener(onHeadNewClick);
		MyViewUtils.setActHeadBgSize(ivHeadPic,
				new android.widget.RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * One holder class serves both view types; only the fields for the layout that was inflated
	 * are assigned, and the rest stay null.
	 */
	static class ItemView {

		// 0 head
		public TextView tvSchool, tvGrade, btnNew;

		// 1 item
		public TextView btnComment, btnPraise;
		public ImageButton btnTran, btnGo;
		public View llPC ;
		public ImageView ivAvatar;
		public GridView grid;
		public ListView list;
		public TextView tvName, tvContent, tvPraises, tvTime, tvAuthor;
		public View llContent, llComment, llPraise, llAction;
		public LinearLayout llList;
		public Button bt_deletepinglun;

	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values returned by getItemViewType: 0 for the header and 1 for records.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getCount() {
		// One more than the data size, for the header; with null data the list still shows the
		// header alone.
		return datas == null ? 1 : datas.size() + 1;
	}

	public void setData(List<BabyRecord> records) {

		// Replaces the list reference, and the overridden notifyDataSetChanged then rebuilds every
		// per-record cache from it.
		this.datas = records;
		notifyDataSetChanged();

	}

	/**
	 * Clears isActionShow on all records, counting how many were open. It then labels the praise
	 * button "取消赞" when a praiser's display name equals "我", and "赞" otherwise, and toggles the
	 * bar with a horizontal scale pivoting on its right edge. Finally it stores the new state on
	 * this record.
	 */
	private void dealActionLinearLayout(BabyRecord value, View v) {
		View llAction = (View) v.getTag();
		int needCount = 0;
		for (BabyRecord rec : datas) {
			if (rec.isActionShow) {
				needCount++;
				rec.isActionShow = false;
			}
		}

		List<Comment> praises = value.getPraises();
		String ps = "";
		boolean isPraised=false;
		if (null != praises) {
			for (Comment p : praises) {
				if(p.getUser()!=null){
					if(!TextUtils.isEmpty(p.getUser().getDisplayName())){
						ps += "，" + p.getUser().getDisplayName();
					}
				if (!TextUtils.isEmpty(p.getUser().getDisplayName())) {
					if (p.getUser().getDisplayName().equals("我")) {
						if(!isPraised){
							isPraised = true;
						}
					}
				}
			}

			}
		}
		TextView tv = (TextView) llAction.findViewById(R.id.btnPraise);
		if (!TextUtils.isEmpty(ps)) {
			if (isPraised) {
				tv.setText("取消赞");
			} else {
				tv.setText("赞");
			}
		} else {
			tv.setText("赞");
		}

		if (llAction.getVisibility() == View.INVISIBLE) {
			llAction.setVisibility(View.VISIBLE);
			// X scales from 0 to 1 while Y stays at 1, with the pivot at the right edge and top,
			// so the bar grows leftward from the more button.
			ScaleAnimation animation = new ScaleAnimation(0f, 1f, 1f, 1f,
					Animation.RELATIVE_TO_SELF, 1f,
					Animation.RELATIVE_TO_SELF, 0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			llAction.startAnimation(animation);

		} else {
			llAction.setVisibility(View.INVISIBLE);
			ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 1f,
					Animation.RELATIVE_TO_SELF, 1f,
					Animation.RELATIVE_TO_SELF, 0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			llAction.startAnimation(animation);
		}
		// Taken after the toggle, so the flag matches what the bar now shows; the loop above had
		// cleared it.
		value.isActionShow = llAction.getVisibility() == View.VISIBLE;

		// 之前有展开的操作栏，且点击的不是上次的按钮时刷新列表
		if (needCount < 1 || mLastMoreBtn == v) {
		} else {
			notifyDataSetChanged();
		}

		mLastMoreBtn = v;
	}

	/**
	 * Looks for the first praise whose user display name equals "我" and takes its id. If one is
	 * found, that praise is deleted through deleteComment; otherwise a new praise is created.
	 * Every branch passes isPraise as true.
	 */
	public void dealActionPraise(final BabyRecord value) {
		boolean isPraise;
		List<Comment> praises = value.getPraises();
		String ps = "";
		String praisesid = "";
		if (null != praises) {
			for (int index = 0; index < praises.size(); index++) {
				Comment p = praises.get(index);
				ps += "，" + p.getUser().getDisplayName();
				if (p.getUser().getDisplayName().equals("我")) {
					if (praisesid.equals("")) {
						praisesid = p.getId();
					}
				}
			}
		}
		if (!TextUtils.isEmpty(ps)) {
			if (!TextUtils.isEmpty(praisesid)) {
				// praisesid不为空，说明自己点赞过，取消赞
				isPraise = true;
				deleteComment(value, praisesid, isPraise);
			} else {
				isPraise = true;
				dealActionPraise(value, isPraise, "", "");
			}
		} else {
			// 空白，所以第一个点赞
			isPraise = true;
			dealActionPraise(value, isPraise, "", "");
		}
	}
	
	
	/**
	 * Posts commentIds to the delete action. On success it dismisses the request dialog and shows
	 * a toast. Only when the result code is "100" does it remove the first entry whose display
	 * name is "我" from praises (or comments when isPraise is false), save the record through
	 * CacheClassZoneTable.updateRec and refresh. Failures go to HtCallBack's default onFail.
	 */
	public void deleteComment(final BabyRecord value,final String praisesid,
			final boolean isPraise) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action",
				"/space/class-space-comment!delete.action");
		params.put("commentIds", praisesid);
		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		mHtReq.reqId = 10000;
		HtReqPostThread pro = new HtReqPostThread(mContext, mHtReq,
				ResultBean.class, new HtCallBack() {
					@Override
					public void onSuccess(HtResp resp, int reqId) {

						PromptUtils.disReqDlog();
						int position = -1;
						ResultBean res = (ResultBean) resp.bean;
						if (isPraise) {
							Toast.makeText(mContext, "取消赞成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, "删除评论成功", Toast.LENGTH_SHORT).show();
						}
						if ("100".equals(res.getCode())) {
							if (isPraise) {
								ArrayList<Comment> praises = value.getPraises();
								for (int index = 0; index < praises.size(); index++) {
									Comment p = praises.get(index);
									if (p.getUser().getDisplayName()
											.equals("我")) {
										position = index;
										break;
									}
								}
								// position stays -1 when no matching entry exists, and the list is
								// then left unchanged.
								if (position != -1) {
									praises.remove(position);
								}
								value.setPraises(praises);
							} else {
								ArrayList<Comment> praises = value.getComments();
								for (int index = 0; index < praises.size(); index++) {
									Comment p = praises.get(index);
									if (p.getUser().getDisplayName()
											.equals("我")) {
										position = index;
										break;
									}
								}
								if (position != -1) {
									praises.remove(position);
								}
								value.setComments(praises);
							}
							// Updates the cached copy of the record, so it matches the list just
							// changed in memory.
							CacheClassZoneTable cacheClassZoneTable = new CacheClassZoneTable(
									mContext);
							cacheClassZoneTable.updateRec(value);

							notifyDataSetChanged();
						}

					}

					@Override
					public void onFail(HtResp resp, int reqId) {
						super.onFail(resp, reqId);
					}
				});
		pro.start();
	} 

	/**
	 * Creates a praise or a comment on the record. On result code "100" it appends the returned
	 * entries to praises or comments, refreshes and shows a toast; any other code, or a failed
	 * request, goes to PromptUtils.onHtReqFail.
	 */
	public void dealActionPraise(final BabyRecord value, final boolean isPraise,
			String id, String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action",
				"/space/class-space-comment!create.action");
		params.put("itemId", value.getItemId());
		// model.praise tells the server whether this is a praise or a comment; praise calls pass
		// an empty toUserId and content.
		params.put("model.praise", isPraise);
		params.put("toUserId", id);
		params.put("model.content", content);

		// 获取请求对象
		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		HtReqPostThread pro = new HtReqPostThread(mContext, mHtReq,
				CommentBean.class, new HtCallBack() {
					@Override
					public void onSuccess(HtResp resp, int reqId) {
						PromptUtils.disReqDlog();
						CommentBean res = (CommentBean) resp.bean;
						if ("100".equals(res.getCode())) {

							String msg = "点赞成功";

							if (!isPraise) {
								msg = "评论成功";
								if (res != null && res.getData() != null) {
									value.getComments().addAll(res.getData());
								}

							} else {
								if (res != null && res.getData() != null) {
									// The praise list may be null for a record nobody has praised
									// yet, so it is created before appending.
									if (value.getPraises() == null) {
										value.setPraises(new ArrayList<Comment>());
									}
									value.getPraises().addAll(res.getData());
								}
							}
							// The refresh reruns initValue, so comment rows and praise text are
							// rebuilt from the lists just extended.
							notifyDataSetChanged();
							Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
									.show();
						} else {
							PromptUtils.onHtReqFail(mContext,
									ResultBean.class, resp);
						}
					}

					@Override
					public void onFail(HtResp resp, int reqId) {
						PromptUtils.onHtReqFail(mContext, ResultBean.class,
								resp);
						super.onFail(resp, reqId);
					}
				});
		pro.start();
	}

}
