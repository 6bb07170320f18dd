/*
 * Feeds a ListView of baby growth records in which row 0 is a header and every later row shows
 * list.get(row - 1). The header shows the current child's avatar, name and unread-message button,
 * all taken from Config.userInfo. Each record row shows author, text, relative time, praises,
 * prebuilt comment rows, a paged 3x3 picture or video grid and an optional share card.
 * notifyDataSetChanged is overridden so the per-record comment views and picture listeners are
 * rebuilt from list before every redraw. Praise and delete actions post to the server on
 * HtReqPostThread; on result code "100" they change the record in memory, write it to
 * CacheBabyRecordsTable and refresh.
 */
package com.lornedor.aibaby.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheBabyRecordsTable;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.CommentBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;
import com.lornedor.aibaby.ui.act.baby.BabysFriendActivity;
import com.lornedor.aibaby.ui.act.counselingclass.CounselingClassAct;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.utils.MyViewUtils;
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

public class BabyRecordsAdapter extends BaseAdapter {

	/**
	 * Used both to inflate views and, on clicks, cast to the hosting BabyRecordsActivity or
	 * BabysFriendActivity, so the adapter must be created by one of those.
	 */
	private Activity context;
	/**
	 * Shared with the caller; record index i in this list is shown at list row i + 1 because of
	 * the header.
	 */
	private List<BabyRecord> list;
	private View.OnClickListener onHeadAvatarClick;
	private View.OnClickListener onHeadNewClick;
	/**
	 * The expand button tapped most recently, compared in dealActionLinearLayout to decide whether
	 * other rows need redrawing.
	 */
	private View mLastMoreBtn;
	/**
	 * Length in milliseconds of the scale animation that opens or closes a row's action bar.
	 */
	private static final int SCALE_DURATION = 100;
	private CacheBabyRecordsTable recordsTable;
	/**
	 * 1 means the friend's-baby screen (BabysFriendActivity, friend message count, msg_type 2);
	 * any other value, including the default 0, means the own-records screen.
	 */
	private int type;

	public BabyRecordsAdapter(Activity context, List<BabyRecord> list) {
		this.context = context;
		this.list = list;
		// Side of one grid cell in pixels (70dp); every grid width and height below is a multiple
		// of it.
		ivWidth = DensityUtil.dip2px(context, 70);
		recordsTable = new CacheBabyRecordsTable(context);
		// Runs before the three-argument constructor sets type, which is harmless because the
		// listeners built here read type only when clicked.
		initNeedData();
	}
	public BabyRecordsAdapter(Activity context, List<BabyRecord> list, int type) {
		this(context, list);
		this.type = type;
	}
	@Override
	public void notifyDataSetChanged() {
		initNeedData();
		super.notifyDataSetChanged();
	}

	/**
	 * Inflated comment rows per record index (not list row), reused and re-parented by
	 * dealComment.
	 */
	private SparseArray<List<View>> mCommentViews = new SparseArray<List<View>>();
	/**
	 * Picture grid adapter per record index, replaced on every initItemPictureViews pass.
	 */
	private SparseArray<SingleImgInListAdapter> mPictureAdapters = new SparseArray<SingleImgInListAdapter>();

	/**
	 * Grid click listener per record index, built alongside mPictureAdapters.
	 */
	private SparseArray<OnItemClickListener> mPictureItemer = new SparseArray<OnItemClickListener>();

	/**
	 * Called from the constructor and from every notifyDataSetChanged.
	 */
	private void initNeedData() {
		initHeadClick();
		initItemCommentsViews();
		initItemPictureViews();
	}
	/**
	 * Set once in the constructor from 70dp.
	 */
	int ivWidth;
	
	/**
	 * 初始化等待被显示的照片控件
	 */
	private void initItemPictureViews() {
		// Cleared first so entries for records no longer in the list do not survive the rebuild.
		mPictureAdapters.clear();
		mPictureItemer.clear();

		for (int i = 0; list != null && i < list.size(); i++) {
			final BabyRecordsBean.BabyRecord value = list.get(i);
			// Writes the shared pics field on each pass; the listener below reads that field when
			// it is clicked, not when it is built.
			pics = value.getPics();
			boolean isVideo = false;
			// A record without pictures is treated as a video record, even if its videos list is
			// also null.
			if(pics == null || pics.size() == 0){
				pics = value.videos;
				isVideo = true;
			}
			
				SingleImgInListAdapter imageUrlAdapter = new SingleImgInListAdapter(context, pics, 2);
			imageUrlAdapter.isVideo(isVideo);
				mPictureAdapters.append(i, imageUrlAdapter);
			// Final copies so the anonymous listener can capture this pass's values.
			final boolean isVideo2 = isVideo;
			final int recordIndex = i;
			OnItemClickListener itemer = new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(isVideo2){
							Intent intent = new Intent(context, PlayVideo.class);
						// Plays only the first video's URL, whichever grid cell was tapped.
						String imageUrl = ViewUtils.getImageUrl(pics.get(0).getFileUrl(), pics.get(0).getFileType());
						intent.putExtra("videoUrl", imageUrl);
							context.startActivity(intent);
					}else{
						Intent intent = new Intent(context,
								ImagesActivity.class);
						intent.putExtra("img_type", 2);
						intent.putExtra("img_data", pics);
						intent.putExtra("img_position", position);
							intent.putExtra(
									ImagesActivity.DELETETAG,
									value.canDelete);
							// The record index goes into a static field of BabyRecordsActivity,
							// together with an origin flag, only when that activity hosts the
							// list.
							if(context instanceof BabyRecordsActivity){
								BabyRecordsActivity.position = recordIndex;
								intent.putExtra("ACTIVITY_FROM", 1);
							}
						context.startActivity(intent);
					}
				}
			};
			mPictureItemer.append(i, itemer);
		}
	}
