/*
 * Feeds a seven-column month calendar grid: blank cells first, then one cell per day numbered from
 * 1, each styled by a status read from a map keyed by day number. getView inflates and sizes a
 * cell once and reuses it through an ItemView holder. On every bind it resets the text,
 * background, colour and tag, so a recycled cell keeps no earlier state. notifyDataSetChanged(int,
 * int) swaps the month layout before the grid redraws.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import fwork.utils.DensityUtil;

import java.util.Map;

public class AskLeaveListAdapter extends BaseAdapter {

	private Context context;

	private Map<Integer, Integer> askDays;
	
	private int nullCount;
	
	private int daysOfMonth;
	
	public AskLeaveListAdapter(Context context, Map<Integer, Integer> askDays, int dayForWeek, int daysOfMonth) {
		this.context = context;
		this.askDays = askDays;
		// dayForWeek is the number of blank cells placed before day 1.
		this.nullCount = dayForWeek;
		this.daysOfMonth = daysOfMonth;
	}

	@Override
	public int getCount() {
		// For example, 3 blanks plus 30 days gives 33 cells.
		return daysOfMonth + nullCount;
	}

	@Override
	public Object getItem(int position) {
		return askDays.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView = null;
		if (convertView == null) {
			itemView = new ItemView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_ask_leave_list, null);
			itemView.tvType = (TextView) convertView.findViewById(R.id.tvType);
			itemView.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemView.tvType.getLayoutParams();
			// Square side: screen width minus 15 gaps of 8dp, split over 7 columns; at 1080px wide
			// with 8dp = 24px, (1080 - 360) / 7 = 102px.
			int wid = (DensityUtil.sWidth - DensityUtil.dip2px(context, 8.0F) * 15) / 7;
			layoutParams.height = wid;
			layoutParams.width = wid;
			itemView.tvType.setLayoutParams(layoutParams);
			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}
		
		itemView.iv_selected.setVisibility(View.GONE);
		if(position < nullCount){//空白
			itemView.tvType.setText("");
		}else{
			// With 3 blanks, position 3 maps to day 1.
			int num = position - nullCount + 1;
			itemView.tvType.setTextColor(context.getResources().getColor(R.color.default_tv));
			itemView.tvType.setText(num + "");
		}
		
		int type = -1;
		// A day missing from the map yields null, and unboxing it throws, so type stays -1; blank
		// cells give day numbers of 0 or less and land here too.
		try{
			type = askDays.get(position - nullCount + 1);//当天状态
		}catch(Exception e){
		}
		// The tag ends as 1 or 2 for a highlighted day and -1 otherwise.
		itemView.tvType.setTag(-1);
		if (type != -1) {
			if(type == 1){//黄色
				itemView.tvType.setBackgroundResource(R.drawable.ask_list_date_yellow_bg);
				itemView.tvType.setTag(type);
				itemView.tvType.setTextColor(Color.WHITE);
			}else if(type == 2){//红色
				itemView.tvType.setBackgroundResource(R.drawable.ask_list_date_red_bg);
				itemView.tvType.setTag(type);
				itemView.tvType.setTextColor(Color.WHITE);
			}else if(type == 99){
				itemView.tvType.setBackgroundColor(0);
				itemView.tvType.setTextColor(context.getResources().getColor(R.color.default_tv));
			}
		}else{
			itemView.tvType.setBackgroundColor(0);
			itemView.tvType.setTextColor(context.getResources().getColor(R.color.default_tv));
		}
		
		
		//哪列
		int col = position % 7;
		
		// Weekend text is green unless the day is highlighted yellow or red.
		if(col == 0 || col == 6){//周六日
			if(type == -1){
				itemView.tvType.setTextColor(context.getResources().getColor(R.color.green));
			}else if(type == 1 || type == 2){
				itemView.tvType.setTextColor(context.getResources().getColor(R.color.white));
			}else if(type == 99){
				itemView.tvType.setTextColor(context.getResources().getColor(R.color.green));
			}
		}

		return convertView;
	}

	public void notifyDataSetChanged(int dayForWeek, int daysOfMonth) {
		this.daysOfMonth = daysOfMonth;
		this.nullCount = dayForWeek;
		// The counts must change before the refresh so that getCount and getView use the new
		// month; the map itself is kept.
		super.notifyDataSetChanged();
	}

	class ItemView {
		public TextView tvType;
		public ImageView iv_selected;
	}
}
