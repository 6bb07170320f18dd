/*
 * Binds the activity_listview_refresh layout in the same way as the records list view, adding the
 * llContent and rlList containers. find also calls setPullLoadEnable(false) on the list. Each
 * SecondView therefore starts with that setting whichever constructor built it. setVisibility
 * toggles the cover and button row together.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lornedor.aibaby.R;

import fwork.view.listview.LVUDRefresh;

/**
 * 成长视频界面布局View
 * 
 */
public class SecondView {
	public Context context;
	public View view;
	public LVUDRefresh list;
	public Button btnComplete;
	public ImageView ivCover;
	public LinearLayout llBtn;
	public LinearLayout llContent;
	public RelativeLayout rlList;

	public SecondView(Context context) {
		this.view = LayoutInflater.from(context).inflate(
				R.layout.activity_listview_refresh, null);
		this.context = context;
		find();
	}

	public SecondView(View layout, Context context) {
		this.view = layout;
		this.context = context;
		find();
	}

	private void find() {
		list = (LVUDRefresh) view.findViewById(R.id.list);
		// Cast to ImageButton but stored as ImageView, so the layout must hold an ImageButton or
		// subclass under ivCover.
		ivCover = (ImageButton) view.findViewById(R.id.ivCover);
		llBtn = (LinearLayout) view.findViewById(R.id.llBtn);
		llContent = (LinearLayout) view.findViewById(R.id.llContent);
		btnComplete = (Button) view.findViewById(R.id.btnComplete);
		rlList = (RelativeLayout) view.findViewById(R.id.rlList);
		
		// This runs inside find for both constructors, so a caller wanting the opposite setting
		// must change it after construction. It throws NullPointerException if the layout has no
		// R.id.list.
		list.setPullLoadEnable(false);
		
	}
	
	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE and changes only ivCover and llBtn.
	 */
	public void setVisibility(int visibility) {
		ivCover.setVisibility(visibility);
		llBtn.setVisibility(visibility);
	}

}
