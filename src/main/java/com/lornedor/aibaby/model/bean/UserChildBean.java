/*
 * Extends ResultBean with a list of UserChild entries as its data; the list is null until set.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class UserChildBean extends ResultBean{
    private static final long serialVersionUID = -3807134408343032356L;
	private List<UserChild> data;

	public List<UserChild> getData() {
		return data;
	}

	public void setData(List<UserChild> data) {
		this.data = data;
	}
    
}
