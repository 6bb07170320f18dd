/*
 * Response with a list of notices, each a receiver record that also carries the notice itself.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class NoticeBean extends ResultBean {
	private static final long serialVersionUID = 8361383622414199167L;
	private List<NoticeInfo> bean;

	public List<NoticeInfo> getBean() {
		return bean;
	}

	public void setBean(List<NoticeInfo> bean) {
		this.bean = bean;
	}

	/**
	 * Extends NoticeReceiverInfo and adds the Notice in messageNotify, so the receiver fields and
	 * the notice body travel together.
	 */
	public static class NoticeInfo extends NoticeReceiverInfo {
		private static final long serialVersionUID = -259792410056748262L;
		private Notice messageNotify;

		public Notice getMessageNotify() {
			return messageNotify;
		}

		public void setMessageNotify(Notice messageNotify) {
			this.messageNotify = messageNotify;
		}
	}
}
