/*
 * Response wrapper extending ResultBean, with a list of leave records in bean and a plain string
 * field named now.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class AskLeaveBean extends ResultBean {
	private static final long serialVersionUID = -7854654904531786480L;
	private List<AskLeave> bean;
	public String now;

	public List<AskLeave> getBean() {
		return bean;
	}

	public void setBean(List<AskLeave> bean) {
		this.bean = bean;
	}

}
