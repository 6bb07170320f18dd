/*
 * One check-in or check-out entry: a time string, the parent's name and the uploaded photos.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;
import java.util.List;

public class CheckinOutBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String time;
	public String owner; // 拍照家长姓名
	public List<PicsBean> pics; // 上传照片的地址
}
