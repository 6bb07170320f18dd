/*
 * Models the JSON result of a record list. The ResultBean holder carries a list of BabyRecord, and
 * each record nests its creator, pictures, videos, praises and comments, with praises and comments
 * both held as Comment objects. Public fields such as canDelete, isActionShow and uuid sit beside
 * the getter-backed private fields and are read and written directly. Comment implements
 * Serializable and its users are UserInfo, which is Serializable too, so a comment list can travel
 * in an Intent or Bundle.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.base.BaseBean;
import fwork.net008.bean.ResultBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 成长记录（成长空间、班级空间、好友宝宝空间）列表结果
 */
public class BabyRecordsBean extends ResultBean {
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old id unreadable.
	 */
	private static final long serialVersionUID = -2587366532370823516L;
	/**
	 * Stays null until setData runs, for example when the parsed response has no data key, so
	 * check before iterating.
	 */
	private List<BabyRecord> data;

	public List<BabyRecord> getData() {
		return data;
	}

	public void setData(List<BabyRecord> data) {
		this.data = data;
	}

	/**
	 * 一条记录。Static so the cache tables can build one without a BabyRecordsBean.
	 */
	public static class BabyRecord implements BaseBean {
		/**
		 * Serialization id of the nested record class, kept apart from the outer bean's id.
		 */
		private static final long serialVersionUID = 4702393563128745020L;
		/** 是否可以删除（当前用户的记录） */
		public boolean canDelete;
		/** 是否显示操作栏，界面状态 */
		public boolean isActionShow;
		/** 空间类型 1：成长空间；2：班级空间；3：好友宝宝空间 */
		public int spaceType;
		/** 分享来源类型 31：资讯；其他：空中课堂 */
		public int shareFromType;
		/** 分享来源地址 */
		public String shareFromUrl;
		/** 分享来源描述 */
		public String shareFromDesc;
		/** 分享来源图片 */
		public String shareFromImgUrl;
		/** 视频 */
		public ArrayList<Picture> videos;
		/** 本地未上传记录的id */
		public String uuid;

		/** 记录id */
		private String itemId;
		/** 记录内容 */
		private String itemContent;
		/** 创建时间，毫秒 */
		private long itemCreateTime;
		/** 显示时间，由后台生成 */
		private String itemShowTime;
		/** 记录类型 */
		private int itemType;
		/** 创建者 */
		private UserInfo createUser;
		/** 图片 */
		private ArrayList<Picture> pics;
		/** 点赞用户 */
		private ArrayList<Comment> praises;
		/** 评论 */
		private ArrayList<Comment> comments;

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getItemContent() {
			return itemContent;
		}

		public void setItemContent(String itemContent) {
			this.itemContent = itemContent;
		}

		/**
		 * A millisecond count usable for ordering, whereas itemShowTime is display text from the
		 * server and does not sort reliably.
		 */
		public long getItemCreateTime() {
			return itemCreateTime;
		}

		public void setItemCreateTime(long itemCreateTime) {
			this.itemCreateTime = itemCreateTime;
		}

		public String getItemShowTime() {
			return itemShowTime;
		}

		public void setItemShowTime(String itemShowTime) {
			this.itemShowTime = itemShowTime;
		}

		public int getItemType() {
			return itemType;
		}

		public void setItemType(int itemType) {
			this.itemType = itemType;
		}

		public UserInfo getCreateUser() {
			return createUser;
		}

		public void setCreateUser(UserInfo createUser) {
			this.createUser = createUser;
		}

		public ArrayList<Picture> getPics() {
			return pics;
		}

		public void setPics(ArrayList<Picture> pics) {
			this.pics = pics;
		}

		/**
		 * Praises reuse the Comment type, so a praise entry carries the same id, user and
		 * canDelete fields as a comment.
		 */
		public ArrayList<Comment> getPraises() {
			return praises;
		}

		public void setPraises(ArrayList<Comment> praises) {
			this.praises = praises;
		}

		public ArrayList<Comment> getComments() {
			return comments;
		}

		public void setComments(ArrayList<Comment> comments) {
			this.comments = comments;
		}

	}

	/**
	 * 评论或点赞
	 */
	public static class Comment implements Serializable {
		/**
		 * Serialization id of the nested Comment class.
		 */
		private static final long serialVersionUID = -1880954117962528447L;
		/** 是否可以删除（当前用户的评论） */
		public boolean canDelete;

		/** 评论id */
		private String id;
		/** 评论内容 */
		private String content;
		/** 评论人 */
		private UserInfo user;
		/** 被回复的人，可为空 */
		private UserInfo toUser;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public UserInfo getUser() {
			return user;
		}

		public void setUser(UserInfo user) {
			this.user = user;
		}

		/**
		 * toUser is the user being replied to; a null value means the comment answers the record
		 * itself.
		 */
		public UserInfo getToUser() {
			return toUser;
		}

		public void setToUser(UserInfo toUser) {
			this.toUser = toUser;
		}

	}
}
