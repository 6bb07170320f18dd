/*
 * Binds a class-space feed. Position 0 is a header showing the school, class and unread count from
 * Config.userInfo.babyInfo, and every later position shows record position-1 from list, so the
 * count is list size plus one. Each record row is filled by a chain of deal helpers covering the
 * author, text, praises, comments, the picture or video grid and a per-row action menu. The
 * isActionShow flag on every record is shared state: opening one menu clears it on all records,
 * and notifyDataSetChanged rebinds the rows so that at most one menu stays visible. Praise and
 * comment requests go through dealActionPraise, which merges the server's returned entries into
 * the record and refreshes the list. Other clicks are forwarded to ClassZoneActivity or start the
 * detail, transfer, image and video screens.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.CommentBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecTranSelPicActivity;
import com.lornedor.aibaby.ui.act.mine.ClassRecordDetailActivity;
import com.lornedor.aibaby.ui.act.mine.ClassZoneActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.utils.MyViewUtils;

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

public class CalssZonesAdapter extends BaseAdapter {

	/**
	 * Length in milliseconds of the action menu's open and close scale animations.
	 */
	private static final int SCALE_DURATION = 100;
	private Context context;
	private List<BabyRecordsBean.BabyRecord> list;
	
	public CalssZonesAdapter(Context context, List<BabyRecordsBean.BabyRecord> list) {
		this.context = context;
		this.list = list;
		// 70dp converted to pixels; dealPictures uses it as the height of one grid row of
		// thumbnails.
		ivWidth = DensityUtil.dip2px(context, 70);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemView item = null;
		if(convertView == null){
			item = new ItemView();
			
			// The view type picks the layout: 0 inflates the header and 1 a record row. The holder
			// only gets the fields for that layout, and the others stay null.
			switch (getItemViewType(position)) {
			case 0: 
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_head_class, null);
				View ivHeadPic = convertView.findViewById(R.id.ivHeadPic);
				item.tvSchool = (TextView) convertView.findViewById(R.id.tvSchool);
				item.tvGrade = (TextView) convertView.findViewById(R.id.tvGrade);
				item.btnNew = (TextView) convertView.findViewById(R.id.btnNew);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				MyViewUtils.setActHeadBgSize(ivHeadPic, lp);
				break;

			case 1: 
				convertView = LayoutInflater.from(context).inflate(R.layout.item_baby_record, null);
				item.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				item.btnGo = (ImageButton) convertView.findViewById(R.id.btnGo);
				item.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
				item.grid = (GridView) convertView.findViewById(R.id.grid);
				item.list = (ListView) convertView.findViewById(R.id.list);
				item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
				item.btnTran = (ImageButton) convertView.findViewById(R.id.btnTran);
				item.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				item.tvPraises = (TextView) convertView.findViewById(R.id.tvPraises);
				item.llContent = (View) convertView.findViewById(R.id.llContent);
				item.llComment = (View) convertView.findViewById(R.id.llComment);
				item.llPraise = (View) convertView.findViewById(R.id.llPraise);
				item.llAction = (View) convertView.findViewById(R.id.llAction);
				item.llList = (LinearLayout) convertView.findViewById(R.id.llList);
				item.btnComment = (TextView) convertView.findViewById(R.id.btnComment);
				item.btnPraise = (TextView) convertView.findViewById(R.id.btnPraise);
				
				item.btnGo.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			convertView.setTag(item);
		}else{
			// Recycled views are handed back only for the same view type, so the tag holds a
			// holder filled for this layout.
			item = (ItemView) convertView.getTag();
		}
		
		switch (getItemViewType(position)) {
		case 0: 
			//班级信息
			UserChild babyInfo = Config.userInfo.babyInfo;
			// When babyInfo is null, the header views keep whatever text they already hold.
			if(babyInfo != null){
				//学校名称
				ViewUtils.setText(item.tvSchool, babyInfo.getOrgName(), context);
				//年级班级名称
				ViewUtils.setText(item.tvGrade, babyInfo.getClassName(), context);
				//班级未读消息数
				int classSpace = babyInfo.getClassSpace();
				// A positive count is shown as text, for example 3 gives "收到3条消息"; zero or a
				// negative count hides the button.
				if(classSpace > 0){
					String con = "收到" + classSpace + "条消息";
					ViewUtils.setText(item.btnNew, con, context);
					item.btnNew.setVisibility(View.VISIBLE);
				}else{
					item.btnNew.setVisibility(View.GONE);
				}
			}
			break;

		case 1: 
			//宝宝动态信息
			final BabyRecordsBean.BabyRecord value = list.get(position-1);
			UserInfo cu = value.getCreateUser();
			//头像
			ViewUtils.setPhoneImage(item.ivAvatar, cu.getImgUrl(), cu.getImgType());
			
			//用户名
			ViewUtils.setText(item.tvAuthor, cu.getDisplayName(), context);
			//消息内容
			ViewUtils.setText(item.tvContent, value.getItemContent(), context);
			//显示时间
			dealShowTime(item, value);
			ViewUtils.setText(item.tvTime, value.getItemShowTime(), context);
			//显示点赞
			dealPraise(item, value);
			//评论
			dealComment(item, value, position);
			//九宫格图片
			dealPictures(item, value);
			//显示更多内容
			dealMoreButton(convertView, item, value, position);
			//显示更多按钮,转载等
			dealMoreTranBtn(item, value);
			break;

		default:
			break;
		}
		return convertView;
	}

	/**
	 * A record with no pictures is handed straight to ClassZoneActivity.onClick. Otherwise the
	 * record is sent under the "v" extra to the picture-selection screen. context must be a
	 * ClassZoneActivity or the cast throws.
	 */
	private void dealMoreTranBtn(ItemView item, final BabyRecord value) {
		item.btnGo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<Picture> pics = value.getPics();
				//无图片
				if(pics == null || pics.size() == 0){
					((ClassZoneActivity)context).onClick(v, value);
					return;
				}
				Intent intent = new Intent(context, ClassRecTranSelPicActivity.class);
				intent.putExtra("v", value);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * llAction is stored as the tag of btnTran, btnPraise and btnComment, so each listener reaches
	 * this row's menu through the view it was clicked on.
	 */
	private void dealMoreButton(View view, final ItemView item, final BabyRecord value, final int position) {
		item.btnTran.setTag(item.llAction);
		// Records whose flag is off get their menu hidden; this is how notifyDataSetChanged closes
		// the menus on other rows.
		if(!value.isActionShow){
			item.llAction.setVisibility(View.INVISIBLE);
		}
		
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the row first closes every open menu. Only when none was open does it
				// open the detail screen, so the first tap after opening a menu just dismisses it.
				boolean flag = false;
				for (BabyRecord rec : list) {
					if(rec.isActionShow){
						flag = true;
						rec.isActionShow = false;
					}
				}
				
				//没有显示"更多"时，转到详情界面
				if(!flag){
					Intent intent = new Intent(context, ClassRecordDetailActivity.class);
					intent.putExtra("BASE_INTENT_DATA", value);
					context.startActivity(intent);
				}else{
					// Rebinding applies the cleared flags, which makes every open menu invisible.
					notifyDataSetChanged();
				}
			}
		});
		
		// The praise and comment buttons first hide the row's menu through their tag. Praise then
		// sends the request here, while comment handling is left to ClassZoneActivity.
		item.btnPraise.setTag(item.llAction);
		//赞
		item.btnPraise.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((View)v.getTag()).setVisibility(View.INVISIBLE);
				dealActionPraise(value);
			}
		});
		
		item.btnComment.setTag(item.llAction);
		//评论
		item.btnComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((View)v.getTag()).setVisibility(View.INVISIBLE);
				((ClassZoneActivity)context).onClick(v, value);
			}
		});
		
		//更多按钮
		item.btnTran.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dealActionLinearLayout(value, v);
			}
		});
	}

	/**
	 * Toggles the row's menu, which is found through the tag set in dealMoreButton. All flags are
	 * cleared first, and then only this record's flag is set from the new visibility, so after
	 * notifyDataSetChanged at most this row's menu is shown.
	 */
	private void dealActionLinearLayout(BabyRecord value, View v) {
		View llAction = (View) v.getTag();
		
		//设置显示"更多"
		for (BabyRecord rec : list) {
			rec.isActionShow = false;
		}
		if(llAction.getVisibility() == View.INVISIBLE){
			llAction.setVisibility(View.VISIBLE);
		    // Scales X from 0 to 1 with the pivot at the view's right edge (pivotX 1 relative to
		    // self), so the menu grows leftward over SCALE_DURATION ms while Y stays at full size.
		    ScaleAnimation animation = new ScaleAnimation
		    		(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		    animation.setInterpolator(new AccelerateInterpolator());
		    animation.setDuration(SCALE_DURATION);
		    llAction.startAnimation(animation);
		}else{
			llAction.setVisibility(View.INVISIBLE);
        	// The reverse animation: X shrinks from 1 to 0 toward the right edge.
        	ScaleAnimation animation = new ScaleAnimation
					(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			llAction.startAnimation(animation);
		}
		value.isActionShow = llAction.getVisibility() == View.VISIBLE;
		
		notifyDataSetChanged();
	}

	/**
	 * Writes the shared pics and isVideo fields as scratch values for the row being bound, so
	 * after the call they hold this row's media.
	 */
	private void dealPictures(final ItemView item, final BabyRecord value) {
		pics = value.getPics();
		isVideo = false;
		// Videos are used only when there are no pictures. When both are null the grid is
		// emptied.
		if(pics == null || pics.size() == 0)
		{
			//无图
			pics = value.videos;
			isVideo = true;
		}
		
		if(pics != null){
			// Height is one ivWidth per started row of three, plus one row. For example, 2
			// pictures give 2/3+1 = 1 row, and 4 pictures give 4/3+1 = 2 rows, which is 140dp in
			// pixels.
			LayoutParams layoutParams = item.grid.getLayoutParams();
			if(layoutParams == null){
				layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (pics.size()/3+1)*ivWidth);
			}else{
				layoutParams.height = (pics.size()/3+1)*ivWidth;
			}
			
			item.grid.setLayoutParams(layoutParams);
			// Each bind gives the grid a fresh adapter for this record's list, so a recycled row
			// does not keep another record's thumbnails.
			item.grid.setAdapter(new SingleImageUrlAdapter(context, pics, 2));
			item.grid.setNumColumns(3);
			//本条动态自己的图片/视频，点击时不受其它条目影响
			final ArrayList<Picture> itemPics = pics;
			final boolean itemIsVideo = isVideo;
			item.grid.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// For videos, the first entry is played whichever cell was tapped; its URL is
					// built by ViewUtils.getImageUrl from the file URL and type.
					if(itemIsVideo)
					{		
						//播放视频
						Intent intent = new Intent(context, PlayVideo.class);
						String imageUrl = ViewUtils.getImageUrl(itemPics.get(0).getFileUrl(), itemPics.get(0).getFileType());
						intent.putExtra("videoUrl", imageUrl);
						context.startActivity(intent);	
					}
					else{
						//无视频
						Intent intent = new Intent(context, ImagesActivity.class);
						// Images open in ImagesActivity with the whole list and the tapped index,
						// so the viewer starts at that picture.
						intent.putExtra("img_type", 2);
						intent.putExtra("img_data", itemPics);
						intent.putExtra("img_position", position);
						context.startActivity(intent);
					}
					
				}
			});
		}else{
			// Clearing both the adapter and the listener stops a recycled row from showing or
			// opening a previous record's media.
			item.grid.setAdapter(null);
			item.grid.setOnItemClickListener(null);
		}
	}

	/**
	 * The comment list is rebuilt on every bind; removeAllViews drops the rows added for whichever
	 * record this view showed before.
	 */
	private void dealComment(final ItemView item, final BabyRecord value, final int position) {
		List<Comment> comments = value.getComments();
		if(comments == null || comments.size() == 0){
			item.llComment.setVisibility(View.GONE);
		}else{
			item.llComment.setVisibility(View.VISIBLE);
			item.llList.removeAllViews();
			
			for (int i=0; i<comments.size(); i++) 
			{
				Comment comment = comments.get(i);
				final Comment comments2 = comment;
				final int positionIndex = i;
				View comView = View.inflate(context, R.layout.item_record_reply_list, null);
				TextView tvName = (TextView) comView.findViewById(R.id.tvName);
				
				//用户名
				String display = comment.getUser().getDisplayName();
				// Names are wrapped in a font tag for Html.fromHtml, so a reply reads as "A 回复
				// B：text" with both names coloured.
				display = "<font color=\"#4C6886\">" + display + "</font>";
				
				UserInfo toUser = comment.getToUser();
				//回复某人
				if(toUser != null){
					String toUname = toUser.getDisplayName();
					toUname = "<font color=\"#4C6886\">" + toUname + "</font>";
					display += " 回复 " + toUname;
				}
				
				ViewUtils.setText(tvName, Html.fromHtml(display +"："+ comment.getContent()));
				
				//评论
				comView.setOnClickListener(new OnClickListener() {
					
					// Passes the adapter position (header included), this comment's index, the
					// record and the commenter to ClassZoneActivity.
					@Override
					public void onClick(View v) {
						((ClassZoneActivity)context).onClick(position, positionIndex, value, comments2.getUser());
					}
				});
				item.llList.addView(comView);
			}
		}
	}

	/**
	 * Each praiser's name gets a leading "，", and the first separator is then stripped. For
	 * example, A and B give "，A，B" and then "A，B"; a count of 2 appends "  等都喜欢", while a single
	 * praiser gets no suffix.
	 */
	private void dealPraise(final ItemView item, BabyRecord value) 
	{
		List<Comment> praises = value.getPraises();
		String ps = "";
		/*如果没有点赞，隐藏点赞列表*/
		if(praises == null || praises.size()==0){
			item.llPraise.setVisibility(View.GONE);
		}else{
			int count = 0;
			for (Comment p : praises) {
				ps += "，" + p.getUser().getDisplayName();
				++count;
			}
			if(ps.length() > 1){
				ps = ps.substring(1);
			}
			if(TextUtils.isEmpty(ps)){
				item.llPraise.setVisibility(View.GONE);
				return;
			}
			
			item.llPraise.setVisibility(View.VISIBLE);
			ps = "<font color=\"#4C6886\">" + ps + "</font>";
			if(count > 1)
				ps += "  等都喜欢";
			ViewUtils.setText(item.tvPraises, Html.fromHtml(ps));
		}
	}

	private void dealShowTime(final ItemView item, BabyRecord value) {
		long createTime = value.getItemCreateTime();
		String showTime = DateUtils.getShowTime(createTime);
		ViewUtils.setText(item.tvTime, showTime, context);
	}

	/**
	 * 点赞
	 * @param value 作用的消息动态
	 */
	public void dealActionPraise(BabyRecord value) {
		dealActionPraise(value, true, "", "");
	}
	
	/**
	 * 评论或点赞时使用的加载方法
	 * @param value
	 * @param isPraise
	 * @param id
	 * @param content
	 */
	
	public void dealActionPraise(final BabyRecord value, final boolean isPraise, String id, 
			String content) 
	{		
		// url_action names the server action, and model.praise selects a praise or a comment.
		// toUserId and model.content carry the reply target and the text, both of which are empty
		// for a plain praise.
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("url_action", "/space/class-space-comment!create.action");
		
		params.put("itemId", value.getItemId());
		params.put("model.praise", isPraise);
		params.put("toUserId",id);
		params.put("model.content", content);
		
		HtReq mHtReq = new HtReq();
		mHtReq.params = params;
		
		// This progress dialog is dismissed in both the success and failure callbacks.
		PromptUtils.showReqDlog(context);
		new HtReqPostThread(context, mHtReq, CommentBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int id) {
				PromptUtils.disReqDlog();
				
				CommentBean res = (CommentBean) resp.bean;
				
				// Only code "100" counts as success. The returned entries are appended to the
				// record's comments or praises in place, so the list refreshes without refetching.
				if("100".equals(res.getCode())){
					//成功更新list
					String msg = "点赞成功";
					if(!isPraise){
						msg = "评论成功";
						value.getComments().addAll(res.getData());
					}else
						value.getPraises().addAll(res.getData());
					
					notifyDataSetChanged();
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}else{
					//请求失败
					PromptUtils.onHtReqFail(context, ResultBean.class, resp);
				}
			}

			@Override
			public void onFail(HtResp resp, int id) {
				PromptUtils.disReqDlog();
				
				PromptUtils.onHtReqFail(context, ResultBean.class, resp);
				
				super.onFail(resp, id);
			}
		}).start();
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types, matching the header and record values returned by getItemViewType.
		return 2;
	}
	
	//第0项为班级信息头部，其余为动态
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}
	
	@Override
	public int getCount() {
		// A null list still yields one row, the header.
		return list == null ? 1 : list.size()+1;
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	//*** 缓存类 *****/

	class ItemView{
		public TextView tvTime;
		public ImageButton btnGo;
		public TextView tvAuthor;
		public GridView grid;
		public ImageView ivAvatar;
		public ImageButton btnTran;
		public TextView tvName;
		public TextView tvContent;
		public TextView tvPraises;
		public View llContent;
		public View llComment;
		public View llPraise;
		public LinearLayout llList;
		public ListView list;
		public View llAction;
		public TextView btnComment;
		public TextView btnPraise;
		
		//head
		public TextView tvSchool;
		public TextView tvGrade;
		public TextView btnNew;
	}
	
	/**
	 * Scratch state written by dealPictures; its click listener copies these into final locals
	 * instead of reading the fields at click time.
	 */
	ArrayList<Picture> pics;
	boolean isVideo = false;
	int ivWidth;
}
