/*
 * Response with the list of vote items for a notice.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class NoticeVoteBean extends ResultBean {

	private static final long serialVersionUID = -2384056049306861834L;
	/**
	 * Package-private, unlike the public fields elsewhere; reach it through the accessors.
	 */
	List<NoticeVoteInfo> bean;

	public List<NoticeVoteInfo> getBean() {
		return bean;
	}

	public void setBean(List<NoticeVoteInfo> bean) {
		this.bean = bean;
	}

}