/**
 * 初始化child的评论
 */
	private void initItemCommentsViews() {
		// Discards all previously inflated comment rows before inflating new ones.
		mCommentViews.clear();

		for (int i = 0; list != null && i < list.size(); i++) {
			final BabyRecordsBean.BabyRecord value = list.get(i);
			List<BabyRecordsBean.Comment> comments = value.getComments();
			value.getCreateUser().getId();

			List<View> views = new ArrayList<View>();
			// A record with null comments gets an empty view list.
			for (int j = 0; comments != null && j < comments.size(); j++) {
				final BabyRecordsBean.Comment comment = comments.get(j) ;
				
				View comView = View.inflate(context,
						R.layout.item_record_reply_list, null);
				EmojiTextView tvName = (EmojiTextView) comView
						.findViewById(R.id.tvName);
				tvName.isShowColor = true;
				
				// Builds "name 回复 target:content"; for example, A replying to B with "hi" gives "A
				// 回复 B:hi", and a comment without a target gives "A:hi".
				String display = comment.getUser().getDisplayName();
				UserInfo toUser = comment.getToUser();
				if (toUser != null) {
					// If the target's name cannot be read, the exception is swallowed and the text
					// keeps only the author's name.
					try {
						String toUname = toUser.getDisplayName();
						display += " 回复 " + toUname;
					} catch (Exception e) {
					}
				}
				display += ":" + comment.getContent() ;
				final int itemPostion = i;
				if(i == 4){
					Log.e("display", display);
				}
				final int linglunPosition = j;
				// Converts server emoji codes in the assembled text into displayable emoji.
				tvName.setText(EmojiParseUtils.parseServer(display));
				comView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passes record index, comment index, record and commenter to the host;
						// type 1 expects BabysFriendActivity, any other type expects
						// BabyRecordsActivity.
						if( type == 1){
							((BabysFriendActivity) context).onClick(itemPostion, linglunPosition,value,
									comment.getUser());
						}else{
							((BabyRecordsActivity) context).onClick(itemPostion, linglunPosition,value,
									comment.getUser());
						}
					}
				});
				views.add(comView);
			}
			mCommentViews.put(i, views);
		}
	}
	private void initHeadClick() {
		// Header avatar tap opens the baby detail screen.
		onHeadAvatarClick = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent()
						.setClass(context, BabyDetailInfoActivity.class);
				context.startActivity(intent);
			}
		};
		onHeadNewClick = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent().setClass(context,
						MessageCenterActivity.class);
				// msg_type 2 on the friend screen, 1 otherwise; request code 2003 lets the host
				// react when the message center closes.
				intent.putExtra("msg_type", type == 1 ? 2 : 1)
						.putExtra("BASE_INTENT_DATA", true);
				context.startActivityForResult(intent,
						2003);

			}
		};

	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemView item;

		if (convertView == null) {
			item = new ItemView();

			// Two view types keep ListView recycling from ever handing a header view to a record
			// row or the reverse.
			switch (getItemViewType(position)) {
			case 0: {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_head_baby_records, null);

				fillHeadView(convertView, item);
			}
				break;
			case 1: {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_baby_record, null);

				fillItemView(convertView, item);
			}
				break;
			}
			convertView.setTag(item);
		} else {
			item = (ItemView) convertView.getTag();
		}

		switch (getItemViewType(position)) {
		case 0: {
			fillHeadViewData(item);
		}
			break;
		case 1: {
			// Row 0 is the header, so row n shows record n - 1.
			final BabyRecord value = list.get(position - 1);

			fillItemViewData(position, convertView, item, value);
		}
			break;
		}
		return convertView;
	}

	private void fillItemViewData(final int position, View convertView,
			ItemView item, final BabyRecord value) {
		// Without an image URL the avatar falls back to the dad (sex 1) or mum (sex 2) drawable;
		// any other sex value leaves whatever image the recycled view already showed.
		UserInfo cu = value.getCreateUser();
		if (TextUtils.isEmpty(cu.getImgUrl())) {
			if (cu.getSex() == 1) {
				item.ivAvatar.setImageResource(R.drawable.icon_avatar_dad_pic);
			} else if (cu.getSex() == 2) {
				item.ivAvatar.setImageResource(R.drawable.icon_avatar_mammy_pic);
			}
		} else {
			ViewUtils.setImage(item.ivAvatar, cu.getImgUrl(),
					"image/jpeg");
		}
		ViewUtils.setText(item.tvAuthor, cu.getDisplayName(), context);

		item.tvContent.setText(EmojiParseUtils.parseServer(value.getItemContent()));
		// Hidden first; dealPraise and dealComment make it visible again only when they have
		// something to show.
		item.llPC.setVisibility(View.GONE);
		dealShowTime(item, value);
		ViewUtils.setText(item.tvTime, value.getItemShowTime(), false, context);
		//如果可以删除就显示删除按钮
		if(value.canDelete){
			item.bt_deletepinglun.setVisibility(View.VISIBLE);
		}else{
			item.bt_deletepinglun.setVisibility(View.GONE);
		}
		item.bt_deletepinglun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BabyRecordsActivity classZoneActivity = (BabyRecordsActivity)context;
				classZoneActivity.deleteItem(value);
			}
		});
		// The helpers below take the record index (position - 1) so it matches the keys of
		// mCommentViews; dealShare receives the raw row position.
		dealPraise(item, value);
		dealComment(item, value, position - 1);
		dealPictures(item, value, position - 1);
		dealShare(item, value, position);
		dealMoreButton(convertView, item, value, position - 1);
	}
	private void dealShare(ItemView item, final BabyRecordsBean.BabyRecord value, int position) {
		if(value.getItemContent().equals("还好")){
			System.out.println();
		}
		// The share card shows only when a share URL exists; an empty description leaves the title
		// from the view's previous binding.
		if (!TextUtils.isEmpty(value.shareFromUrl)) {
			item.ll_share.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(value.shareFromDesc)) {
				item.tv_title.setText(value.shareFromDesc);
			}
			ImageLoader.getInstance().displayImage(value.shareFromImgUrl, item.iv_icon);
		} else {
			item.ll_share.setVisibility(View.GONE);
		}
		// The click listener is set even when the card is hidden.
		item.ll_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CounselingClassAct.class);
				intent.putExtra(CounselingClassAct.actionTypeTag, CounselingClassAct.actionLook);
				intent.putExtra(CounselingClassAct.urlTag, value.shareFromUrl);
				intent.putExtra("BASE_INTENT_DATA", value);
				context.startActivity(intent);
			}
		});
	}
	private void fillHeadViewData(ItemView item) {
		// Without a logged-in user or baby info the header is left exactly as it was last bound.
		if (Config.userInfo == null) {
			return;
		}
		UserChild babyInfo = Config.userInfo.babyInfo;
		if (babyInfo == null) {
			return;
		}
		item.llHeadPic.setOnClickListener(onHeadAvatarClick);
		item.btnNew.setOnClickListener(onHeadNewClick);

		// Falls back to the boy (sex 1) or girl (sex 2) drawable only when both the small and full
		// image URLs are empty.
		if (TextUtils.isEmpty(babyInfo.getImgSmallUrl())
				&& TextUtils.isEmpty(babyInfo.getImgUrl())) {
			if (babyInfo.getSex() == 1) {
				item.ivAvatar
						.setBackgroundResource(R.drawable.icon_avatar_boy_pic);
			} else if (babyInfo.getSex() == 2) {
				item.ivAvatar
						.setBackgroundResource(R.drawable.icon_avatar_girl_pic);
			}
		} else {
			ViewUtils.setImage(item.ivAvatar, babyInfo.getImgSmallUrl(),
					babyInfo.getImgUrl(), babyInfo.getImgType());
		}
		ViewUtils.setText(item.tvName, babyInfo.getChildrenName(), context);
		int classSpace,count;
		String con; 
		// Friend screen counts friendsBabySpaceComment, otherwise growingSpaceComment; a count of
		// 3 shows "收到3条消息", and 0 or less hides the button.
		switch (type) {
		case 1:
			count = Config.userInfo.babyInfo.friendsBabySpaceComment;
			if (count > 0) {
				con = "收到" + count + "条消息";
				ViewUtils.setText(item.btnNew, con, context);
				item.btnNew.setVisibility(View.VISIBLE);
			}else {
				item.btnNew.setVisibility(View.GONE);
			}
			break;

		default:
			classSpace = babyInfo.getGrowingSpaceComment();
			if (classSpace > 0 ) {
				con = "收到" + classSpace + "条消息";
				ViewUtils.setText(item.btnNew, con, context);
				item.btnNew.setVisibility(View.VISIBLE);
			}else {
				item.btnNew.setVisibility(View.GONE);
			}
			break;
		}
	}

	private void fillHeadView(View convertView, ItemView item) {
		View ivHeadPic = convertView
				.findViewById(R.id.ivHeadPic);
		item.tvName = (TextView) convertView.findViewById(R.id.tvName);
		item.btnNew = (TextView) convertView.findViewById(R.id.btnNew);
		item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		item.llHeadPic = (LinearLayout) convertView
				.findViewById(R.id.llHeadPic);

		// Sizes the header background image through MyViewUtils.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		MyViewUtils.setActHeadBgSize(ivHeadPic, lp);

	}

	/**
	 * Caches every record-row child in the holder once per inflated view.
	 */
	private void fillItemView(View convertView, ItemView item) {
		item.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
		item.bt_deletepinglun = (Button) convertView.findViewById(R.id.bt_deletepinglun);
		item.btnGo = (ImageButton) convertView.findViewById(R.id.btnGo);
		item.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
		item.list = (ListView) convertView.findViewById(R.id.list);
		item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		item.btnTran = (ImageButton) convertView.findViewById(R.id.btnTran);
		item.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
		item.tvPraises = (TextView) convertView.findViewById(R.id.tvPraises);
		item.llContent = convertView.findViewById(R.id.llContent);
		item.llComment = convertView.findViewById(R.id.llComment);
		item.llPraise = convertView.findViewById(R.id.llPraise);
		item.llAction = convertView.findViewById(R.id.llAction);
		item.llList = (LinearLayout) convertView.findViewById(R.id.llList);
		item.llPC = convertView.findViewById(R.id.llPC);
		item.btnComment = (TextView) convertView.findViewById(R.id.btnComment);
		item.btnPraise = (TextView) convertView.findViewById(R.id.btnPraise);
		item.ll_dots = (LinearLayout) convertView
				.findViewById(R.id.ll_dots);
		item.tv_pic_detail = (TextView) convertView
				.findViewById(R.id.tv_pic_detail);
		item.vp_grid = (ViewPager) convertView.findViewById(R.id.vp_grid);
		item.ll_share =(LinearLayout) convertView.findViewById(R.id.ll_share);
		item.iv_icon =(ImageView) convertView.findViewById(R.id.iv_icon);
		item.tv_title =(TextView) convertView.findViewById(R.id.tv_title);
	}

	private void dealMoreButton(View convertView, ItemView item,
			final BabyRecord value, final int position) {
		// Tags link the expand, praise and comment buttons to this row's action bar so their
		// listeners can find it from the clicked view.
		item.btnTran.setTag(item.llAction);

		// Only hides the bar here; it is made visible only inside dealActionLinearLayout.
		if (!value.isActionShow) {
			item.llAction.setVisibility(View.INVISIBLE);
		}

		// A row tap first closes every open action bar; it opens the detail screen (request 2002)
		// only when none was open, otherwise it just redraws.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean flag = false;
				for (final BabyRecord rec : list) {
					if (rec.isActionShow) {
						flag = true;
						rec.isActionShow = false;
					}
				}
				if (!flag) {
					Intent intent = new Intent(context,
							BabyRecordDetailActivity.class);
					intent.putExtra("BASE_INTENT_DATA",
							value);
					// f is 1 on the friend screen, 0 otherwise.
					intent.putExtra("f", type == 1 ? 1 : 0);// 亲友宝贝的记录可以转发
					context.startActivityForResult(intent,
							2002);
				} else {
					notifyDataSetChanged();
				}
			}
		});

		item.btnPraise.setTag(item.llAction);
		item.btnPraise.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((View) v.getTag()).setVisibility(View.INVISIBLE);
				dealActionPraise(value);
			}
		});
		item.btnComment.setTag(item.llAction);
		item.btnComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((View) v.getTag()).setVisibility(View.INVISIBLE);
				// Hands the comment action to the host activity that matches type.
				if(type == 1){
					((BabysFriendActivity) context).onClick(value);
				}else{
					((BabyRecordsActivity) context).onClick(value);
				}
			}
		});

		item.btnTran.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dealActionLinearLayout(value, v);
			}
		});
	}

	/**
	 * Clears every record's open flag, counting how many were open, then sets the praise label and
	 * toggles this bar with a horizontal scale pivoting on its right edge.
	 */
	private void dealActionLinearLayout(final BabyRecord value, View v) {
		View llAction = (View) v.getTag();
		int needCount = 0;
		for (int i = 0; i < list.size(); i++) {
			final BabyRecord rec = list.get(i);
			if (rec.isActionShow) {
				needCount++ ;
				rec.isActionShow = false;
			}
		}
		List<BabyRecordsBean.Comment> praises = value.getPraises();
		String ps = "";
		// The record counts as praised by the current user when some praiser's display name is
		// exactly "我".
		boolean isPraised = false;
		if (praises != null) {
			for (BabyRecordsBean.Comment p : praises) {
				if (p.getUser() != null) {
					if(!TextUtils.isEmpty(p.getUser().getDisplayName())){
						ps += "，" + p.getUser().getDisplayName();
					}
					if(!TextUtils.isEmpty(p.getUser().getDisplayName()) && p.getUser().getDisplayName().equals("我") && !isPraised){
						isPraised = true;
					}
				}
			}
		}
//		这里需要判断是否已经点赞
		TextView tv = (TextView) llAction.findViewById(R.id.btnPraise) ;
		// "取消赞" appears only when the current user has praised; otherwise the label is "赞".
		if(TextUtils.isEmpty(ps)){
			tv.setText("赞");
		}else {
			if(isPraised){
				tv.setText("取消赞");
			}else {
				tv.setText("赞");
			}
			
		}

		if (llAction.getVisibility() == View.INVISIBLE) {
			llAction.setVisibility(View.VISIBLE);
			ScaleAnimation animation = new ScaleAnimation(0f, 1f, 1f, 1f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
					0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			llAction.startAnimation(animation);
		} else {
			llAction.setVisibility(View.INVISIBLE);
			ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 1f,
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
					0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			llAction.startAnimation(animation);
		}
		// Stores the result of the toggle so later redraws keep this bar open or closed.
		value.isActionShow = llAction.getVisibility() == View.VISIBLE;
		// Redraws only when another bar was open and a different button was tapped, so that rows
		// whose flag was just cleared hide their bars.
		if(needCount >= 1 && mLastMoreBtn != v){
			notifyDataSetChanged();
		}
		mLastMoreBtn = v;
	}

	/**
	 * Written by initItemPictureViews on each loop pass and read by its click listeners;
	 * dealPictures uses its own local instead.
	 */
	ArrayList<Picture> pics;

	private void dealPictures(ItemView item, BabyRecord value, int position) {
		ArrayList<Picture> pics = value.getPics();
		boolean isVideo = false;
		// Same picture-or-video rule as in initItemPictureViews.
		if(pics == null || pics.size() == 0){
			pics = value.videos;
			isVideo = true;
		}
		item.tv_pic_detail.setVisibility(View.GONE);
		item.ll_dots.setVisibility(View.GONE);
		if (pics != null) {
			item.vp_grid.setVisibility(View.VISIBLE);
			final int picSize = pics.size();
			// More than 9 items need several pages, so the page dots are shown.
			if (picSize > 9) {
				item.ll_dots.removeAllViews();
				item.ll_dots.setVisibility(View.VISIBLE);
			}

			item.vp_grid.removeAllViews();
			item.tv_pic_detail.setVisibility(View.GONE);
			// An empty list hides the grid and skips the layout work.
			if(pics == null || picSize == 0){
				item.vp_grid.setVisibility(View.GONE);
				return;
			}
			// The caption names the upload target by spaceType: 1 growth space, 2 class space, any
			// other value hides it.
			if(!isVideo){
				item.tv_pic_detail.setVisibility(View.VISIBLE);
				if(value.spaceType == 1){
					item.tv_pic_detail.setText("上传" + picSize + "张图片到成长空间");
				}else if (value.spaceType == 2) {
					item.tv_pic_detail.setText("上传" + picSize + "张图片到班级空间");
				}else {
					item.tv_pic_detail.setVisibility(View.GONE);
				}
			}else {
				item.tv_pic_detail.setVisibility(View.VISIBLE);
				if(value.spaceType == 1){
					item.tv_pic_detail.setText("上传" + picSize + "张视频到成长空间");
				}else if (value.spaceType == 2) {
					item.tv_pic_detail.setText("上传" + picSize + "张视频到班级空间");
				}else {
					item.tv_pic_detail.setVisibility(View.GONE);
				}
			}
			item.vp_grid.setVisibility(View.VISIBLE);
			item.vp_grid.removeAllViews();
			ViewGroup.LayoutParams layoutParams = item.vp_grid.getLayoutParams();
			// More than 9 items use a full 3x3 block; otherwise width is min(n, 3) cells and
			// height is ceil(n / 3) cells, so 5 items give 3 x 2 cells, that is 210dp x 140dp.
			if (pics.size() > 9) {
				layoutParams.height = ivWidth * 3;
				layoutParams.width = ivWidth * 3;
			} else {

				int wCount = picSize > 3 ? 3
						: picSize;
				int hCount = (picSize % 3 == 0) ? picSize
						/ 3 : picSize / 3 + 1;
				int wid = wCount * ivWidth;
				int hei = hCount * ivWidth;
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(wid, hei);
				} else {
					// Videos get double-size cells, but only when the ViewPager already had layout
					// params.
					if(isVideo){
						layoutParams.width = wid * 2;
						layoutParams.height = hei * 2;
					}else {
						layoutParams.width = wid;
						layoutParams.height = hei;
					}
				}
				 
			}

			item.vp_grid.setLayoutParams(layoutParams);
			// 每页最多9张，计算页数并为每页添加一个指示点
			int count = picSize % 9 == 0 ? picSize / 9 : picSize / 9 + 1;
			List<View> listView = new ArrayList<View>();
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			item.ll_dots.removeAllViews();
			MyRadImageView dot;
			for (int i = 0; i < count; i++) {
				View view = layoutInflater.inflate(R.layout.viewpager_grid,
						null);
				listView.add(view);
				dot = new MyRadImageView(context);
				ViewGroup.LayoutParams layoutParams2 = dot
						.getLayoutParams();
				if (layoutParams2 == null) {
					// Each dot is 15 x 15 pixels and starts gray.
					layoutParams2 = new ViewGroup.LayoutParams(15, 15);
				}
				dot.setBackgroundResource(R.drawable.point_gray);
				layoutParams2.width = 15;
				layoutParams2.height = 15;
				dot.setPadding(10, 0, 10, 0);
				dot.setLayoutParams(layoutParams2);
				item.ll_dots.addView(dot);
			}

			MyViewPagerAdapter adapter = new MyViewPagerAdapter(listView);
			item.vp_grid.setAdapter(adapter);
			
			MyPagerChangeAdapter changeAdapter = new MyPagerChangeAdapter(listView, item, pics);
			
			changeAdapter.isVideo(isVideo);
			item.vp_grid.setOnPageChangeListener(changeAdapter);
			// Called by hand because setting the listener does not fire for the initial page, so
			// page 0's grid is filled immediately.
			changeAdapter.onPageSelected(0);
			// Set after the first onPageSelected, which is enough because the grid's click
			// listener reads these fields only when tapped.
			changeAdapter.setData(value);
			changeAdapter.setPosition(position);

		} else {
			item.vp_grid.setVisibility(View.GONE);
		}
	}

	/**
	 * The cached comment views are shared objects, so each is detached from whatever row last
	 * showed it, because a View can have only one parent.
	 */
	private void dealComment(ItemView item, BabyRecord value, int position) {
		// 评论时考虑的回复的事情
		List<BabyRecordsBean.Comment> comments = value.getComments();
		if (comments == null || comments.size() == 0) {
			item.llComment.setVisibility(View.GONE);
		} else {
			item.llPC.setVisibility(View.VISIBLE);
			item.llComment.setVisibility(View.VISIBLE);

			item.llList.removeAllViews();

			List<View> views = mCommentViews.get(position);

			for (int i = 0; views != null && i < views.size(); i++) {
				try {
					// After removeAllViews this throws, and the exception is swallowed; the add
					// below still runs.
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
	 * Joins praiser names with "，" and strips the leading separator, so ["A", "B"] shows "A，B
	 * 等都喜欢" in blue; a single praiser gets no suffix.
	 */
	private void dealPraise(ItemView item, BabyRecord value) {
		List<BabyRecordsBean.Comment> praises = value.getPraises();
		String ps = "";
		if (praises == null || praises.size() == 0) {
			item.llPraise.setVisibility(View.GONE);
		} else {
			int count = 0;
			for (BabyRecordsBean.Comment p : praises) {
				ps += "，" + p.getUser().getDisplayName();
				count++;
			}
			if (ps.length() > 1) {
				ps = ps.substring(1);
			}
			if (TextUtils.isEmpty(ps)) {
				item.llPraise.setVisibility(View.GONE);
			} else {
				item.llPC.setVisibility(View.VISIBLE);
				item.llPraise.setVisibility(View.VISIBLE);
				ps = "<font color=\"#4C6886\">" + ps + "</font>";
				if (count > 1) {
					ps += "  等都喜欢";
				}
				ViewUtils.setText(item.tvPraises, Html.fromHtml(ps));
			}
		}
	}

	/**
	 * Age in whole minutes: under 5 shows "刚刚" and 5 to 59 shows "N分钟前"; 150 minutes shows "2小时前";
	 * 3000 minutes is 50 hours and shows "2天前".
	 */
	private void dealShowTime(ItemView item, BabyRecord value) {
		long createTime = value.getItemCreateTime();
		long delay = (System.currentTimeMillis() - createTime) / 1000 / 60;
		String showTime = "刚刚";
		if (delay >= 5) {
			showTime = delay + "分钟前";
		} 
		if (delay >= 60) {
			delay /= 60;
			showTime = delay + "小时前";
			if (delay >= 24) {
				delay /= 24;
				showTime = delay + "天前";
			}
		}
		ViewUtils.setText(item.tvTime, showTime, context);
	}
	/**
	 * Toggles the current user's praise: if a praise by "我" exists its id is deleted, otherwise a
	 * new praise is created.
	 */
	public void dealActionPraise(final BabyRecordsBean.BabyRecord value) {
		List<BabyRecordsBean.Comment> praises = value.getPraises();
		String ps = "";
		String praisesid= "";
		if (praises != null) {
			for(int index = 0 ;index < praises.size();index++) {
				BabyRecordsBean.Comment p = praises.get(index);
				ps += "，" + p.getUser().getDisplayName();
				if(p.getUser().getDisplayName().equals("我") && praisesid.equals("")){
					praisesid = p.getId();
				}
				
			}
		}
		boolean isPraise = true;
		if(!TextUtils.isEmpty(ps)){
			if(!TextUtils.isEmpty(praisesid)){
				deleteComment(value,praisesid,isPraise);
			}else{
				dealActionPraise(value, isPraise, "","");
			}
		}else{
			dealActionPraise(value, isPraise, "","");
		}
	}
	/**
	 * Deletes one comment or praise by id; the toast appears before the result code is checked.
	 */
	public void deleteComment(final BabyRecordsBean.BabyRecord value,String praisesid, final boolean isPraise) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action",
				"/space/children-growing-space-comment!delete.action");
		params.put("commentIds", praisesid);

		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		mHtReq.reqId = 10000;
		new HtReqPostThread(context, mHtReq, ResultBean.class, new HtCallBack() {
			@Override
			public void onSuccess(HtResp resp, int reqId) {
				PromptUtils.disReqDlog();
				ResultBean res = (ResultBean) resp.bean;
				if(isPraise){
					Toast.makeText(context, "取消赞成功", 0).show();
				}else{
					Toast.makeText(context, "删除评论成功", 0).show();
				}

				// On "100", removes the first entry by "我" from praises or comments (as chosen by
				// isPraise), stores the record in the cache and redraws.
				if ("100".equals(res.getCode())) {
					if(isPraise){
						ArrayList<BabyRecordsBean.Comment> praises = value.getPraises();
						int position = -1;
						for(int index = 0 ;index < praises.size();index++) {
							BabyRecordsBean.Comment p = praises.get(index);
							if(p.getUser().getDisplayName().equals("我")){
								position = index;
								break;
							}
						}
						if(position != -1){
							praises.remove(position);
						}
						value.setPraises(praises);
					}else{
						ArrayList<BabyRecordsBean.Comment> praises = value.getComments();
						int position = -1;
						for(int index = 0 ;index < praises.size();index++) {
							BabyRecordsBean.Comment p = praises.get(index);
							if(p.getUser().getDisplayName().equals("我")){
								position = index;
								break;
							}
						}
						if(position != -1){
							praises.remove(position);
						}
						value.setComments(praises);
					}
					recordsTable.updateRecord(value);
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
	 * Creates a praise (isPraise true) or a comment with the given text and target user id.
	 */
	public void dealActionPraise(final BabyRecordsBean.BabyRecord value,
			final boolean isPraise,String id,final String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action",
				"/space/children-growing-space-comment!create.action");
		params.put("itemId", value.getItemId());
		params.put("model.praise", isPraise);
		params.put("toUserId", id);
		params.put("model.content", content);
		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		new HtReqPostThread(context, mHtReq, CommentBean.class,
				new HtCallBack() {
					@Override
					public void onSuccess(HtResp resp, int reqId) {
						PromptUtils.disReqDlog();
						CommentBean res = (CommentBean) resp.bean;
						if ("100".equals(res.getCode())) {
							// Makes sure both lists exist, then appends the server's returned
							// entries to comments or praises, caches the record and redraws.
							if (value.getComments() == null) {
								ArrayList<BabyRecordsBean.Comment> comments = new ArrayList<BabyRecordsBean.Comment>();
								value.setComments(comments);
							}
							if (value.getPraises() == null) {
								ArrayList<BabyRecordsBean.Comment> Praises = new ArrayList<BabyRecordsBean.Comment>();
								value.setPraises(Praises);
							}
							String msg ="点赞成功";
							if(!isPraise){
								msg = "评论成功";
								value.getComments().addAll(res.getData());
							}else{
								value.getPraises().addAll(res.getData());
							}
							recordsTable.addData(value);
						notifyDataSetChanged();
							Toast.makeText(context, msg, 0).show();
						} else {
							PromptUtils.onHtReqFail(context, ResultBean.class, resp);
						}
					}

					@Override
					public void onFail(HtResp resp, int reqId) {
						PromptUtils.disReqDlog();
						PromptUtils.onHtReqFail(context,
								ResultBean.class, resp);
						super.onFail(resp, reqId);
					}
				}).start();
	}

	@Override
	public int getViewTypeCount() {
		// Header and record rows, matching getItemViewType.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getCount() {
		// Always at least 1, because the header row is shown even when there are no records.
		return list == null ? 1 : list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * One holder type for both layouts; the header fills tvName, btnNew, ivAvatar and llHeadPic,
	 * and record rows fill the rest plus ivAvatar.
	 */
	class ItemView {
		public LinearLayout ll_share;
		public ImageView iv_icon;
		public TextView tv_title;
		public TextView tv_pic_detail;
		public ViewPager vp_grid;
		public LinearLayout ll_dots;

		public TextView tvName;
		public TextView btnNew;
		/** 头像 **/
		public ImageView ivAvatar;
		public LinearLayout llHeadPic;

		public TextView tvTime;
		
		public ImageButton btnGo;
		public Button bt_deletepinglun;
		/** 姓名 **/
		public TextView tvAuthor;
		/** 内容 **/
		public TextView tvContent;
		/** 列表 **/
		public ListView list;
		/** 扩展按钮 **/
		public ImageButton btnTran;
		/** 点赞 **/
		public TextView tvPraises;
		public View llContent, llComment, llPraise, llAction;
		public LinearLayout llList;
		public View llPC;
		public TextView btnComment;
		public TextView btnPraise;
	}

	/**
	 * Per-row page listener that fills the selected page's GridView with up to 9 items and
	 * highlights the matching dot.
	 */
	public class MyPagerChangeAdapter implements OnPageChangeListener{

		boolean isVideo = false;
		public List<View> mListViews;
		public ItemView item;
		public ArrayList<Picture> pics;
		BabyRecordsBean.BabyRecord value;
		public MyPagerChangeAdapter(List<View> listView, ItemView item, ArrayList<Picture> pics) {
			this.mListViews = listView;
			this.item = item;
			this.pics = pics;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		
		public int position;
		public void setPosition(int position){
			this.position = position;
		}
		public void setData(BabyRecordsBean.BabyRecord value){
			this.value = value;
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int index) {
			try {
				Log.e("index", index+"");
				View view = this.mListViews.get(index);
				GridView grid =  (GridView) view.findViewById(R.id.grid);

				
				int currentItem = this.item.vp_grid.getCurrentItem();
				int count = this.item.vp_grid.getAdapter().getCount()-1;
				List<Picture> currentPic;
				// Pages before the last take exactly 9 items; the last takes the rest, so with 20
				// items page 2 uses subList(18, 20).
				if(currentItem < count){
					currentPic = pics.subList(index * 9, index * 9 + 9);
				}else{
					currentPic = pics.subList(index * 9,pics.size());
				}
				int size = currentPic.size();
				// Same cell arithmetic as dealPictures, applied to this page's item count.
				int wCount = size > 3 ? 3
						: size;
				int hCount = (size % 3 == 0) ? size
						/ 3 : size / 3 + 1;
				ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
				int wid = wCount * ivWidth;
				int hei = hCount * ivWidth;
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(wid, hei);
				} else {
					if(isVideo){
						layoutParams.width = wid * 2;
						layoutParams.height = hei * 2;
					}else {
						layoutParams.width = wid;
						layoutParams.height = hei;
					}
				}
				grid.setNumColumns(wCount);
              grid.setLayoutParams(layoutParams);
				SingleImageUrlAdapter imageUrlAdapter = new SingleImageUrlAdapter(
						context, currentPic, 2);
				imageUrlAdapter.isVideo(isVideo);
				grid.setAdapter(imageUrlAdapter);
				// All dots are reset to gray before the selected page's dot turns green.
				int childCount = this.item.ll_dots.getChildCount();
				for (int i = 0; i < childCount; i++) {
					MyRadImageView dot = (MyRadImageView) this.item.ll_dots.getChildAt(i);
					dot.setBackgroundResource(R.drawable.point_gray);
				}
				this.item.ll_dots.getChildAt(index).setBackgroundResource(R.drawable.point_green);
				
				grid.setOnItemClickListener(new OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int poi, long id) {
							if(isVideo){
								Intent intent = new Intent(context, PlayVideo.class);
								String imageUrl = ViewUtils.getImageUrl(MyPagerChangeAdapter.this.pics.get(0).getFileUrl(), MyPagerChangeAdapter.this.pics.get(0).getFileType());
								Log.e("视频地址", imageUrl);
								intent.putExtra("videoUrl", imageUrl);
								context.startActivity(intent);
							}else{
								Intent intent = new Intent(context,
										ImagesActivity.class);
								intent.putExtra("img_type", 2);
								intent.putExtra("img_data", MyPagerChangeAdapter.this.pics);
								// Converts the cell on this page to an index in the full list:
								// page 1, cell 4 gives 13.
								intent.putExtra("img_position", index*9+poi);
								intent.putExtra(
										ImagesActivity.DELETETAG,
										value.canDelete);
								if(context instanceof BabyRecordsActivity){
									BabyRecordsActivity.position = position;
									intent.putExtra("ACTIVITY_FROM", 1);
								}
								context.startActivity(intent);
							}
					}
				});
			} catch (Exception e) {
			}
		}
		
		public void isVideo(boolean isVideo) {
			this.isVideo = isVideo;
		}
		
	}
	/**
	 * Serves a fixed list of prebuilt page views, adding and removing them directly and matching
	 * pages by object identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyViewPagerAdapter(List<View> listView) {
			this.mListViews = listView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(this.mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = this.mListViews.get(position);
			container.addView(view, 0);
			return view;
		}

		@Override
		public int getCount() {
			return this.mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}
}
