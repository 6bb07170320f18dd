/*
 * Response extending ResultBean with a list of child record entries in data, read and set through
 * its accessors.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class UserBabyRecInfoBean extends ResultBean {

	private static final long serialVersionUID = 9087393686733496438L;
	private List<UserBabyRecsInfo> data;

	public List<UserBabyRecsInfo> getData() {
		return data;
	}

	public void setData(List<UserBabyRecsInfo> data) {
		this.data = data;
	}

}
