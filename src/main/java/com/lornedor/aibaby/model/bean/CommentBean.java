/*
 * Response with a list of comments.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class CommentBean extends ResultBean {
	private static final long serialVersionUID = -7064984963059595758L;

	/**
	 * data is public and also has accessors, so it can be set either way.
	 */
	public List<BabyRecordsBean.Comment> data;

	public List<BabyRecordsBean.Comment> getData() {
		return data;
	}

	public void setData(List<BabyRecordsBean.Comment> data) {
		this.data = data;
	}
}
