/*
 * Shows the groups passed in through the intent as rows of name and member count, with a footer
 * row that opens the new-group screen and a title button that toggles edit mode. The title button
 * flips every group's isDelete flag and swaps its label between 编辑 and 完成, and the adapter reads
 * that flag to show or hide a red delete button on each row. Tapping a row opens the new-group
 * screen with that row's GroupInfo as data. The groups list is shared by the adapter and the
 * toggle, so every change to it is followed by notifyDataSetChanged.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.chat.bean.GroupInfo;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.base.MyBaseAdapter;
import fwork.utils.DensityUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 成长记录分组编辑页
 */
public class BabyRecPubGroupEditActivity extends MyBaseActivity {
	
	private TextView btnRight;
	private ListView list;
	private MyAdapter adapter;
	/**
	 * Pixel size of 12dp, used as padding for the footer and rows. Halved and tripled, it gives
	 * the delete button's side padding: at density 2 this is 24px, so the side padding is 24/2*3 =
	 * 36px.
	 */
	private int dp8;
	/**
	 * The adapter is built over this same list, so additions and flag changes made here show up
	 * after a refresh.
	 */
	private ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_list_view);
		topManager.init("成长记录分组", "编辑");
		// getFootView reads dp8, so dp8 must be set before setListener builds the footer.
		dp8 = DensityUtil.dip2px(mAct, 12);
		list = (ListView) getViewById(R.id.list);
		btnRight = (TextView) getViewById(R.id.btnRight);
	}

	@Override
	public void setListener() {
		super.setListener();
		LinearLayout layout = getFootView();
		
		// A missing extra leaves the list empty. An extra that is not a List is caught and
		// printed, which also leaves the list empty.
		try {
			@SuppressWarnings("unchecked")
			List<GroupInfo> gs = (List<GroupInfo>) getIntent().getSerializableExtra("BASE_INTENT_DATA");
			if (gs!=null) {
				groups.addAll(gs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		adapter = new MyAdapter(mAct, groups);
		list.setAdapter(adapter);
		// The footer is not backed by groups and handles its own clicks through its own listener.
		list.addFooterView(layout);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				jumpData(BabyRecPubGroupNewActivity.class, (Serializable) groups.get(position));
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRight:
			editGroup();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 编辑分组
	 */
	private void editGroup() {
		// The mode comes from the button label rather than from a field. Label 编辑 gives flag true,
		// so all rows show delete and the label becomes 完成; pressing again reverses both.
		boolean flag = "编辑".equals(btnRight.getText().toString());
		btnRight.setText(flag ? "完成" : "编辑");
		for (GroupInfo info : groups) {
			info.isDelete = flag;
		}
		adapter.notifyDataSetChanged();
	}
	
	private LinearLayout getFootView() {
		LinearLayout layout = new LinearLayout(mAct);
		layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(dp8, dp8, dp8, dp8);
		layout.setBackgroundColor(Color.WHITE);
		ImageView iv = new ImageView(mAct);
		iv.setImageResource(R.drawable.icon_plus_green_small);
		layout.addView(iv);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView tv = new TextView(mAct);
		tv.setLayoutParams(params);
		tv.setText("新建分组");
		tv.setCompoundDrawables(getResources().getDrawable(R.drawable.friend_btn_add), null, null, null);
		tv.setTextColor(getResources().getColor(R.color.green));
		layout.addView(tv);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				jump(BabyRecPubGroupNewActivity.class);
			}
		});
		return layout;
	}
	
	protected void delGroup(int position) {
	}

	/**
	 * Builds each row in code as a name text and a trailing delete button, reusing rows through
	 * ViewHolder.
	 */
	private class MyAdapter extends fwork.base.MyBaseAdapter<GroupInfo> {

		public MyAdapter(Context context, List<GroupInfo> datas) {
			super(context, datas);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				holder = new ViewHolder();
				LinearLayout layout = new LinearLayout(mContext);
				layout.setBackgroundColor(Color.WHITE);
				layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setPadding(dp8, 0, 0, 0);
				// Zero width with weight 1 lets the name take all remaining width, which pushes
				// the button to the right edge.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				holder.tv = new TextView(mContext);
				holder.tv.setLayoutParams(params);
				layout.addView(holder.tv);
				holder.btn = new TextView(mContext);
				holder.btn.setPadding(dp8/2*3, dp8, dp8/2*3, dp8);
				holder.btn.setBackgroundColor(getResources().getColor(R.color.red));
				holder.btn.setText("删除");
				holder.btn.setTextColor(Color.WHITE);
				// INVISIBLE rather than GONE keeps the button's space, so the name width does not
				// shift when edit mode toggles.
				holder.btn.setVisibility(View.INVISIBLE);
				layout.addView(holder.btn);
				convertView = layout;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GroupInfo value = datas.get(position);
			holder.tv.setText(value.showName + "(" + value.occupants + ")");
			// Rows are recycled, so visibility is set in both branches; otherwise a reused row
			// could keep the previous group's state.
			if (value.isDelete) {
				holder.btn.setVisibility(View.VISIBLE);
			} else {
				holder.btn.setVisibility(View.INVISIBLE);
			}
			// The listener is set again on every bind so it captures the row's current position,
			// not the position the view was first built for.
			holder.btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					delGroup(position);
				}
			});
			return convertView;
		}
	}
	
	static class ViewHolder {
		TextView tv;
		TextView btn;
	}
}
