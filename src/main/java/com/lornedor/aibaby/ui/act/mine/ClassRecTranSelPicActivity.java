/*
 * Lets the user forward a record, passed as the "v" extra, into the growth record. If the record
 * has pictures, they fill a three-column grid in which a tap toggles each Picture's selected flag.
 * Otherwise the grid is hidden and the first video's thumbnail is shown; tapping it opens
 * PlayVideo. The right title button calls transRecord, which joins the selected picture URLs with
 * commas and sends them with the user's text and the first video URL to
 * /space/space!shareInner.action. The pictures list is shared by the adapter, the item-click
 * handler and transRecord.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.playvideo.PlayVideo;
import com.lornedor.aibaby.view.EmojiEditText;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.base.MyBaseAdapter;
import fwork.net008.bean.ResultBean;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassRecTranSelPicActivity extends MyBaseActivity {
	private GridView grid;
	public static final String RES_SEL_PIC_URLS = "res_sel_pic_urls";
	private List<Picture> pictures = new ArrayList<Picture>();
	private MyPicAdapter myPicAdapter;
	/**
	 * Stays null if the extra is missing or the cast fails, which is why onClick and transRecord
	 * check it.
	 */
	private BabyRecordsBean.BabyRecord value;
	private EmojiEditText eet_des;
	private RelativeLayout rl_container;
	private ImageView ivPic;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_gridview);
		topManager.init("选择图片","转发");
		
		grid = (GridView) getViewById(R.id.grid);
		eet_des=(EmojiEditText) getViewById(R.id.eet_des);
		rl_container=(RelativeLayout) getViewById(R.id.rl_container);
		ivPic=(ImageView) getViewById(R.id.ivPic);
		
		// Three columns, matching the item height set in getView to a third of DensityUtil.sWidth.
		grid.setNumColumns(3);
		
	}

	@Override
	public void setListener() {
		super.setListener();
		ivPic.setOnClickListener(this);
		
		// The adapter wraps the same pictures list, so addAll followed by notifyDataSetChanged is
		// enough to fill the grid.
		myPicAdapter = new MyPicAdapter(mAct, pictures);
		grid.setAdapter(myPicAdapter);
		grid.setOnItemClickListener(new MyItemer());
		// A missing record throws at value.getPics() and is only printed, leaving an empty grid.
		// If there are no pictures and no videos, get(0) throws after the video container has
		// already been made visible.
		try {
			value = (BabyRecordsBean.BabyRecord) getIntent().getSerializableExtra("v");
			List<Picture> pics = value.getPics();
			if(pics!=null && pics.size()>0){
				pictures.addAll(pics);
				myPicAdapter.notifyDataSetChanged();
			}else{
				ArrayList<Picture> videos = value.videos;
				
				grid.setVisibility(View.GONE);
				rl_container.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(value.videos.get(0).tfsSmallUrl, ivPic);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MyItemer implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Flips the flag stored on the shared Picture. Redrawing the grid updates its
			// checkbox, and transRecord later reads the same flag.
			pictures.get(position).selected = !pictures.get(position).selected;
			myPicAdapter.notifyDataSetChanged();
		}
	}

	private class MyPicAdapter extends MyBaseAdapter<Picture> {

		public MyPicAdapter(Context context, List<Picture> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder kept in the view's tag, inflating only
			// when there is none.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate(R.layout.item_class_record_trans_pic_sel);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				holder.rl = convertView.findViewById(R.id.rl);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Picture picture = datas.get(position);
			ViewUtils.setSmallImage(holder.iv, picture);
			holder.cb.setChecked(picture.selected);
			ViewGroup.LayoutParams layoutParams = holder.rl.getLayoutParams();
			// Gives each cell a height of a third of DensityUtil.sWidth, for example 1080 / 3 =
			// 360.
			layoutParams.height = DensityUtil.sWidth / 3;
			holder.rl.setLayoutParams(layoutParams);
			return convertView;
		}

		class ViewHolder {
			ImageView iv;
			CheckBox cb;
			View rl;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRight:
			transRecord();
			break;
		case R.id.ivPic:
			// Ignores the tap when there is no video to play.
			if(value==null || value.videos==null || value.videos.isEmpty()){
				break;
			}
			Intent intent = new Intent(this,PlayVideo.class);
			// Builds the play URL from the first video's file URL and file type.
			String imageUrl = ViewUtils.getImageUrl(value.videos.get(0).getFileUrl(), 
					value.videos.get(0).getFileType());
			intent.putExtra("videoUrl", imageUrl);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void transRecord(){
		if(value==null){
			toast("转发出错了。。");
		}else{
				String pic = "";
				// Each selected URL is added with a leading comma: selecting a and b gives ",a,b",
				// which the substring below turns into "a,b". With nothing selected, fileUrls is
				// sent as an empty string.
				if(pictures!=null){
					for (Picture picture : pictures) {
						if(picture.selected)
							pic += ","+picture.getFileUrl();
					}
				}
				if(pic.length()>1){
					pic = pic.substring(1);
				}
				String content = EmojiParseUtils.sendToServer(eet_des.getText().toString(), this);
				//以下转发
				Map<String, Object> params=new HashMap<String, Object>();
				params.put("url_action", "/space/space!shareInner.action");
				// spaceType 2 is sent as "2", and any other value as "1".
				params.put("srcType", value.spaceType==2?"2":"1");
				params.put("itemId", value.getItemId());
				// Requires Config.userInfo.babyInfo to be set.
				params.put("childId", Config.userInfo.babyInfo.getId());
				params.put("fileUrls", pic);
				params.put("text", content);
				try {
					params.put("videoUrls", value.videos.get(0).getFileUrl());
				} catch (Exception e) {
					// 没有视频时不传视频地址
				}
				request(true, params, ResultBean.class, new OnReqBackListener() {

					@Override
					public void onReqSuccess(int reqId, ResultBean resp) {
						// On any code other than "100" the user sees a failure toast and stays on
						// the screen to retry.
						if("100".equals(resp.code)){
							toast("已经成功转发到成长记录");
							finish();
						}else{
							toast("转发失败");
						}
					}
				});
		}
	}
}
