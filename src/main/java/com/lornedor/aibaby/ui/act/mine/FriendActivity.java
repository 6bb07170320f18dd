/*
 * Shows the signed-in user's contacts and chat rooms as a grouped, expandable list that can be
 * refreshed and searched. Cached rows are loaded from ChatFriendsTable first, then getContactData
 * asks the server only for changes since the last stored sync time. dealContactInfo merges the
 * reply, writes it to the table and rebuilds the lists from the table. groupInfos and itemInfos
 * are shared by reference with MineFriendListAdapter, so they are always cleared and refilled in
 * place, never replaced.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.chat.bean.ContactBean;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.GroupInfo;
import com.lornedor.aibaby.model.chat.table.ChatFriendsTable;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoEditActivity;
import com.lornedor.aibaby.ui.adapter.MineFriendListAdapter;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.Prefer;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class FriendActivity extends MyBaseActivity {

	private static final int REQ_NEW_FRIEND = 3001;
	private LinearLayout llFriItem; // 点击item包裹
	private PullToRefreshExpandableListView elist;
	private MineFriendListAdapter mineFriendAdapter;
	
	/**
	 * Group headers in display order, held by the adapter; the chat-room header always comes first
	 * after a reload from the cache.
	 */
	private List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	/**
	 * Friends keyed by group name, with chat rooms under GROUP_HEAD_NAME; the search filter reads
	 * this map and builds a separate filtered copy for the adapter.
	 */
	private Map<String, List<Friend>> itemInfos = new HashMap<String, List<Friend>>();
	private LinearLayout llBtn;
	private ChatFriendsTable table;
	private View pbTopPro;
	/**
	 * Most recent chat-room list built from a server reply; a reply with no rooms leaves the
	 * earlier value here for save2Database.
	 */
	List<Friend> gs;
	private EditText etKey;
	private LinearLayout ll_content;
	
	private static final String GROUP_HEAD_NAME = "群";
	private TextView tvNews;
	private ImageView ivCover,iv_new_tip;
	private ImageView ivAvatar;
	
	@Override
	public void initView(Bundle savedInstanceState) {

		setContentView(R.layout.act_friend);

		topManager.init("好友");
		ivAvatar = getViewById(R.id.ivAvatar);
		etKey = getViewById(R.id.etKey);
		ivAvatar.setBackgroundResource(R.drawable.friend_default_avatar);
		pbTopPro = findViewById(R.id.pbTopPro);
		ll_content = getViewById(R.id.ll_content);
		iv_new_tip = getViewById(R.id.iv_new_tip);
		elist = getViewById(R.id.elist);
		ivCover = getViewById(R.id.ivCover);
		llBtn = getViewById(R.id.llBtn);
		table = new ChatFriendsTable(mAct);
		tvNews = getViewById(R.id.tvNews);
		llFriItem = getViewById(R.id.llFriItem);
		fillViewData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		fillViewData();
	}

	@Override
	public void setListener() {
		super.setListener();

		setClicker(R.id.btnComplete, R.id.llFriItem);
		// contactCount must parse as an integer; any value above zero shows the new-contact marker
		// on the entry that opens FriendNewActivity.
		if (Integer.parseInt(Config.userInfo.contactCount) > 0) {
			iv_new_tip.setVisibility(View.VISIBLE);
		}else{
			iv_new_tip.setVisibility(View.GONE);
		}
		// The adapter must exist before getCache2Propare runs, because that method ends with
		// notifyAdapter.
		mineFriendAdapter = new MineFriendListAdapter(mAct, groupInfos,itemInfos);
		elist.getRefreshableView().setAdapter(mineFriendAdapter);
		
		elist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
            	getContactData();
            }
        });
		
		pbTopPro.setVisibility(View.VISIBLE);
		
		// The cache load comes first: on a first open it wipes the table and clears the stored
		// sync time, so the fetch that follows asks for the full list.
		getCache2Propare();
		getContactData();
		
		etKey.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!TextUtils.isEmpty(s.toString())){
					// 搜索
					String com = cn2Spell(s.toString()).toLowerCase();
					Map<String, List<Friend>> itemInfos2 = new HashMap<String, List<Friend>>();
					Set<String> keySet = itemInfos.keySet();
					for(String key:keySet){
						List<Friend> list = itemInfos.get(key);
						List<Friend> items = new ArrayList<Friend>();
						for(Friend f:list){
							if(! TextUtils.isEmpty(f.pinyin)&&f.pinyin.contains(com)){
								items.add(f);
							}
						}
						if(items.size()!=0){
							itemInfos2.put(key, items);
						}
					}
					mineFriendAdapter.setData(itemInfos2);
				} else {
					// An empty box gives the adapter the full map again.
					mineFriendAdapter.setData(itemInfos);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Builds a toneless lower-case pinyin string by taking the first reading of each character
	 * above code 128. A character with no reading is kept as it is, and ASCII is copied unchanged
	 * (the search lower-cases it afterwards). For example, "李a" becomes "lia".
	 */
	public static String cn2Spell(String chinese){
        StringBuffer pybf = new StringBuffer();  
        char[] arr = chinese.toCharArray();                    
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();  
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);  
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  
        for (int i = 0; i < arr.length; i++) {  
            if (arr[i] > 128) {  
            	try {
					String[] py = PinyinHelper.toHanyuPinyinStringArray(arr[i], defaultFormat);
					pybf.append(py != null && py.length > 0 ? py[0] : String.valueOf(arr[i]));
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}    
            } else {  
                pybf.append(arr[i]);  
            }  
        }
		return pybf.toString();  
	}
	
	private void getContactData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/openfire/chat!getGroupedFriends.action");
		// The last sync time is stored per phone number; an empty value asks the server for every
		// contact.
		String last = Prefer.getInstense(getApplicationContext()).getString(
				Config.userInfo.defaultPhone + "CONTACT_LIST_DATA", "");
		params.put("lastTime", last); 
		request(false, params, ContactBean.class,new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				pbTopPro.setVisibility(View.GONE);
				elist.onRefreshComplete();
				dealContactInfo(res);
			}

			@Override
			public void onReqFail(int reqId, HtResp res) {
				elist.onRefreshComplete();
				pbTopPro.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Reads the first ContactDetail of the reply and replaces the room group with the new rooms,
	 * or removes it when there are none. New contact groups are added whole. For existing groups,
	 * each incoming friend is matched by jid, where equal or either jid containing the other
	 * counts as a match. Any exception, such as an empty data list, stops the work before the sync
	 * time is advanced.
	 */
	private void dealContactInfo(ResultBean res) {
		try {
			ContactBean bean = (ContactBean) res;
			List<ContactBean.ContactDetail> data = bean.getData();
			ContactBean.ContactDetail contactDetail = data.get(0);
			List<String> rooms = contactDetail.getRooms();
			List<String> roomIDs = contactDetail.roomIDs;
			List<GroupInfo> groups = contactDetail.getGroups();
			// 群
			if (rooms.size() != 0) {
				gs = dealChatRooms(rooms, roomIDs);
				itemInfos.remove(GROUP_HEAD_NAME);
				itemInfos.put(GROUP_HEAD_NAME, gs);
			} else {
				itemInfos.remove(GROUP_HEAD_NAME);
			}
			// 现联系人
			Map<String, List<Friend>> ffs = dealChatContacts(groups);
			Set<String> keySet = ffs.keySet();
			for (String key : keySet) {
				// 当前联系人列表中没有现联系人其中一组
				if (!itemInfos.containsKey(key)) {
					itemInfos.put(key, ffs.get(key));
				} else {
					// 当前联系人列表中有现联系人其中一组的更新
					List<Friend> list = ffs.get(key);
					List<Friend> pre_list = itemInfos.get(key);
					List<Friend> pre_list_copy = new ArrayList<Friend>();
					pre_list_copy.addAll(pre_list);
					for(Friend friend:list){
						int isExit = -1;
						for(int i=0;i<pre_list_copy.size();i++){
							Friend pre_friend = pre_list_copy.get(i);
							if(friend.getJid().equals(pre_friend.getJid())||
									pre_friend.getJid().contains(friend.getJid())||
									friend.getJid().contains(pre_friend.getJid())){
								isExit = i;
								break;
							}
						}
						// updateFlag 1 appends, 2 replaces the matched row, 3 removes it, and any
						// other value appends; a friend with no match in the existing group is
						// skipped.
						if(isExit!=-1){
							if(friend.updateFlag==1){
								pre_list.add(friend);
							} else if(friend.updateFlag==2){
								pre_list.set(isExit, friend);
							} else if(friend.updateFlag==3){
								pre_list.remove(isExit);
							}else{
								pre_list.add(friend);
							}
						}
					}					
				}
			}
			// Everything is written to the table and the lists are then rebuilt from it by
			// getCache2Propare, so the table, not the merge above, decides what is shown.
			save2Database(gs, ffs);
			Prefer.getInstense(getApplicationContext()).putString(
					Config.userInfo.defaultPhone + "CONTACT_LIST_DATA",
					res.now);
			// Clearing the first-load flag stops later cache loads from wiping the table.
			Prefer.getInstense(mAct).putBoolean(FriendActivity.this.getClass().getName()+Config.userInfo.defaultPhone, false);
			getCache2Propare();
			notifyAdapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rooms are stored with item type 2 and contacts with type 1. Each contact is given its map
	 * key as its group name so that getCache2Propare can regroup it.
	 */
	private void save2Database(List<Friend> gs,
			Map<String, List<Friend>> ffs) {
		table.addFriend(gs, 2);
		Set<Map.Entry<String, List<Friend>>> es = ffs.entrySet();
		for (Map.Entry<String, List<Friend>> en : es) {
			String gname = en.getKey();
			List<Friend> fs = en.getValue();
			for (Friend friend : fs) {
				friend.setGroupname(gname);
			}
			table.addFriend(fs, 1);
		}
	}

	/**
	 * Adds a header for each server group not yet in groupInfos and maps each group name to its
	 * members, or to an empty list. If a name repeats, the later group's members replace the
	 * earlier ones in the map.
	 */
	private Map<String, List<Friend>> dealChatContacts(
			List<GroupInfo> groups) {
		Map<String, List<Friend>> ffs = new HashMap<String, List<Friend>>();
		for (int i = 0; groups != null && i < groups.size(); i++) {
			List<Friend> fs = new ArrayList<Friend>();
			GroupInfo info = groups.get(i);
			String groupName = info.getGroupName();
			List<Friend> members = info.getMembers();
			boolean isExit = false;
			for(GroupInfo group:groupInfos){
				if(group.getGroupName().equals(groupName)){
					isExit = true;
					break;
				}
			}
			if(!isExit)
				groupInfos.add(new GroupInfo("", groupName, groupName));
			if (members != null && members.size() > 0) {
				fs.addAll(members);
			}
			ffs.put(groupName, fs);
		}
		return ffs;
	}

	/**
	 * rooms and roomIDs are read by the same index, so roomIDs must be at least as long as rooms.
	 * The display name is the room name up to its last underscore, so "family_12" shows as
	 * "family". A name without an underscore makes substring throw, and that exception ends
	 * dealContactInfo.
	 */
	private List<Friend> dealChatRooms(List<String> rooms,
			List<String> roomIDs) {
		List<Friend> gs = new ArrayList<Friend>();
		for (int i = 0; rooms != null && i < rooms.size(); i++) {
			String jid = rooms.get(i);
			Friend f = new Friend();
			f.setJid(roomIDs.get(i));
			f.username = jid;
			f.setShowName(jid.substring(0, jid.lastIndexOf("_")));
			f.setDisplayName(f.getShowName());
			f.setItemType(2);
			gs.add(f);
		}
		return gs;
	}

	/**
	 * Rebuilds both shared collections from ChatFriendsTable. The chat-room header and key are
	 * always added, even when empty, and then one header is added per contact group in the order
	 * rows come back. Type 2 rows go under the room key.
	 */
	private void getCache2Propare() {
		if (groupInfos != null && groupInfos.size() > 0)
			groupInfos.clear();
		if (itemInfos != null && itemInfos.size() > 0)
			itemInfos.clear();
		ChatFriendsTable friendsTable = new ChatFriendsTable(mAct);
		boolean isFirst = Prefer.getInstense(mAct).getBoolean(FriendActivity.this.getClass().getName()+Config.userInfo.defaultPhone, true);
		// The flag defaults to true per class and phone number, so a user's first visit deletes
		// the table and resets the sync time.
		if(isFirst){
			friendsTable.delete();
			friendsTable = new ChatFriendsTable(mAct);
			Prefer.getInstense(getApplicationContext()).putString(
					Config.userInfo.defaultPhone + "CONTACT_LIST_DATA",
					"");
		}
		List<Friend> groups = new ArrayList<Friend>();
		List<Friend> fs = friendsTable.findFriend();
		Map<String, List<Friend>> ffs = new HashMap<String, List<Friend>>();
		groupInfos.add(new GroupInfo("", GROUP_HEAD_NAME, GROUP_HEAD_NAME));
		for (Friend f : fs) {
			if (f.getItemType() == 2) {
				groups.add(f);
			} else {
				String gname = f.getGroupname();
				List<Friend> list = ffs.get(gname);
				if (list == null) {
					groupInfos.add(new GroupInfo("", gname, gname));
					List<Friend> list2 = new ArrayList<Friend>();
					list2.add(f);
					ffs.put(gname, list2);
				} else {
					ffs.get(gname).add(f);
				}
			}
		}
		itemInfos.put(GROUP_HEAD_NAME, groups);
		itemInfos.putAll(ffs);
		notifyAdapter();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnComplete:
			jump(BabyDetailInfoEditActivity.class);
			finish();
			break;
		case R.id.ibtnRight:
			jump(FriendAddActivity.class);
			break;
		case R.id.llFriItem:
			iv_new_tip.setVisibility(View.GONE);
			try {
				// Opening the new-contact page resets the unread count and saves contactLastTime;
				// any failure here is ignored so the jump still happens.
				Config.userInfo.contactCount = "0";
				UserInfoUtils.savePrefer(mAct, "contactLastTime", Config.userInfo.contactLastTime);						
			} catch (Exception e) {
			}
			jump(FriendNewActivity.class);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		fillViewData();
	}
	
	private void fillViewData() {
		// Without baby information the cover and its button replace the friend list; this runs on
		// every resume and restart so the view follows later edits.
		if (Config.userInfo.babyInfo == null) {
			ivCover.setVisibility(View.VISIBLE);
			llBtn.setVisibility(View.VISIBLE);
			ll_content.setVisibility(View.GONE);
		} else {
			ll_content.setVisibility(View.VISIBLE);
			ivCover.setVisibility(View.GONE);
			llBtn.setVisibility(View.GONE);
		}
	}

	private void notifyAdapter() {
		mineFriendAdapter.notifyDataSetChanged();
	}
}
