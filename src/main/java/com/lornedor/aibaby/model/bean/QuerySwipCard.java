/*
 * One day's attendance: the check-in, check-out and leave entries, with the day as a string.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

public class QuerySwipCard implements Serializable {

	public CheckinOutBean checkin;
	public CheckinOutBean checkout;
	public LeaveBean leave;
	public String day;
}
