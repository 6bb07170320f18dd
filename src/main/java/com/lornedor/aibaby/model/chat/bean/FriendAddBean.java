/*
 * Friend request list result. data holds AddStatus entries, and each carries the request id, a
 * direction type, a status given as a dictionary pair, the attached message, and the other user's
 * name and avatar as flat fields rather than a nested UserInfo.
 */
package com.lornedor.aibaby.model.chat.bean;

import com.lornedor.aibaby.model.bean.Dic;

import fwork.net008.bean.ResultBean;

import java.io.Serializable;
import java.util.List;

/**
 * 好友请求列表结果
 */
public class FriendAddBean extends ResultBean {
	private static final long serialVersionUID = -5519902893734870113L;
	/**
	 * Null until setData runs.
	 */
	private List<AddStatus> data;

	public List<AddStatus> getData() {
		return data;
	}

	public void setData(List<AddStatus> data) {
		this.data = data;
	}

	/** 一条好友请求 */
	public static class AddStatus implements Serializable {
		/**
		 * Serialization id of the nested request class.
		 */
		private static final long serialVersionUID = 3040985424318626418L;
		/** 请求id */
		private String id;
		/** 类型 1：别人加我 */
		private int type;
		/** 状态，编码2为待处理 */
		private Dic status;
		/** 附言 */
		private String addReason;
		/** 对方显示名称 */
		private String userDisplayName;
		/** 对方头像全路径 */
		private String userImgUrl;
		/** 对方头像 小图 */
		private String userImgSmallUrl;
		/** 对方头像类型 */
		private String userImgType;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		/**
		 * An int type; 1 is the only value given a meaning here, a request from another user to
		 * the current one.
		 */
		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * The status is a Dic, so a pending check compares getStatus().getCode() with the string
		 * "2", not the number 2; a null status makes that call throw NullPointerException.
		 */
		public Dic getStatus() {
			return status;
		}

		public void setStatus(Dic status) {
			this.status = status;
		}

		public String getAddReason() {
			return addReason;
		}

		public void setAddReason(String addReason) {
			this.addReason = addReason;
		}

		/**
		 * The other user's name and avatar come as flat user-prefixed fields, so no UserInfo is
		 * built for them.
		 */
		public String getUserDisplayName() {
			return userDisplayName;
		}

		public void setUserDisplayName(String userDisplayName) {
			this.userDisplayName = userDisplayName;
		}

		public String getUserImgUrl() {
			return userImgUrl;
		}

		public void setUserImgUrl(String userImgUrl) {
			this.userImgUrl = userImgUrl;
		}

		public String getUserImgSmallUrl() {
			return userImgSmallUrl;
		}

		public void setUserImgSmallUrl(String userImgSmallUrl) {
			this.userImgSmallUrl = userImgSmallUrl;
		}

		public String getUserImgType() {
			return userImgType;
		}

		public void setUserImgType(String userImgType) {
			this.userImgType = userImgType;
		}

	}
}
