/*
 * Fills a list of recommendation rows from the item_baby_recommend layout. It caches each row's
 * child views in an ItemView holder stored as the view's tag, so recycled rows skip the lookups.
 * The only per-row binding is visibility: when isRecmm is false, the comment text is shown and the
 * heart is hidden. The row count is fixed at 15 and does not depend on list, while getItem reads
 * list directly by position.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import java.util.List;

public class BabyRecommendAdapter extends BaseAdapter{

	private Context context;
	private List<Object> list;

	/**
	 * Set once in the constructor; false switches every row to the comment style in getView.
	 */
	private boolean isRecmm;
	
	public BabyRecommendAdapter(boolean isRecmm, Context context, List<Object> list) 
	{
		super();
		
		this.context = context;
		this.list = list;
		this.isRecmm = isRecmm;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView item = null;
		//优化ListView
		if(convertView == null){
			item = new ItemView();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.item_baby_recommend, null);
			
			// The lookups run only for newly inflated rows; recycled rows get the same views back
			// from the tag below.
			item.ivHeart = (ImageView) convertView.findViewById(R.id.ivHeart);
			item.tvName = (TextView) convertView.findViewById(R.id.tvName);
			item.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			item.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
			item.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			item.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			convertView.setTag(item);
		}else{
			item = (ItemView) convertView.getTag();
		}
		
		// This runs on both fresh and recycled rows; with isRecmm true nothing is changed, so the
		// layout's own visibility applies.
		if(!isRecmm){
			item.tvComment.setVisibility(View.VISIBLE);
			item.ivHeart.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ItemView{
		public ImageView ivHeart;
		public ImageView ivAvatar;
		public ImageView ivPic;
		public TextView tvName;
		public TextView tvTime;
		public TextView tvComment;
	}
	
	@Override
	public int getCount() {
		return 15;
	}
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}


}
