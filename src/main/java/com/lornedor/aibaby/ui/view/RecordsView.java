/*
 * Binds the act_baby_records list screen: a pull-refresh LVUDRefresh list, a cover image, a button
 * row, a complete button and a more button. setVisibility shows or hides the cover and the button
 * row together. It relies on find having run during construction.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornedor.aibaby.R;

import fwork.view.listview.LVUDRefresh;

/**
 * 成长记录界面布局View
 * 
 */
public class RecordsView {
	public Context context;
	public View view;
	public LVUDRefresh list;
	public Button btnComplete;
	public ImageView ivCover;
	public LinearLayout llBtn;
	public ImageButton ibtnMore;

	public RecordsView(Context context) {
		this.view = LayoutInflater.from(context).inflate(
				R.layout.act_baby_records, null);
		this.context = context;
		find();
	}

	public RecordsView(View layout, Context context) {
		this.view = layout;
		this.context = context;
		find();
	}

	private void find() {
		list = (LVUDRefresh) view.findViewById(R.id.list);
		btnComplete = (Button) view.findViewById(R.id.btnComplete);
		// The cast is to ImageButton although the field is an ImageView, so the layout must
		// declare an ImageButton or subclass under ivCover.
		ivCover = (ImageButton) view.findViewById(R.id.ivCover);
		llBtn = (LinearLayout) view.findViewById(R.id.llBtn);
		ibtnMore = (ImageButton) view.findViewById(R.id.ibtnMore);
		
	}
	
	/**
	 * Pass View.VISIBLE, INVISIBLE or GONE. Only ivCover and llBtn change, while list, btnComplete
	 * and ibtnMore keep their state.
	 */
	public void setVisibility(int visibility) {
		ivCover.setVisibility(visibility);
		llBtn.setVisibility(visibility);
	}

}
