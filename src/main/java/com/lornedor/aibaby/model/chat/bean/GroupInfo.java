/*
 * Holds one friend group's id, names, member count and member list, plus two flags that only the
 * UI sets. It is Serializable, and its public fields can be read directly or through the getters.
 */
package com.lornedor.aibaby.model.chat.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 好友分组（或通讯录群组）及其成员
 */
public class GroupInfo implements Serializable {
	private static final long serialVersionUID = 1904563526781453207L;
	/** 分组id */
	public String id;
	/** 显示名称 */
	public String showName;
	/** 成员数 */
	public int occupants;
	/** 是否删除，界面状态 */
	public boolean isDelete;
	/** 是否选中，界面状态 */
	public boolean selected;
	/** 分组名 */
	private String groupName;
	/** 成员 */
	private List<Friend> members;

	public GroupInfo() {
	}

	/**
	 * This constructor leaves occupants at 0, both flags false and members null, so getMembers
	 * returns null until setMembers is called.
	 */
	public GroupInfo(String id, String groupName, String showName) {
		this.id = id;
		this.groupName = groupName;
		this.showName = showName;
	}

	public String getId() {
		return id;
	}

	public String getShowName() {
		return showName;
	}

	public int getOccupants() {
		return occupants;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<Friend> getMembers() {
		return members;
	}

	public void setMembers(List<Friend> members) {
		this.members = members;
	}
}
