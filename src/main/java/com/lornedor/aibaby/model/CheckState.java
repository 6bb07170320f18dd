/*
 * Server response extending ResultBean with a list of status strings.
 */
package com.lornedor.aibaby.model;

import fwork.net008.bean.ResultBean;

import java.util.List;

public class CheckState extends ResultBean {
	public List<Status> data;

	public class Status {
		public String status;
	}
}
