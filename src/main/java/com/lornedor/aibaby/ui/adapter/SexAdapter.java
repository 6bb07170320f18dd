/*
 * Lists plain strings with the choose_sex layout, one text per row. The list is empty until
 * setData supplies strings, which also triggers a redraw. getItemId returns 0 for every row.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import java.util.List;

public class SexAdapter extends BaseAdapter{
	private List<String> sexs;
	private Context context;
	private LayoutInflater inflater;

	public SexAdapter(Context context){
		this.context=context;
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return sexs==null?0:sexs.size();
	}

	@Override
	public String getItem(int position) {
		return sexs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Replaces the list reference and calls notifyDataSetChanged so the attached view redraws;
	 * passing null shows zero rows.
	 */
	public void setData(List<String> sexs){
		this.sexs=sexs;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv_sex = null;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.choose_sex, null);
		    convertView.setTag(tv_sex);
		}else{
		    tv_sex=(TextView) convertView.getTag();
		}
		// The TextView is looked up on every bind, so the text is set the same way whether the row
		// is new or recycled.
		tv_sex=(TextView) convertView.findViewById(R.id.tv_sex);
		tv_sex.setText(sexs.get(position));
		return convertView;
	}

}
