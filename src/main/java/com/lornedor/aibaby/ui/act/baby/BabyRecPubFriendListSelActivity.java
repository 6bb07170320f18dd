/*
 * Lists the contacts from the XMPP roster under first-letter headers, lets the user tick several,
 * and returns the ticked ones. setListener binds MyAdapter to friendAlls and MyIvAdapter to
 * friendSels, then getFriendData fills friendAlls. dealFriendsData sorts that list and records in
 * letters the positions where a new letter starts. MyAdapter reads those positions when drawing
 * rows. The confirm button returns friendSels under the extra "v" with result code 200.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.MyBaseActivity;

import fwork.base.MyBaseAdapter;
import fwork.utils.DensityUtil;
import fwork.utils.ViewUtils;
import fwork.view.HorizontalListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;

/**
 * 宝宝动态 - 发布 - 好友选择
 * 
 */
@SuppressLint("DefaultLocale")
public class BabyRecPubFriendListSelActivity extends MyBaseActivity {

	private ListView list;
	private MyAdapter mAdapterList;
	private HorizontalListView listH;
	private MyIvAdapter ivAdapter;

	private List<Friend> friendAlls = new ArrayList<Friend>();
	/**
	 * Declared as an ArrayList so it can be passed to putExtra as a Serializable.
	 */
	private ArrayList<Friend> friendSels = new ArrayList<Friend>();

