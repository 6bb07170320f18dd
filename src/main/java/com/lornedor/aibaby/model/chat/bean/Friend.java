/*
 * Models one entry in the chat list, either a friend or a group room, told apart by itemType. One
 * constructor builds a group from its id, name and head, and the other builds a friend from a
 * message sender's details. Searches use pinyin, a lower-case spelling rebuilt whenever
 * setDisplayName or setShowName runs. Writing displayName or showName any other way leaves pinyin
 * out of date. Unread count and last message are plain fields updated by callers.
 */
package com.lornedor.aibaby.model.chat.bean;

import com.lornedor.aibaby.ui.act.mine.FriendActivity;

import fwork.utils.StrUtils;

import java.io.Serializable;

/**
 * 好友或群（聊天对象）。jid 为不带 "@服务器" 的用户名或群id。
 */
public class Friend implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old id unreadable.
	 */
	private static final long serialVersionUID = -6113616271618213497L;
	/** 聊天id */
	public String jid;
	/** 用户名 */
	public String username;
	/** 手机号 */
	public String phone;
	/** 更新标识 1：新增；2：修改；3：删除 */
	public int updateFlag;
	/** 是否选中，界面状态 */
	public boolean selected;
	/** 显示名称的拼音（小写），用于搜索 */
	public String pinyin;
	/** 添加好友时的聊天id */
	public String chatId;

	/**
	 * Leaves every field null or 0; pinyin is filled only once setDisplayName or setShowName runs.
	 */
	public Friend() {
	}

	/**
	 * 群: mid is the room id.
	 */
	public Friend(String mid, String showName, String head, int itemType) {
		// username, userId and displayName stay null, so pinyin comes from showName, and itemType
		// is passed in rather than fixed to the group value.
		this.jid = mid;
		this.head = head;
		this.itemType = itemType;
		// Goes through the setter rather than the field, which is what fills pinyin.
		setShowName(showName);
	}

	/**
	 * 好友，取自消息发送人信息: jid and username are both the sender's username.
	 */
	public Friend(String username, String displayName, int itemType, int userType, String userId,
			String imgUrl, String imgType, String imgSmallUrl, int sex) {
		this.jid = username;
		this.username = username;
		this.itemType = itemType;
		this.userType = userType;
		this.userId = userId;
		this.imgUrl = imgUrl;
		this.imgType = imgType;
		this.imgSmallUrl = imgSmallUrl;
		this.sex = sex;
		// Set through the setter, not the field, so pinyin is computed; a direct assignment would
		// leave it null.
		setDisplayName(displayName);
	}

	/**
	 * pinyin follows the name the friend list shows: displayName, else showName. cn2Spell
	 * keeps characters pinyin4j cannot spell (e.g. emoji) as they are.
	 */
	private void spell() {
		try {
			// Lower-casing the result lets a search match lower-case input against any Latin
			// letters in the name.
			pinyin = FriendActivity.cn2Spell(StrUtils.getNotNull(displayName, showName)).toLowerCase();
		} catch (Exception e) {
			pinyin = null;
		}
	}

	public String getJid() {
		return jid;
	}

	/**
	 * Does not touch pinyin; only the two name setters refresh it.
	 */
	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/** 用户id */
	private String userId;
	/** 显示名称 */
	private String displayName;
	/** 简称（群为群名） */
	private String showName;
	/** 昵称 */
	private String nick;
	/** 姓名 */
	private String name;
	/** 头像附件id */
	private String head;
	/** 头像全路径 */
	private String imgUrl;
	/** 头像全路径 小图 */
	private String imgSmallUrl;
	/** 头像类型 */
	private String imgType;
	/** 通讯录联系人id */
	private String contactId;
	/** 分组名 */
	private String groupname;
	/** 分组id */
	private String groupId;
	/** 性别 1：男；2：女 */
	private int sex;
	/** 用户类别 */
	private int userType;
	/** 列表项类别 1：好友；2：群（班级聊天室） */
	private int itemType;
	/** 最后一条消息 */
	private Message lastMsg;
	/** 未读消息数 */
	private int unReadCount;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Changing displayName rebuilds pinyin at once, and since displayName takes priority, a later
	 * setShowName still spells from displayName.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		spell();
	}

	public String getShowName() {
		return showName;
	}

	/**
	 * Rebuilds pinyin too, but it only changes when displayName is unset.
	 */
	public void setShowName(String showName) {
		this.showName = showName;
		spell();
	}

	public String getNick() {
		return nick;
	}

	/**
	 * nick and name do not feed pinyin, so changing them leaves search results as they were.
	 */
	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgSmallUrl() {
		return imgSmallUrl;
	}

	public void setImgSmallUrl(String imgSmallUrl) {
		this.imgSmallUrl = imgSmallUrl;
	}

	public String getImgType() {
		return imgType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getItemType() {
		return itemType;
	}

	/**
	 * 1 marks a friend and 2 a group room; both constructors take the value from the caller.
	 */
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public Message getLastMsg() {
		return lastMsg;
	}

	/**
	 * Plain store; nothing here ties it to unReadCount, so callers update both.
	 */
	public void setLastMsg(Message lastMsg) {
		this.lastMsg = lastMsg;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	/**
	 * Overwrites the count rather than adding to it, so a caller increments by reading it first.
	 */
	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

}
