/*
 * Response extending ResultBean whose data field holds a list of Dic entries, read and set through
 * its accessors.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class DicBean extends ResultBean {
	private static final long serialVersionUID = 1629766444774301220L;
	private List<Dic> data;

	public List<Dic> getData() {
		return data;
	}

	public void setData(List<Dic> data) {
		this.data = data;
	}
}
