/*
 * One vote option: the server's id, title and count, plus selected, a public UI flag.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

/**
 * 投票选项
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 6702528377213866905L;
	/** 选项id */
	private String id;
	/** 选项内容 */
	public String itemTitle;
	/** 选择该项的票数 */
	private int voteItemCount;
	/** 是否选中，界面状态 */
	public boolean selected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The count as sent by the server; nothing here changes it when selected changes.
	 */
	public int getVoteItemCount() {
		return voteItemCount;
	}

	public void setVoteItemCount(int voteItemCount) {
		this.voteItemCount = voteItemCount;
	}

	/**
	 * Both the public field and this getter and setter reach the same selected flag.
	 */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
