/*
 * Shows one space record in detail: the author's avatar and name, the content and time, praises,
 * comments, a paged grid of pictures or videos, and a share card. From this screen the user can
 * praise, comment, reply, delete comments or the record, and forward it. The intent may carry a
 * record object, a message or a plain id. Each of these leads to getData, which fetches the record
 * from the server, and dealItem then redraws every section from mRecData. Praise and comment
 * requests change mRecData in place and redraw only their own section. The type field records what
 * happened, so that finish can report the record back and update the local cache.
 */
package com.lornedor.aibaby.ui.act.mine;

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
import android.widget.GridView;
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
import com.lornedor.aibaby.model.bean.MessageCenterBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.parser.ParseMsgUtil;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.ImagesActivity;
import com.lornedor.aibaby.ui.act.counselingclass.CounselingClassAct;
import com.lornedor.aibaby.ui.act.counselingclass.SystemSelfShareAct;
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
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state lives in mRecData and the shared view holder mView. Each deal* method reads the record
 * and rebinds one area of mView.
 */
public class ClassRecordDetailActivity extends MyBaseActivity{
	/**
	 * Outcome flag read by finish: 0 means nothing was deleted, 1 means the record itself was
	 * deleted, 2 means a praise or comment was deleted.
	 */
	int type=0;
	private RecordDetailView mView;
	private BabyRecordsBean.BabyRecord mRecData;
	private BottomEditManager bottomEditManager;
	/**
	 * Side length in pixels of one grid cell, converted from 70dp. Every grid width and height
	 * below is a multiple of it.
	 */
	int ivWidth;
	public static final String RES_2_REC_LIST = "res_2_rec_list";//传递到上个activity的记录信息
	/**
	 * Set only when the extra is a message and no record id was found. getData uses it to pick the
	 * view action.
	 */
	MessageCenterBean.Message message;
	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new RecordDetailView(mAct);
		// Only the visibility is set here. The click behaviour is attached in dealMoreTranBtn,
		// once a record is known.
		mView.btnGo.setVisibility(View.VISIBLE);
		setContentView(mView.view);
		topManager.init("记录详情");
		ivWidth=DensityUtil.dip2px(mAct, 70);
		// Holds the comment input box. It is shared by the touch handlers below and by replay.
		bottomEditManager=new BottomEditManager(mAct);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try{
			// Only a string id is read here. mRecData or message from the earlier intent still
			// choose the action URL in getData.
			String id = intent.getStringExtra("BASE_INTENT_DATA");
			getData(id);
		}catch(Exception e){
		}
	}
	@Override
	public void setListener() {
		super.setListener();
		// dealItem replaces this listener through dealMoreButton. Once a record is drawn, a tap on
		// the root hides the action panel instead of the edit box.
		mView.view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bottomEditManager.hide();
			}
		});
		
		mView.sl.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag=false;
				// Only a touch-down while the edit box is showing is consumed. Returning true
				// keeps the tap that closes the box from also scrolling.
				if(event.getAction()==MotionEvent.ACTION_DOWN&&bottomEditManager.isShow()){
					bottomEditManager.hide();
					flag=true;
				}
				return flag;
			}
		});
		String id="";
		// The same extra key is tried three ways, each guarded separately. For example, if the
		// extra is a String, the BabyRecord cast throws, then the Message cast throws, and the
		// string read below finally supplies the id.
		try{
			mRecData = (BabyRecordsBean.BabyRecord) getIntent().getSerializableExtra("BASE_INTENT_DATA");
			id=mRecData.getItemId();
			// A passed-in record is drawn at once from its own data. The server copy fetched below
			// then replaces it.
			dealItem();
		}catch(Exception e){}
		try{
			if(StrUtils.isNull(id)){
				message = (MessageCenterBean.Message) getIntent().getSerializableExtra("BASE_INTENT_DATA");
				id=message.getItemId();
			}
		}catch(Exception e){
		}
		
		if(TextUtils.isEmpty(id)){
			id=getIntent().getStringExtra("BASE_INTENT_DATA");
		}
		// The record is refetched however the id was found, even when no id was found at all.
		getData(id);
	}
	/**
	 * spaceType 1 and 3 use the growing-space view action, 2 uses the class-space one. A message
	 * of item type 2 uses the class-space action and any other the growing-space one; with neither,
	 * the class-space action is used. Only the first returned record is shown.
	 */
	private void getData(String id) {
		Map<String, Object> params=new HashMap<String,Object>();
		// A record with a spaceType other than 1, 2 or 3 puts no url_action into the request.
		if(mRecData!=null){
		  if(mRecData.spaceType==1){
			 params.put("url_action", "/space/children-growing-space-item!view.action"); 
		  }else if(mRecData.spaceType==2){
			  params.put("url_action", "/space/class-space-item!view.action"); 
		  }else if(mRecData.spaceType==3){
			  params.put("url_action", "/space/children-growing-space-item!view.action"); 
		  }
		}else if(message != null){
				if(message.getItemType()==2){
				  params.put("url_action", "/space/class-space-item!view.action"); 
				}else{
				  params.put("url_action", "/space/children-growing-space-item!view.action"); 
				}
		}else{
			params.put("url_action", "/space/class-space-item!view.action");
		}
		params.put("itemId", id);
		request(false, params, BabyRecordsBean.class, new OnReqBackListener() {
			
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				BabyRecordsBean bean=(BabyRecordsBean)res;
				List<BabyRecord> data = bean.getData();
				// A null or empty result leaves the screen as it is. Only the first record is
				// used.
				if(data!=null && data.size()>0){
					mRecData=data.get(0);
					dealItem();
				}
			}
		});
	}
	/**
	 * Redraws every section from mRecData. It runs again for each fresh server copy, which is why
	 * the comment list and the grid clear their views before refilling. It needs mRecData and its
	 * create user to be non-null.
	 */
	private void dealItem() {
		UserInfo cu = mRecData.getCreateUser();
		if(!TextUtils.isEmpty(cu.getImgUrl())){
			ViewUtils.setImage(mView.ivAvatar, cu.getImgUrl(),cu.getImgType());
		}else{
			// Sex 1 gets the dad picture. Any other value gets the mammy picture.
			if(cu.getSex()==1){
				mView.ivAvatar.setImageResource(R.drawable.icon_avatar_dad_pic);
			}else{
				mView.ivAvatar.setImageResource(R.drawable.icon_avatar_mammy_pic);
			}
		}
		ViewUtils.setText(mView.tvAuthor, cu.getDisplayName(),this);
		ViewUtils.setText(mView.tvContent, ParseMsgUtil.convetToHtml(mRecData.getItemContent(),this));
		dealShowTime(mView.tvTime,mRecData);
	    ViewUtils.setText(mView.tvTime, mRecData.getItemShowTime(),this);
		if(mRecData.canDelete){//判断是否可删除记录
			
			mView.bt_deletepinglun.setVisibility(View.VISIBLE);
			// The listener reads the mRecData field when clicked, so it always deletes the record
			// currently shown.
			mView.bt_deletepinglun.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteItem(mRecData);
				}
			});
		}else{
			mView.bt_deletepinglun.setVisibility(View.GONE);
		}
		dealPraise(mRecData);
		dealComment(mRecData);
		dealPictures(mRecData);
		dealShare(mRecData);
		dealMoreButton(mRecData);
		dealMoreTranBtn(mRecData);
	}
	/**
	 * Asks for confirmation, then sends the item delete request. The server message is toasted
	 * whatever the code. Only code "100" removes the record from the cache, sets type 1 so that
	 * finish returns 201, and closes the screen.
	 */
	public void deleteItem(final BabyRecord value){
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle("提示");
		builder.setMessage("确定删除吗？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			Map<String, Object> params=new HashMap<String,Object>();
			params.put("url_action", "/space/children-growing-space-item!delete.action");
			params.put("itemIds", value.getItemId());
			request(true, params, ResultBean.class, new OnReqBackListener() {
				
				@Override
				public void onReqSuccess(int reqId, ResultBean res) {
					if(res!=null){
						if(!TextUtils.isEmpty(res.msg)){
							toast(res.msg);
						}
						if(res.code.equals("100")){
							CacheClassZoneTable cacheClassZoneTable=new CacheClassZoneTable(mAct);
							cacheClassZoneTable.delData(value.getItemId());
							type=1;
							finish();
						}
						
					}
				}
				});
			    }
		}).show();
	}
	/**
	 * The share card is visible only when shareFromUrl is non-empty. The click listener is
	 * attached either way, but a gone card cannot be tapped.
	 */
	private void dealShare(final BabyRecord value) {
		if(!TextUtils.isEmpty(value.shareFromUrl)){
			mView.ll_share.setVisibility(View.VISIBLE);
			if(!TextUtils.isEmpty(value.shareFromDesc)){
				mView.tv_title.setText(value.shareFromDesc);
			}
			// The icon is loaded even when the description is empty, in which case the title keeps
			// its previous text.
			ImageLoader.getInstance().displayImage(value.shareFromImgUrl,mView.iv_icon);
		}else{
			mView.ll_share.setVisibility(View.GONE);
		}
		mView.ll_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mAct,CounselingClassAct.class);
				intent.putExtra(CounselingClassAct.actionTypeTag,CounselingClassAct.actionLook);
				intent.putExtra(CounselingClassAct.urlTag,value.shareFromUrl);
				intent.putExtra("BASE_INTENT_DATA",value);
				startActivity(intent);
			}
		});
	}
	/**
	 * For records whose author label is not "我": if shareFromImgUrl is null and the record has
	 * neither pictures nor videos, the tap does nothing. Otherwise, a record without shareFromUrl
	 * opens the picture-selection screen for result 2001, and a shared record opens the share
	 * screen.
	 */
	private void dealMoreTranBtn(final BabyRecord value){
		mView.btnGo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Picture> pics = value.getPics();
				if(pics==null || pics.size()==0){
					pics=value.videos;
				}
				// The author label "我" marks the user's own record. Tapping it does nothing.
				if(!mView.tvAuthor.getText().toString().equals("我")){//不是我的记录
					if(value.shareFromImgUrl==null){
						if(!TextUtils.isEmpty(value.shareFromUrl)){
							mView.btnGo.setClickable(true);
							if(pics==null || pics.size()==0){
								return;
							}
						}else{
							if(pics==null || pics.size()==0){//没有图片
								return;
							}
						}
					}
					
					if(TextUtils.isEmpty(value.shareFromUrl)){
						Intent intent = new Intent(mAct,ClassRecTranSelPicActivity.class);//转载记录
						intent.putExtra("v",value);
						mAct.startActivityForResult(intent,2001);
					}else{
						Intent intent=new Intent(mAct,SystemSelfShareAct.class);
						intent.putExtra("weburlTag",value.shareFromUrl);
						intent.putExtra("imageUrlTag",value.shareFromImgUrl);
						// shareFromType 31 is labelled 资讯, and any other type 空中课堂.
						intent.putExtra("srcTypeTag",(value.shareFromType==31?"资讯":"空中课堂"));
						intent.putExtra("descTag",value.shareFromDesc);
						intent.putExtra("titleTag",value.shareFromDesc);
						mAct.startActivity(intent);
					}
				}
			}
		});
	}
	/**转载记录*/
	private void transRecord(BabyRecord value) {
		Map<String, Object> params=new HashMap<String,Object>();
		params.put("url_action", "/space/class-space-item!share.action");
		params.put("itemId", value.getItemId());
		// Config.userInfo.babyInfo must be set before this runs. The current child's id is sent
		// with the item id.
		params.put("childId", Config.userInfo.babyInfo.getId());
		request(params, ResultBean.class, new OnReqBackListener() {
			
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				toast("转发成功");
			}
			@Override
			public void onReqFail(int reqId, HtResp res) {
				super.onReqFail(reqId, res);
				PromptUtils.onHtReqFail(mAct, ResultBean.class, res);
			}
		});
	}
	/**
	 * Counts whole minutes since creation. Under 5 minutes it shows 刚刚, and 5 to 59 show N分钟前.
	 * From 60 minutes the value becomes hours: 90 minutes gives 1小时前. From 24 hours it becomes
	 * days: 1500 minutes is 25 hours, which gives 1天前. A creation time in the future gives a
	 * negative count, which shows 刚刚.
	 */
	private void dealShowTime(TextView tvTime, BabyRecord value) {
		long createTime = value.getItemCreateTime();
		long cha = (System.currentTimeMillis()-createTime)/1000/60;
		String showTime = "刚刚";
		if (cha >= 5) {
			showTime = cha + "分钟前";
		}
		if (cha >= 60) {
			cha = cha / 60;
			showTime = cha + "小时前";
			if (cha >= 24) {
				cha = cha / 24;
				showTime = cha + "天前";
			}
		}
		ViewUtils.setText(tvTime, showTime,this);
	}
	/**处理更多处的按钮*/
	private void dealMoreButton(final BabyRecord value){
		// Each button's tag points at the action panel, so its listener can reach the panel
		// through v.getTag().
		mView.btnTran.setTag(mView.llAction);
		// isActionShow is stored on the record so that the panel state survives a redraw. When it
		// is false the panel is hidden here, and it is never shown here.
		if(!value.isActionShow){
			mView.llAction.setVisibility(View.INVISIBLE);
		}
		// Replaces the root listener set in setListener. A tap outside now only closes the action
		// panel.
		mView.view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mView.llAction.getVisibility()==View.VISIBLE){
					mView.llAction.setVisibility(View.INVISIBLE);
				}
			}
		});
		mView.btnPraise.setTag(mView.llAction);
		mView.btnPraise.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((View)v.getTag()).setVisibility(View.INVISIBLE);
				dealActionPraise(value);
			}
		});
		mView.btnComment.setTag(mView.llAction);
		mView.btnComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((View)v.getTag()).setVisibility(View.INVISIBLE);
				replay(value,null);
			}
		});
		mView.btnTran.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dealActionLinearLayout(value,v);
			}
		});
	}
	
	/**
	 * Sets the praise button to 取消赞 if any named praiser is "我" and to 赞 otherwise. It then
	 * toggles the panel with a 100ms horizontal scale and saves the new visibility into
	 * isActionShow.
	 */
	private void dealActionLinearLayout(final BabyRecord value,View v){
		View llAction=(View) v.getTag();
		List<Comment> praises = value.getPraises();
		String ps = "";
		boolean isPriased=false;
		if (praises != null){
			for (Comment p : praises) {
				// Praises without a user are skipped here and do not count toward the label.
				if(p.getUser()==null){
					continue;
				}
				if(!TextUtils.isEmpty(p.getUser().getDisplayName())){
					ps += "，" + p.getUser().getDisplayName();
				}
				if(!TextUtils.isEmpty(p.getUser().getDisplayName())&&p.getUser().getDisplayName().equals("我")&&!isPriased){
					isPriased=true;
				}
			}
		}
		TextView tv=(TextView) llAction.findViewById(R.id.btnPraise);
		if(!TextUtils.isEmpty(ps)){
			if(isPriased){
				tv.setText("取消赞");
			}else{
				tv.setText("赞");
			}
		}else{
			tv.setText("赞");
		}
		if(mView.llAction.getVisibility()==View.INVISIBLE){
			mView.llAction.setVisibility(View.VISIBLE);
			// The scale runs from 0 to 1 in x only, with the pivot at the right edge, so the panel
			// grows leftward toward the button. The hide animation below reverses it.
			ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF,0.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			mView.llAction.startAnimation(animation);
		}else{
			mView.llAction.setVisibility(View.INVISIBLE);
			ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF,0.0f);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setDuration(SCALE_DURATION);
			mView.llAction.startAnimation(animation);
		}
		value.isActionShow=mView.llAction.getVisibility()==View.VISIBLE?true:false;
			
	}
	/**
	 * Toggles the user's praise. The first praise whose name is "我" is deleted by its index;
	 * otherwise a new praise is created. Because every entry adds a "，" prefix, ps is non-empty
	 * whenever the list has entries. A null or empty list therefore always leads to creation.
	 */
	public void dealActionPraise(BabyRecord value) {
		List<Comment> praises = value.getPraises();
		String ps = "";
		int praisesid = -1;
		if (praises != null)
			for (int index=0 ; index<praises.size() ; index++) {
				Comment p = praises.get(index);
				ps += "，" + p.getUser().getDisplayName();
				if(p.getUser().getDisplayName().equals("我")&&praisesid==-1){//我也点过赞
					//已经点过了赞
					praisesid=index;
				}
			}
		if (!TextUtils.isEmpty(ps)){
			if(praisesid!=-1){//我点过赞,可删除
				deleteComment(praisesid,true);
			}else{//还没点过赞时可点赞
				dealActionPraise(value, true, "","");
			}
		}else{//没人点赞时可点赞
			dealActionPraise(value, true, "","");
		}
	}
	
	/**
	 * A praise is removed at once. A comment needs confirmation in a dialog first.
	 */
	public void deleteComment(final int position,final boolean isPraise){
		if(isPraise){
			delete(position, isPraise);
		}else{
			android.content.DialogInterface.OnClickListener lis=new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delete(position,isPraise); 
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
			builder.setTitle("提示");
			builder.setMessage("确定删除该条评论吗？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定", lis).show();
		}
	}
	/**
	 * Sends the comment delete request, using the class-space action for spaceType 2 and the
	 * growing-space action otherwise. position must be a valid index into mRecData's praises or
	 * comments, whose id is sent.
	 */
	private void delete(final int position, final boolean isPraise) {
		Map<String, Object> params=new HashMap<String,Object>();
		if(mRecData.spaceType!=2){
			params.put("url_action", "/space/children-growing-space-comment!delete.action");
		}else{
			params.put("url_action", "/space/class-space-comment!delete.action");
		}
		if(isPraise){
			params.put("commentIds", mRecData.getPraises().get(position).getId());
		}else{
			params.put("commentIds", mRecData.getComments().get(position).getId());
		}
		
		HtReq mHtReq=new HtReq();
		mHtReq.params=params;
		mHtReq.reqId=10000;
		new HtReqPostThread(mAct, mHtReq, ResultBean.class, new HtCallBack() {
			
			@Override
			public void onSuccess(HtResp resp, int reqId) {
				PromptUtils.disReqDlog();
				ResultBean res=(ResultBean)resp.bean;
				// Only code "100" changes local state. Any other code is ignored silently.
				if ("100".equals(res.getCode())) {
					if(isPraise){
						Toast.makeText(mAct, "取消点赞成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mAct, "删除评论成功", Toast.LENGTH_SHORT).show();
					}
					if(isPraise){
						// This local position shadows the parameter. The praise removed locally is
						// the first entry named "我", which is found again by searching, not taken
						// from the index that was sent.
						ArrayList<Comment> praises = mRecData.getPraises();
						int position=-1;
						for(int index=0;index<praises.size();index++){
							Comment p = praises.get(index);
							if(p.getUser().getDisplayName().equals("我")){
								position=index;
								break;
							}
						}
						if(position!=-1){
							praises.remove(position);
						}
						mRecData.setPraises(praises);
					}else{
						ArrayList<Comment> praises = mRecData.getComments();
						praises.remove(position);
						mRecData.setComments(praises);
					}
					
					// After the local list changes, the cached record is updated and only the
					// affected section is redrawn. type 2 makes finish return 200 without
					// re-adding the record to the cache.
					CacheClassZoneTable cacheClassZoneTable=new CacheClassZoneTable(mAct);
					cacheClassZoneTable.updateRec(mRecData);
					if (!isPraise){
						dealComment(mRecData);
					}else{
						dealPraise(mRecData);
					}
					type=2;
				}
			}
			@Override
			public void onFail(HtResp resp, int reqId) {
				super.onFail(resp, reqId);
			}
		}).start();
	}
	/**
	 * Creates a praise (isPraise true, with empty id and content) or a comment. For a comment, id
	 * is the replied-to user, or empty for a top-level comment. The server returns the new entries
	 * in data. They are appended to mRecData's list and that section is redrawn.
	 */
	public void dealActionPraise(final BabyRecord value,final boolean isPraise, String id, String content) {
		Map<String, Object> params=new HashMap<String,Object>();
		if(value.spaceType!=2){
			params.put("url_action", "/space/children-growing-space-comment!create.action");
		}else{
			params.put("url_action", "/space/class-space-comment!create.action");
		}
		params.put("itemId", value.getItemId());
		// model.praise tells the server whether the new entry is a praise or a comment.
		params.put("model.praise", isPraise);
		params.put("toUserId", id);
		params.put("model.content", content);
		HtReq mHtReq=new HtReq();
		mHtReq.params=params;
		new HtReqPostThread(mAct, mHtReq, CommentBean.class, new HtCallBack() {
			@Override
			public void onSuccess(HtResp resp, int reqId) {
				CommentBean res=(CommentBean)resp.bean;
				if ("100".equals(res.getCode())) {
					String msg = "点赞成功";
					if (!isPraise) {
						msg = "评论成功";
						mRecData.getComments().addAll(res.getData());
						dealComment(mRecData);
					}else{
						// The praise list may be null on a record nobody has praised yet, so it is
						// created before appending.
						if (mRecData.getPraises() == null)
							mRecData.setPraises(new ArrayList<Comment>());
						mRecData.getPraises().addAll(res.getData());
						dealPraise(mRecData);
					}
					toast(msg);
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
	 * Pictures are preferred, and videos are used only when there are no pictures. Items are split
	 * into pages of 9, with one dot per page, and the dots are shown only above 9 items. With 4
	 * pictures, the grid is 3 cells wide and 2 high. With 10 pictures, there are 2 pages, 2 dots
	 * and a 3×3 pager.
	 */
	private void dealPictures(BabyRecord value) {
		ArrayList<Picture> pics = value.getPics();
		boolean isVideo=false;
		if(pics==null || pics.size()==0){
			pics=value.videos;
			isVideo=true;
		}
		if (pics == null || pics.size()==0) {
			mView.vp_grid.setVisibility(View.GONE);
			return;
		}
		int picSize = pics.size();
		mView.ll_dots.setVisibility(View.GONE);
		if(picSize>9){
			mView.ll_dots.removeAllViews();
			mView.ll_dots.setVisibility(View.VISIBLE);
		}
		
		mView.vp_grid.removeAllViews();
		if (pics != null && picSize!= 0) {
			if(!isVideo){
				mView.tv_pic_detail.setVisibility(View.VISIBLE);
				// The upload count line is shown only for pictures, not videos.
				mView.tv_pic_detail.setText(new StringBuilder("上传").append(picSize).append("张图片到班级空间").toString());
			}
			mView.vp_grid.setVisibility(View.VISIBLE);
			mView.vp_grid.removeAllViews();
			ViewGroup.LayoutParams layoutParams = mView.vp_grid.getLayoutParams();
			
			if(pics.size()<=9){
				// Up to 3 columns, with rows rounded up. For example, 2 items give 2×1 cells and 7
				// give 3×3.
				int wCount=picSize>2?3:picSize;
				int hCount=picSize%3==0?picSize/3:picSize/3+1;
				int wid=wCount*ivWidth;
				int hei=hCount*ivWidth;
				if(layoutParams==null){
					// Fresh params are not doubled for videos. Only existing params get the
					// doubled video size.
					layoutParams= new ViewGroup.LayoutParams(wid, hei);
				}else{
					if(isVideo){
						layoutParams.width=wid*2;
						layoutParams.height=hei*2;
					}else{
						layoutParams.width=wid;
						layoutParams.height=hei;
					}
				}
			}else{
				layoutParams.height=ivWidth*3;
				layoutParams.width=ivWidth*3;
			}
			mView.vp_grid.setLayoutParams(layoutParams);
			List<View> listView = null;
			// Page count is picSize divided by 9, rounded up. For example, 9 gives 1 page and 19
			// gives 3.
			int count=picSize%9==0?picSize/9:picSize/9+1;
			listView = new ArrayList<View>();
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			
			mView.ll_dots.removeAllViews();
			for(int i=0;i<count;i++){
				View view = layoutInflater.inflate(R.layout.viewpager_grid, null);
				listView.add(view);
				// Each page gets one 15-pixel gray dot. onPageSelected turns the current page's
				// dot green.
				MyRadImageView dot=new MyRadImageView(this);
				ViewGroup.LayoutParams layoutParams2 = dot.getLayoutParams();
				if(layoutParams2==null){
					layoutParams2=new ViewGroup.LayoutParams(15, 15);
				}
				dot.setBackgroundResource(R.drawable.point_gray);
				layoutParams2.width=15;
				layoutParams2.height=15;
				dot.setPadding(10, 0, 10, 0);
				dot.setLayoutParams(layoutParams2);
				mView.ll_dots.addView(dot);
			}
			MyViewPagerAdapter adapter = new MyViewPagerAdapter(listView);
			mView.vp_grid.setAdapter(adapter);
			MyPagerChangeAdapter pagerChangeAdapter = new MyPagerChangeAdapter(listView,pics);
			pagerChangeAdapter.isVideo(isVideo);
			mView.vp_grid.setOnPageChangeListener(pagerChangeAdapter);
			// A page's grid is filled only in onPageSelected, so the first page is filled by
			// calling it directly.
			pagerChangeAdapter.onPageSelected(0);
		} else {
			mView.vp_grid.setVisibility(View.GONE);
		}
	}
	
	/**回复或是删除评论，根据用户身份*/
	private void replyComment(final BabyRecord value, UserInfo toUser, final int position) {
		// A comment without an author falls into the delete path, the same as the user's own
		// comment.
		if(toUser==null){
			deleteComment(position,false);
			return;
		}
		if(TextUtils.isEmpty(toUser.getDisplayName())){
			replay(value,toUser);
			return;
		}
		if(!toUser.getDisplayName().equals("我")){//不是我说的话
			replay(value,toUser);
		}else{//是我说的话
			deleteComment(position,false);
		}
	}
	
	/**对他人进行回复或发表评论*/
	private void replay(final BabyRecord value,final UserInfo toUser) {
		bottomEditManager.show(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is converted for the server before the emptiness check. On empty input
				// a toast appears and the box stays open.
				String content=EmojiParseUtils.sendToServer(bottomEditManager.etCon.getText().toString(),mAct);
				if(isNull(content)){
					toast("评论内容不能空");
					return;
				}
				bottomEditManager.hide();
				// An empty toUserId makes a top-level comment. Otherwise the comment is a reply to
				// that user.
				dealActionPraise(value, false,toUser==null?"":toUser.getUserId(),content);
				return;
			}
		},toUser==null?"评论":"回复"+toUser.getDisplayName());
	}
	
	/**
	 * Rebuilds the whole comment list on each call. Each row reads "name 回复 toName:content",
	 * without the reply part when there is no target user. The row index passed on a tap matches
	 * mRecData's comment list, which delete uses. An empty list hides only the comment block,
	 * leaving llPC as it was.
	 */
	private void dealComment(final BabyRecord value) {
		List<Comment> comments = value.getComments();
		if (comments == null || comments.size()==0) {
			mView.llComment.setVisibility(View.GONE);
		} else{
			mView.llPC.setVisibility(View.VISIBLE);
			mView.llComment.setVisibility(View.VISIBLE);
			mView.llList.removeAllViews();
			value.getCreateUser().getId();
			for (int i = 0; i < comments.size(); i++) {
				final Comment comment = comments.get(i);
				View comView = View.inflate(mAct, R.layout.item_record_reply_list, null);
				EmojiTextView tvName = (EmojiTextView) comView.findViewById(R.id.tvName);
				tvName.isShowColor=true;
				String display = comment.getUser().getDisplayName();
				UserInfo toUser = comment.getToUser();
				if (toUser != null) {
					String toUname = toUser.getDisplayName();
					display += " 回复 " + toUname;
				} 
				tvName.setText(EmojiParseUtils.parseServer(display+":"+comment.getContent()));
				final int position=i;
				comView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						replyComment(value,comment.getUser(),position);
					}
				});
				mView.llList.addView(comView);
			}
		}
	}

	/**
	 * Joins praiser names with "，" and drops the leading separator. For example, names A and B
	 * give "，A，B", which becomes "A，B". The names are coloured through HTML, and "等都喜欢" is
	 * appended only when there is more than one praise.
	 */
	private void dealPraise(BabyRecord value) {
		List<Comment> praises = value.getPraises();
		String ps = "";
		if ( praises== null || praises.size()==0) {
			mView.llPraise.setVisibility(View.GONE);
		} else {
			int count=0;
			for (Comment p : praises) {
				ps += "，" + p.getUser().getDisplayName();
				count++;
			}

			if (ps.length() > 1) {
				ps = ps.substring(1);
			}
			if (TextUtils.isEmpty(ps)) {
				mView.llPraise.setVisibility(View.GONE);
			} else {
				mView.llPC.setVisibility(View.VISIBLE);
				mView.llPraise.setVisibility(View.VISIBLE);
				ps="<font color=\"#4C6886\">"+ps+"</font>";
				if(count>1){
					ps+="  等都喜欢";
				}
				ViewUtils.setText(mView.tvPraises, Html.fromHtml(ps));
			}
		}
	}

	/**
	 * The pages are the prebuilt views themselves. instantiateItem adds and returns the view, so
	 * isViewFromObject is a plain identity check.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		public List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mListViews.get(position);
			container.addView(view, 0);
			return view;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Reports the record back only if one was loaded. type 0 returns 200 and adds the record to
	 * the cache, type 2 returns 200, and type 1 (record deleted) returns 201. Creating a praise or
	 * comment leaves type at 0.
	 */
	@Override
	public void finish() {
		if(mRecData!=null){
			if(type==0){
				setResult(200, new Intent().putExtra(RES_2_REC_LIST, mRecData));
				CacheClassZoneTable cacheClassZoneTable=new CacheClassZoneTable(mAct);
				cacheClassZoneTable.addData(mRecData);
			}else if(type==2){
				setResult(200, new Intent().putExtra(RES_2_REC_LIST, mRecData));
			}else if(type==1){
				setResult(201, new Intent().putExtra(RES_2_REC_LIST, mRecData));
			}
		}
		super.finish();
	}
	
	/**
	 * Duration in milliseconds of the action panel's show and hide animation.
	 */
	private static final int SCALE_DURATION = 100;
	
		
	/**
	 * Fills the selected page's grid with that page's slice of up to 9 items and highlights its
	 * dot. A cell tap opens the video player or the image viewer.
	 */
	public class MyPagerChangeAdapter implements ViewPager.OnPageChangeListener{
		public List<View> mListViews;
		public ArrayList<Picture> pics;
		boolean isVideo=false;
		public void isVideo(boolean is){
			isVideo=is;
		}
		public MyPagerChangeAdapter(List<View> mListViews,ArrayList<Picture> pics) {
			this.mListViews = mListViews;
			this.pics=pics;
		}

		@Override
		public void onPageScrollStateChanged(int index) {
			
		}

		@Override
		public void onPageScrolled(int index, float arg1, int arg2) {
			
		}
		@Override
		public void onPageSelected(int index) {
			try {
				Log.e("index", index+"");
				View view=mListViews.get(index);
				GridView grid=(GridView) view.findViewById(R.id.grid);
				List<Picture> pic;
				// Every page except the last takes a full slice of 9. The last takes the
				// remainder. For example, with 11 pictures, page 0 gets items 0 to 8 and page 1
				// gets items 9 and 10, shown as 2 columns in 1 row. With a single page, count is
				// 0, so the remainder branch covers all items.
				int currentItem=mView.vp_grid.getCurrentItem();
				int count=mView.vp_grid.getAdapter().getCount()-1;
				Log.e("currentItem", currentItem+"");
				Log.e("count", count+"");
				Log.e("pics.size()", pics.size()+"");
				if(currentItem<count){
					pic=pics.subList(index*9,index*9+9);
				}else{
					pic=pics.subList(index*9, pics.size());
				}
				int size=pic.size();
				int wCount=size>2?3:size;
				int hCount=size%3==0?size/3:size/3+1;
				ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
				int wid=wCount*ivWidth;
				int hei=hCount*ivWidth;
				if(layoutParams==null){
					layoutParams= new ViewGroup.LayoutParams(wid, hei);
				}else{
					if(isVideo){
						layoutParams.width=wid*2;
						layoutParams.height=hei*2;	
					}else{
						layoutParams.width=wid;
						layoutParams.height=hei;	
					}

				}
				grid.setNumColumns(wCount);
				grid.setLayoutParams(layoutParams);
				// A new image adapter is made for each selection, so the page shows exactly its
				// current slice.
				final SingleImageUrlAdapter imageUrlAdapter = new SingleImageUrlAdapter(ClassRecordDetailActivity.this,pic,2);
				imageUrlAdapter.isVideo(isVideo);
				grid.setAdapter(imageUrlAdapter);
				int childCount=mView.ll_dots.getChildCount();
				for(int i=0;i<childCount;i++){
					MyRadImageView radImageView=(MyRadImageView) mView.ll_dots.getChildAt(i);
					radImageView.setBackgroundResource(R.drawable.point_gray);
				}
				// The dot index equals the page index, since one dot was added per page.
				mView.ll_dots.getChildAt(index).setBackgroundResource(R.drawable.point_green);
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// For videos, the first video's URL is played whichever cell was tapped.
						if(isVideo){
							Intent intent=new Intent(mAct,PlayVideo.class);
							String imageUrl = ViewUtils.getImageUrl(pics.get(0).getFileUrl(), pics.get(0).getFileType());
							intent.putExtra("videoUrl", imageUrl);
							jump(intent);
						}else{
							Intent intent=new Intent(mAct,ImagesActivity.class);
							intent.putExtra("img_type",2);
							intent.putExtra("img_data", pics);
							// Converts the in-page cell into a position in the full list. For
							// example, page 1, cell 2 gives 11.
							intent.putExtra("img_position", index * 9 + position);
							jump(intent);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}
}