	/**
	 * Maps a list position to its header letter. Only the first position of each letter group has
	 * an entry.
	 */
	private SparseArray<String> letters = new SparseArray<String>();

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_baby_records_pub_sel_friend);

		topManager.init("选择好友");

		list = (ListView) getViewById(R.id.list);
		listH = (HorizontalListView) getViewById(R.id.listH);
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnConfirm);

		mAdapterList = new MyAdapter(mAct, friendAlls);
		list.setAdapter(mAdapterList);

		ivAdapter = new MyIvAdapter(mAct, friendSels);
		listH.setAdapter(ivAdapter);
		listH.scrollTo(0, 0);

		getFriendData();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnConfirm:
			Intent intent = new Intent();
			intent.putExtra("v", friendSels);
			setResult(200, intent);
			finish();
			break;

		default:
			break;
		}
	}

	private void getFriendData() {
		XMPPConnection xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
		if (xmppConnection != null && xmppConnection.isConnected() && xmppConnection.isAuthenticated()) {
			Roster roster = xmppConnection.getRoster();
			Collection<RosterGroup> entriesGroup = roster.getGroups();
			// Only contacts that belong to a group are read. A contact in two groups is added
			// twice.
			for (RosterGroup group : entriesGroup) {
				Collection<RosterEntry> entries = group.getEntries();
				for (RosterEntry entry : entries) {
					Friend friend = new Friend();
					friend.setJid(entry.getUser());
					friend.setPhone(entry.getUser());
					friend.setShowName(entry.getName());
					friend.setNick(entry.getName());
					friendAlls.add(friend);
				}
			}
			
			// With no contacts, sorting and headers are skipped and the list stays empty.
			if(friendAlls.size() > 0){
				dealFriendsData();
			}
		} else {
			toast("网络错误～");
		}
	}

	// 处理收到的好友数据：首字母头和按拼音排序
	private void dealFriendsData() {
		// 按照拼音排序
		Collections.sort(friendAlls, new Comparator<Friend>() {
			@SuppressLint("DefaultLocale")
			@Override
			public int compare(Friend lhs, Friend rhs) {
				String ln = lhs.getShowName();
				String rn = rhs.getShowName();
				String l = ln;
				String r = rn;

				// A name made entirely of Chinese characters is keyed by the pinyin of its first
				// character. Any other name is keyed by its first character. For example, "王"
				// gives a key starting with "w", and "Li" gives "l".
				if (ln.matches("[\\u4E00-\\u9FA5]+")) {
					char charAt = ln.charAt(0);
					String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(charAt);
					l = pinyin[0];
				} else if (l.length() > 0) {
					l = ln.substring(0, 1);
				}

				if (rn.matches("[\\u4E00-\\u9FA5]+")) {
					char charAt = rn.charAt(0);
					String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(charAt);
					r = pinyin[0];
				} else if (r.length() > 0) {
					r = rn.substring(0, 1);
				}

				l = l.toLowerCase(Locale.getDefault());
				r = r.toLowerCase(Locale.getDefault());

				int result = 0;
				// Only the first byte of each lowercased key is compared, so names with the same
				// initial compare as equal. An empty key also yields 0. Collections.sort is
				// stable, so equal names keep their roster order.
				if (l.getBytes().length > 0 && r.getBytes().length > 0) {
					result = l.getBytes()[0] - r.getBytes()[0];
				}
				return result;
			}
		});

		// 获取 首字母头
		for (int i = 0; i < friendAlls.size(); i++) {
			Friend city = friendAlls.get(i);
			// 取名字第一个字
			String header = city.getShowName().substring(0, 1);

			// The header is the uppercased initial of the name. For example, "张三" becomes "Z"
			// through its pinyin, and "anna" becomes "A".
			if (header.matches("[\\u4E00-\\u9FA5]+")) { // 是否中文
				char charAt = header.charAt(0);
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(charAt);
				header = pinyin[0];
			}

			header = header.substring(0, 1).toUpperCase(Locale.CHINA);

			// Each header is compared with the last recorded one. Because the list is sorted by
			// initial, each letter is recorded once. For example, Amy, Andy and Bob give {0: "A",
			// 2: "B"}.
			int lastIndex = letters.size() > 0 ? letters.size() - 1 : 0;
			String value = letters.size() > 0 ? letters.valueAt(lastIndex) : null;

			if (!header.equals(value)) {// 头字母变化了
				letters.put(i, header);
			}
		}

		mAdapterList.notifyDataSetChanged();
	}

	/**
	 * Every cell shows the same default avatar inside a 3dp padded frame, so the strip reflects
	 * only how many friends are selected.
	 */
	private class MyIvAdapter extends MyBaseAdapter<Friend> {
		public MyIvAdapter(Context context, List<Friend> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				int dp = DensityUtil.dip2px(mContext, 3);
				LinearLayout bg = new LinearLayout(mAct);
				bg.setPadding(dp, dp, dp, dp);
				ImageView iv = new ImageView(mContext);
				iv.setImageResource(R.drawable.icon_avatar_boy_pic);
				iv.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(
						R.dimen.avatar_max_height), (int) getResources().getDimension(R.dimen.avatar_max_height)));
				bg.addView(iv);
				convertView = bg;
			} else {
				convertView = ((LinearLayout) convertView);
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			datas.size();
		}
	}

	private class MyAdapter extends MyBaseAdapter<Friend> {
		public MyAdapter(Context context, List<Friend> datas) {
			super(context, datas);
		}

		class ViewHolder {
			TextView tvHead, tvName;
			CheckBox cb;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate(R.layout.item_mine_friend_select_list);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvHead = (TextView) convertView.findViewById(R.id.tvHead);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Friend friend = datas.get(position);
			ViewUtils.setText(holder.tvName, friend.getShowName(), BabyRecPubFriendListSelActivity.this);
			// The checkbox is set from friend.selected, so recycled rows show the correct state.
			holder.cb.setChecked(friend.selected);

			// The header is shown only on the first row of each letter group.
			String key = letters.get(position);
			if (key != null) {
				holder.tvHead.setVisibility(View.VISIBLE);
				holder.tvHead.setText(key);
			} else {
				holder.tvHead.setVisibility(View.GONE);
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap toggles the selection, adds the friend to or removes it from
					// friendSels, and then refreshes both the avatar strip and this list.
					friend.selected = !friend.selected;
					if (friend.selected) {
						friendSels.add(friend);
					} else {
						friendSels.remove(friend);
					}
					ivAdapter.notifyDataSetChanged();
					MyAdapter.this.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

}
