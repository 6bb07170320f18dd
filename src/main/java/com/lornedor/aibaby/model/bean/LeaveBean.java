/*
 * One leave entry: who asked, the start and end as long values, the leave type and the reason.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

public class LeaveBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String owner;
	public long beginTime;
	public long endTime;
	public int leaveType;
	public String reason;
}
