/*
 * Response carrying a single Notice in its bean field, holding the details of one notice.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

public class NoticeDetailBean extends ResultBean {

	private static final long serialVersionUID = 2554086345032027549L;
	private Notice bean;

	public Notice getBean() {
		return bean;
	}

	public void setBean(Notice bean) {
		this.bean = bean;
	}

}
