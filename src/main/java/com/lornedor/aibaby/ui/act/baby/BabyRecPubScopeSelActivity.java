/*
 * Lets the user choose who can see a record. A radio group switches between public, "1", and
 * other, "2", above a checkable list of the user's roster groups. getData reads the groups from
 * the XMPP roster and uses each group's name as both id and showName, with its entry count as
 * occupants. The footer opens the group edit screen with the current groups. On return, the list
 * is rebuilt from the roster and earlier selections are restored by id. finish returns result 200,
 * and the result intent carries only the type string, under RES_SEL_SCOPE.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.chat.bean.GroupInfo;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.base.MyBaseAdapter;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;

public class BabyRecPubScopeSelActivity extends MyBaseActivity {
	
	private static final int REQ_EDIT_GROUP = 3001;
	/**
	 * Extra key under which finish returns mGroupType.
	 */
	public static final String RES_SEL_SCOPE = "res_sel_scope";
	private ListView list;
	private RadioGroup rgp;
	/**
	 * The default "1" is returned if the user never touches the radio group.
	 */
	private String mGroupType = "1";// 可见范围（1：公开，2：其他）
	private int dp8;
	private MyAdapter adapter;
	private ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_baby_records_pub_sel_scope);
		topManager.init("可见范围");
		dp8 = DensityUtil.dip2px(mAct, 12);
		list = (ListView) getViewById(R.id.list);
		rgp = (RadioGroup) getViewById(R.id.rgp);
	}

	@Override
	public void setListener() {
		super.setListener();
		LinearLayout layout = getFootView();
		adapter = new MyAdapter(mAct, groups);
		list.setAdapter(adapter);
		// Also called at the end of getData, after rows exist.
		ViewUtils.setListViewHeightBasedOnChildren(list);
		list.addFooterView(layout);
		list.setOnItemClickListener(new MyItemer());
		rgp.setOnCheckedChangeListener(new MyChecker());
		// getData calls adapter.notifyDataSetChanged, so it must run after the adapter is assigned
		// above.
		getData();
	}
	private LinearLayout getFootView() {
		LinearLayout layout = new LinearLayout(mAct);
		layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(dp8, dp8, dp8, dp8);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView tv = new TextView(mAct);
		tv.setLayoutParams(params);
		tv.setText("编辑我的分组");
		tv.setTextColor(getResources().getColor(R.color.green));
		layout.addView(tv);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, BabyRecPubGroupEditActivity.class);
				// The edit screen reads this list back under the same "BASE_INTENT_DATA" key.
				intent.putExtra("BASE_INTENT_DATA", groups);
				startActivityForResult(intent, REQ_EDIT_GROUP);
			}
		});
		return layout;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result code, including a cancel.
		if (requestCode == REQ_EDIT_GROUP) {
			// getData builds new GroupInfo objects, so selections are saved by id before the list
			// is cleared. For example, if A and C were checked and the roster now holds A, B and
			// C, then A and C come back checked and B does not. A group that has since been
			// removed simply drops out.
			List<String> selIds = new ArrayList<String>();
			for (GroupInfo info : groups) {
				if (info.selected) selIds.add(info.id);
			}
			groups.clear();
			getData();
			for (GroupInfo info : groups) {
				info.selected = selIds.contains(info.id);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 加载我的分组信息
	 */
	private void getData() {
		// Any failure, such as no connection, is printed and leaves the list as it is, which is
		// empty after a clear.
		try {
			Roster roster = XmppIMManager.getInstance(mAct).getConnection().getRoster();
			Collection<RosterGroup> rosterGroups = roster.getGroups();
			for (RosterGroup group : rosterGroups) {
				GroupInfo info = new GroupInfo();
				info.id = group.getName();
				info.showName = group.getName();
				info.occupants = group.getEntryCount();
				groups.add(info);
			}
			adapter.notifyDataSetChanged();
			ViewUtils.setListViewHeightBasedOnChildren(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void finish() {
		// Setting the result in finish makes every exit, including back, return the current type.
		setResult(200, new Intent().putExtra(RES_SEL_SCOPE, mGroupType));
		super.finish();
	}
	
	/**
	 * Builds each row in code as a group name with a trailing checkbox, reusing rows through
	 * ViewHolder.
	 */
	private class MyAdapter extends MyBaseAdapter<GroupInfo> {
		
		public MyAdapter(Context context, List<GroupInfo> datas) {
			super(context, datas);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView==null) {
				holder = new ViewHolder();
				LinearLayout layout = new LinearLayout(mContext);
				layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setPadding(dp8, 0, 0, 0);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				params.weight = 1;
				holder.tv = new TextView(mContext);
				holder.tv.setLayoutParams(params);
				layout.addView(holder.tv);
				holder.cb = new CheckBox(mContext);
				holder.cb.setPadding(dp8, dp8, dp8, dp8);
				holder.cb.setButtonDrawable(mAct.getResources().getDrawable(R.drawable.sel_rbtn_btn_selector));
				// With the checkbox neither focusable nor clickable, row taps reach MyItemer,
				// which toggles selected and refreshes the list.
				holder.cb.setFocusable(false);
				holder.cb.setClickable(false);
				layout.addView(holder.cb);
				convertView = layout;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final GroupInfo value = datas.get(position);
			holder.tv.setText(value.showName + "(" + value.occupants + ")");
			holder.cb.setChecked(value.selected);
			holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					value.selected = isChecked;
				}
			});
			return convertView;
		}
	}
	
	private class MyChecker implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Every change of radio choice clears all group selections before the new type is
			// stored.
			clearGrSelected();
			if (checkedId==R.id.rbtnPub) {
				mGroupType = "1";
			} else {
				mGroupType = "2";
			}
		}
		
		private void clearGrSelected() {
			for (GroupInfo info : groups) {
				info.selected = false;
			}
		}
	}
	
	private class MyItemer implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Toggles the tapped group; for example, a selected group becomes unselected, and the
			// refresh redraws its checkbox from the flag.
			groups.get(position).selected = !groups.get(position).selected;
			adapter.notifyDataSetChanged();
		}
	}
	
	static class ViewHolder {
		TextView tv;
		CheckBox cb;
	}
}
