/*
 * Upload response with one entry per uploaded file.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.io.Serializable;
import java.util.List;

/**
 * 文件上传返回值
 * 
 */
public class FileUploadResultBean extends ResultBean {
	public List<FileUploadResult> data;

	/**
	 * An inner class, not a static one, so each entry can only be created through an enclosing
	 * FileUploadResultBean instance. Width and height are strings.
	 */
	public class FileUploadResult implements Serializable {
		/** 是否为图片类型，1为是；0为否 */
		public String fileType;
		/** 本地文件路径 */
		public String fileUrl;
		/** 图片宽 */
		public String width;
		/** 图片高 */
		public String height;
		/** 文件大图id(录音文件传第一次上传返回的文件ID 来做删除操作) */
		public String id;
		/** 上传之后返回的小文件路径，如果没有就是上传的原文件路径 */
		public String smallFileUrl;
	}

}
