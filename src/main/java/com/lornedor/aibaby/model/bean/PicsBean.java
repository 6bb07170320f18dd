/*
 * File entry with large and small image addresses, the file type and the extension, all as
 * strings.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

public class PicsBean implements Serializable {
	// 文件大图id
	public String fileExt;
	// 文件大图地址
	public String tfsUrl;
	// 文件小图地址
	public String tfsSmallUrl;
	// 文件类型
	public String fileType;
	// 文件大图地址
	public String fileUrl;
	// 文件小图地址
	public String smallFileUrl;
}
