/*
 * Keeps references to the widgets of the notice details layout in public fields, so a controller
 * can fill them in and attach listeners directly. Each constructor sets view, either by inflating
 * act_notice_details itself or by taking a layout the caller already has. It then calls find,
 * which looks up every widget inside that view.
 */
package com.lornedor.aibaby.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornedor.aibaby.R;

/**
 *公告详情
 * 
 */
public class NoticeDetailsView {
	public Context context;
	public View view;
	public TextView tvContent, tvTime, tv_fromuser, tvName, btnKnow, tvFeedCount, tvTitle;
	public ImageView ivAvatar;
	public ListView listPic;
	public LinearLayout llFeedback;
	public LinearLayout llListPic;
	 public View tvNeedVote;
	 public ScrollView sl;

	public NoticeDetailsView(Context context) {
		// Inflates with a null parent, so the root's layout params from the XML are not applied
		// until the caller attaches view somewhere.
		this.view = LayoutInflater.from(context).inflate(
				R.layout.act_notice_details, null);
		this.context = context;
		find();
	}

	/**
	 * Use this constructor when the notice layout is already inflated, for example as an
	 * activity's content view. Any id the layout lacks leaves its field null.
	 */
	public NoticeDetailsView(View layout, Context context) {
		this.view = layout;
		this.context = context;
		find();
	}

	/**
	 * find searches only inside view, so both constructors assign view before calling it. tvTitle
	 * is bound to the id tvNoTitle.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void find() {
		tvContent = (TextView) view.findViewById(R.id.tvContent);
		tvTime = (TextView) view.findViewById(R.id.tvTime);
		tv_fromuser = (TextView) view.findViewById(R.id.tv_fromuser);
		ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		tvName = (TextView) view.findViewById(R.id.tvName);
		btnKnow = (TextView) view.findViewById(R.id.btnKnow);
		tvTitle = (TextView) view.findViewById(R.id.tvNoTitle);
		tvFeedCount = (TextView) view.findViewById(R.id.tvFeedCount);
		listPic = (ListView) view.findViewById(R.id.listPic);
		llFeedback = (LinearLayout) view.findViewById(R.id.llFeedback);
		llListPic = (LinearLayout) view.findViewById(R.id.llListPic);
		tvNeedVote = view.findViewById(R.id.tvNeedVote);
		 sl = (ScrollView) view.findViewById(R.id.sl);
	}

}
