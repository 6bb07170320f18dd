/*
 * One picture or video attachment, local or uploaded. It holds local paths, server URLs and ids,
 * the file type, the owner and group, a shape code and a selection flag. Each constructor fills
 * only its own pair of fields.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

public class Picture implements Serializable{

	private static final long serialVersionUID = -2190227690067651931L;
	
	private String locZipAddress;
	
	public String getLocZipAddress() {
		return locZipAddress;
	}

	public void setLocZipAddress(String locZipAddress) {
		this.locZipAddress = locZipAddress;
	}

	/**
	 * Public, unlike most fields here, which use accessors.
	 */
	public String tfsSmallUrl;

	private String fileId;
	
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * Leaves every field at its default: selected true, imageType 0 and type 1. A new Picture
	 * therefore counts as a video under the type codes until type is changed.
	 */
	public Picture() {
		
	}
	
	/**
	 * For a local image: sets only locAddress and imageType. Java picks this overload over the
	 * other two-argument constructor when the second argument is an int.
	 */
	public Picture(String locAddress, int imageType) {
		this.locAddress = locAddress;
		this.imageType = imageType;
	}
	
	/**
	 * For an uploaded file: sets only fileType and fileUrl. A call with two strings picks this
	 * overload.
	 */
	public Picture(String fileType, String fileUrl) {
		this.fileType = fileType;
		this.fileUrl = fileUrl;
	}

	// tftp上的文件完整路径
	private String areaCode;
	// 文件名称（完整路径）
	private String fileName;
	// 文件类型
	private String fileType;
	// 文件路径
	private String fileUrl;
	private String fromType;
	// 群主id
	private String groupId;
	// public图片id
	private String id;
	// 是否共享到群组 0不共享1为共享
	private String isPublicToGroup;
	// 用户ID
	private String userId;
	/** 本地地址 */
	private String locAddress;
	/**
	 * 图片类型：0：正方形，1：长方形
	 */
	private int imageType;
	
	private String smallFileUrl;
	
	/** 是否是选中的 */
	public boolean selected = true;

	/**
	 * The accessors below only read or write their field, with no checks or conversions.
	 */
	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getFromType() {
		return fromType;
	}

	public void setFromType(String fromType) {
		this.fromType = fromType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsPublicToGroup() {
		return isPublicToGroup;
	}

	public void setIsPublicToGroup(String isPublicToGroup) {
		this.isPublicToGroup = isPublicToGroup;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLocAddress() {
		return locAddress;
	}

	public void setLocAddress(String locAddress) {
		this.locAddress = locAddress;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public String getSmallFileUrl() {
		return smallFileUrl;
	}

	public void setSmallFileUrl(String smallFileUrl) {
		this.smallFileUrl = smallFileUrl;
	}

	/** 是否是本地视频地址 */
	public String videoLocAddress;
	/** 多图或多视频时，类型（0、图片；1、视频；） */
	public int type = 1;
}
