/*
 * Contact list result. data holds ContactDetail entries, and each pairs chat-room names with room
 * ids by index and lists the friend groups.
 */
package com.lornedor.aibaby.model.chat.bean;

import fwork.net008.bean.ResultBean;

import java.io.Serializable;
import java.util.List;

/**
 * 通讯录结果：聊天室和好友分组。now 为服务器时间。
 */
public class ContactBean extends ResultBean {
	private static final long serialVersionUID = -3263839584460934816L;
	/**
	 * Null until setData runs.
	 */
	private List<ContactDetail> data;

	public List<ContactDetail> getData() {
		return data;
	}

	public void setData(List<ContactDetail> data) {
		this.data = data;
	}

	/**
	 * rooms and roomIDs are parallel lists: rooms.get(0) pairs with roomIDs.get(0), so read both
	 * by the same index and expect equal lengths.
	 */
	public static class ContactDetail implements Serializable {
		private static final long serialVersionUID = 5863431270452549871L;
		/** 聊天室名称（名称_id），与roomIDs按下标对应 */
		private List<String> rooms;
		/** 聊天室id */
		public List<String> roomIDs;
		/** 好友分组 */
		private List<GroupInfo> groups;

		public List<String> getRooms() {
			return rooms;
		}

		public void setRooms(List<String> rooms) {
			this.rooms = rooms;
		}

		public List<GroupInfo> getGroups() {
			return groups;
		}

		public void setGroups(List<GroupInfo> groups) {
			this.groups = groups;
		}
	}
}
