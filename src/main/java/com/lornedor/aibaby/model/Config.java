/*
 * Static holder shared by the whole process for the logged-in user, the current child record, the
 * session id, a typeface and the text size. Any class may read or replace these values at any
 * time.
 */
package com.lornedor.aibaby.model;

import android.graphics.Typeface;

import com.lornedor.aibaby.model.bean.UserBabyRecsInfo;
import com.lornedor.aibaby.model.bean.UserInfo;

public class Config {
	public static UserInfo userInfo = null;
	/** 孩子信息 */
	public static UserBabyRecsInfo recsInfo = null;
	/** jsession id */
	public static String Jsession_id;
	public static Typeface typeface = null;
	public static final String TEXT_SIZE_ = "text_size";
	public static String tmp = "";
	public static int text_size;
}
