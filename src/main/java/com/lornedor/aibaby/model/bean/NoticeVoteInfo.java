/*
 * One vote question in a notice: its title, type, order, answer options and the user's chosen
 * item, with ids for class, grade, organisation and user. getIsFinish works out whether the
 * question was answered.
 */
package com.lornedor.aibaby.model.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class NoticeVoteInfo implements Serializable {
	private static final long serialVersionUID = 3783207615172786874L;
	private String classId;
	private String gradeId;
	private String id;
	private int isFinish;
	private String orgId;
	private String userId;
	public int votecount;
	public int voteOrder;
	// voteType 投票类型      0为单选，1为多选
	public int voteType = 1;
	public String voteTitle;
	public List<Item> messageNotifyVoteLibraryItems;
	public String responseItemId;
	/**
	 * Selection flag, false until set.
	 */
	public boolean selected;

	public NoticeVoteInfo() {
	}

	/**
	 * Creates an item with only its title set. All other fields keep their defaults, including
	 * voteType 1.
	 */
	public NoticeVoteInfo(String title) {
		this.voteTitle = title;
	}

	public List<Item> getMessageNotifyVoteLibraryItems() {
		return messageNotifyVoteLibraryItems;
	}

	public void setMessageNotifyVoteLibraryItems(List<Item> messageNotifyVoteLibraryItems) {
		this.messageNotifyVoteLibraryItems = messageNotifyVoteLibraryItems;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getGradeId() {
		return gradeId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIsFinish() {
		// A stored 0 is recomputed from responseItemId: a non-empty id stores and returns 1,
		// otherwise the result is 0. Any nonzero value, whether set or derived, is returned as it
		// is. For example, with isFinish 0 and responseItemId 7 the result is 1, and it stays 1
		// even if responseItemId is cleared later.
		if (isFinish == 0)
			isFinish = TextUtils.isEmpty(responseItemId) ? 0 : 1;

		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getVoteOrder() {
		return voteOrder;
	}

	public void setVoteOrder(int voteOrder) {
		this.voteOrder = voteOrder;
	}

	public String getVoteTitle() {
		return voteTitle;
	}

	public void setVoteTitle(String voteTitle) {
		this.voteTitle = voteTitle;
	}

	public int getVoteType() {
		return voteType;
	}

	public void setVoteType(int voteType) {
		this.voteType = voteType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getVotecount() {
		return votecount;
	}

	public void setVotecount(int votecount) {
		this.votecount = votecount;
	}

	public String getResponseItemId() {
		return responseItemId;
	}

	public void setResponseItemId(String responseItemId) {
		this.responseItemId = responseItemId;
	}

}
