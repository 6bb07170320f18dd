/*
 * A list adapter for saved records, where each row shows a record's content and display time. Rows
 * are reused through the view-holder pattern. The ItemView stored as a row's tag keeps its two
 * TextViews, so findViewById runs only when a row is first inflated.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;

import fwork.base.MyBaseAdapter;
import fwork.utils.ViewUtils;

import java.util.List;

/**
 * 我的收藏列表：每行一条收藏的记录（内容和时间）
 */
public class MoreCollectionAdapter extends MyBaseAdapter<BabyRecord> {

	public MoreCollectionAdapter(Context context, List<BabyRecord> datas) {
		super(context, datas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView item;
		if (convertView == null) {
			item = new ItemView();
			convertView = inflate(R.layout.item_more_collection);
			item.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			item.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(item);
		} else {
			// A recycled view always carries an ItemView, because every view inflated above is
			// given one before it is returned.
			item = (ItemView) convertView.getTag();
		}
		BabyRecord value = datas.get(position);
		// Both texts are reset on every call, so a reused row never keeps values from a previous
		// record.
		ViewUtils.setText(item.tvContent, value.getItemContent(), mContext);
		ViewUtils.setText(item.tvTime, value.getItemShowTime(), mContext);
		return convertView;
	}

	static class ItemView {
		public TextView tvContent;
		public TextView tvTime;
	}
}
