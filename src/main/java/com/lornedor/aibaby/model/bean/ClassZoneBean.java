/*
 * Response holding a list of class-space records. Each record carries its text, creation time,
 * author, attached pictures or videos, comments and likes.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.base.BaseBean;
import fwork.net008.bean.ResultBean;

import java.util.List;

public class ClassZoneBean extends ResultBean {

	private static final long serialVersionUID = 6261731023205112376L;
	private List<ClassRecord> data;

	public List<ClassRecord> getData() {
		return data;
	}

	public void setData(List<ClassRecord> data) {
		this.data = data;
	}

	/**
	 * Static nested, so each record can be created on its own without an enclosing ClassZoneBean.
	 */
	public static class ClassRecord implements BaseBean {
		private static final long serialVersionUID = -6105165972484473870L;
		/** 班级记录id */
		private String itemId;
		/** 班级记录创建时间,由后台生成 */
		private String itemCreateTime;
		/** 班级记录内容 */
		private String itemContent;
		/** 班级记录创建者(家长，老师) */
		private UserInfo createUser;
		/** 图片或视频url */
		private List<Picture> pics;

		/**
		 * Comments and likes share the BabyRecordsBean.Comment type, so a like is stored as the
		 * same kind of entry as a comment.
		 */
		private List<BabyRecordsBean.Comment> comments; // 评论

		private List<BabyRecordsBean.Comment> praises; // 点赞用户

		/**
		 * The accessors below read or write their field with no copying or null checks. Lists are
		 * returned as stored, so a caller's changes show in the record.
		 */
		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getItemCreateTime() {
			return itemCreateTime;
		}

		public void setItemCreateTime(String itemCreateTime) {
			this.itemCreateTime = itemCreateTime;
		}

		public String getItemContent() {
			return itemContent;
		}

		public void setItemContent(String itemContent) {
			this.itemContent = itemContent;
		}

		public UserInfo getCreateUser() {
			return createUser;
		}

		public void setCreateUser(UserInfo createUser) {
			this.createUser = createUser;
		}

		public List<Picture> getPics() {
			return pics;
		}

		public void setPics(List<Picture> pics) {
			this.pics = pics;
		}

		public List<BabyRecordsBean.Comment> getComments() {
			return comments;
		}

		public void setComments(List<BabyRecordsBean.Comment> comments) {
			this.comments = comments;
		}

		public List<BabyRecordsBean.Comment> getPraises() {
			return praises;
		}

		public void setPraises(List<BabyRecordsBean.Comment> praises) {
			this.praises = praises;
		}

	}
}
