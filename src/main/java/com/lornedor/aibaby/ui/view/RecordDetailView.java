/*
 * Binds the widgets of the act_baby_record_detail layout to public fields, so the screen's
 * controller can fill them and attach listeners. Both constructors assign view and then call find,
 * so every field is set before the object is used. A field is null if its id is missing from the
 * layout. The layout combines record text and author, a paged picture grid, comment and praise
 * controls, and a share block.
 */
package com.lornedor.aibaby.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornedor.aibaby.R;

/**
 * 成长记录详情界面布局View
 * 
 */
public class RecordDetailView {
	public Context context;
	public View view;
	public TextView tvTime;
	public ImageButton btnGo;
	public TextView tvAuthor;
	public ListView list;
	public ImageView ivAvatar;
	public ImageButton btnTran;
	public TextView tvContent;
	public TextView tvPraises;
	/**
	 * These five containers are typed as plain View, and find assigns them without a cast.
	 */
	public View llContent;
	public View llComment;
	public View llPraise;
	public View llAction;
	public View llPC;
	public TextView tv_pic_detail;
	public LinearLayout llList;
	public RelativeLayout rlList;
	public TextView btnComment;
	public TextView btnPraise;
	public ScrollView sl;
	public LinearLayout ll_dots ;
	public Button bt_deletepinglun;
	public ViewPager vp_grid;
	public TextView tv_title;
	public ImageView iv_icon;
	public LinearLayout ll_share;

	/**
	 * Inflates the layout with no parent, so the caller decides where view is attached.
	 */
	public RecordDetailView(Context context) {
		this.view = LayoutInflater.from(context).inflate(
				R.layout.act_baby_record_detail, null);
		this.context = context;
		find();
	}

	/**
	 * Wraps a layout that is already inflated. It must contain the ids used in find, or the
	 * matching fields stay null.
	 */
	public RecordDetailView(View layout, Context context) {
		this.view = layout;
		this.context = context;
		find();
	}

	/**
	 * Every lookup runs against view. A widget of the wrong class under an id makes its cast throw
	 * ClassCastException here, during construction.
	 */
	private void find() {
		// vp_grid is the support-library ViewPager, so the layout has to declare that class or a
		// subclass under vp_grid.
		vp_grid=(ViewPager) view.findViewById(R.id.vp_grid);
		//打开详情
		tv_pic_detail=(TextView) view.findViewById(R.id.tv_pic_detail);
		ll_dots=(LinearLayout) view.findViewById(R.id.ll_dots);
		//删除评论
		bt_deletepinglun=(Button) view.findViewById(R.id.bt_deletepinglun);
		//区域
		rlList=(RelativeLayout) view.findViewById(R.id.rlList);
		//日期
		tvTime = (TextView) view.findViewById(R.id.tvTime);
		btnGo = (ImageButton) view.findViewById(R.id.btnGo);
		tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
		list = (ListView) view.findViewById(R.id.list);
		ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		btnTran = (ImageButton) view.findViewById(R.id.btnTran);
		tvContent = (TextView) view.findViewById(R.id.tvContent);
		tvPraises = (TextView) view.findViewById(R.id.tvPraises);
		llContent = view.findViewById(R.id.llContent);
		llComment = view.findViewById(R.id.llComment);
		llPraise = view.findViewById(R.id.llPraise);
		llAction = view.findViewById(R.id.llAction);
		llPC = view.findViewById(R.id.llPC);
		// llList is cast to LinearLayout, while the nearby rlList region is a RelativeLayout.
		llList = (LinearLayout) view.findViewById(R.id.llList);
		
		// The comment and praise controls are cast to TextView, so the layout may use any TextView
		// subclass for them, such as Button.
		btnComment = (TextView) view.findViewById(R.id.btnComment);
		btnPraise = (TextView) view.findViewById(R.id.btnPraise);
		sl = (ScrollView) view.findViewById(R.id.sl);
		//分享
		ll_share=(LinearLayout) view.findViewById(R.id.ll_share);
		//分享图标
		iv_icon=(ImageView) view.findViewById(R.id.iv_icon);
		//分享标题
		tv_title=(TextView) view.findViewById(R.id.tv_title);
	}

}
