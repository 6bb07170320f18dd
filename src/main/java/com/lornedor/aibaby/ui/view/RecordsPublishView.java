/*
 * Collects the widgets of the act_baby_record_publish layout into public fields. These cover the
 * text entry, a picture grid, a range selector with its label, and an image editing panel. That
 * panel has a zoomable PhotoView, left and right rotate icons, and save and cancel buttons. Both
 * constructors assign view and then call find, so the fields are ready as soon as the object
 * exists.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import fwork.view.scalevpager.PhotoView;

/**
 * 发布成长记录界面
 * 
 */
public class RecordsPublishView {
	public Context context;
	public View view;
	public Button bt_save;
	public Button bt_cancle;
	//旋转
	public ImageView iv_left_xuanzhuan;
	public ImageView iv_right_xuanzhuan;
	/**
	 * PhotoView comes from the fwork scalevpager package. The layout's iv_image must be that class
	 * for the cast in find to succeed.
	 */
	public PhotoView iv_image;
	public RelativeLayout ll_bottom;
	public RelativeLayout ll_edit;
	public GridView grid;
	public EditText etContent;
	public LinearLayout llSelRange;
	public TextView tvRange;
	


	/**
	 * Inflates with no parent, and the caller attaches view itself.
	 */
	public RecordsPublishView(Context context) {
		this.view = LayoutInflater.from(context).inflate(
				R.layout.act_baby_record_publish, null);
		this.context = context;
		find();
	}

	/**
	 * Wraps an existing layout that must contain the ids looked up in find.
	 */
	public RecordsPublishView(View layout, Context context) {
		this.view = layout;
		this.context = context;
		find();
	}

	private void find() {
		//保存
		bt_save = (Button) view.findViewById(R.id.bt_save);
		//取消
		bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
		//旋转
		ll_edit=(RelativeLayout) view.findViewById(R.id.ll_edit);
		// iv_image is looked up inside view like the others, not inside ll_edit.
		iv_image=(PhotoView) view.findViewById(R.id.iv_image);
		ll_bottom=(RelativeLayout) view.findViewById(R.id.ll_bottom);
		iv_left_xuanzhuan=(ImageView) view.findViewById(R.id.iv_left_xuanzhuan);
		iv_right_xuanzhuan=(ImageView) view.findViewById(R.id.iv_right_xuanzhuan);
		// The text entry, grid and range widgets are looked up after the rotate panel. Their order
		// here does not matter, because each lookup only reads view.
		grid = (GridView) view.findViewById(R.id.grid);
		etContent = (EditText) view.findViewById(R.id.etContent);
		llSelRange = (LinearLayout) view.findViewById(R.id.llSelRange);
		tvRange = (TextView) view.findViewById(R.id.tvRange);
		
	}

}
