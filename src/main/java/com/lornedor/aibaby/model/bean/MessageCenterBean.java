/*
 * Holds the message-centre list result. It is a ResultBean whose data is a list of Message, each
 * describing one comment or praise. Each message also carries a summary of the record it was left
 * on: the id, type, text and one picture. That is enough to show the target in a row without
 * loading the full record, and itemId with itemType identifies which record to open.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.io.Serializable;
import java.util.List;

/**
 * 消息中心（我的空间评论、点赞消息）列表结果
 */
public class MessageCenterBean extends ResultBean {
	private static final long serialVersionUID = 8797402371587826934L;
	/**
	 * Null until setData runs; an empty response leaves it unset rather than empty.
	 */
	private List<Message> data;

	public List<Message> getData() {
		return data;
	}

	public void setData(List<Message> data) {
		this.data = data;
	}

	/**
	 * 一条消息。itemContet is spelt as its callers spell it, so the JSON key is "itemContet".
	 */
	public static class Message implements Serializable {
		/**
		 * Serialization id of the nested Message class.
		 */
		private static final long serialVersionUID = -6938024617046281120L;
		/** 评论或点赞的人 */
		private UserInfo user;
		/** 是否是点赞 */
		private boolean praise;
		/** 评论内容 */
		private String content;
		/** 显示时间 */
		private String showTime;
		/** 记录id */
		private String itemId;
		/** 记录类型 1：成长记录；2：班级记录 */
		private int itemType;
		/** 记录内容 */
		private String itemContet;
		/** 记录图片 */
		private String itemPicUrl;
		/** 记录图片类型 */
		private String itemPicType;

		public UserInfo getUser() {
			return user;
		}

		public void setUser(UserInfo user) {
			this.user = user;
		}

		/**
		 * Named isPraise, the bean convention for a boolean, so mappers that follow the convention
		 * match it to the praise property.
		 */
		public boolean isPraise() {
			return praise;
		}

		public void setPraise(boolean praise) {
			this.praise = praise;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		/**
		 * Server-formatted text shown as it is; no numeric time is kept on a message for ordering.
		 */
		public String getShowTime() {
			return showTime;
		}

		public void setShowTime(String showTime) {
			this.showTime = showTime;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public int getItemType() {
			return itemType;
		}

		public void setItemType(int itemType) {
			this.itemType = itemType;
		}

		public String getItemContet() {
			return itemContet;
		}

		public void setItemContet(String itemContet) {
			this.itemContet = itemContet;
		}

		/**
		 * A single URL, not a list: one picture stands for the whole record.
		 */
		public String getItemPicUrl() {
			return itemPicUrl;
		}

		public void setItemPicUrl(String itemPicUrl) {
			this.itemPicUrl = itemPicUrl;
		}

		/**
		 * Kept as a string next to the URL and passed on with it.
		 */
		public String getItemPicType() {
			return itemPicType;
		}

		public void setItemPicType(String itemPicType) {
			this.itemPicType = itemPicType;
		}

	}
}
