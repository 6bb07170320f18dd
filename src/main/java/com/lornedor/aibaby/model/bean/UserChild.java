/*
 * Describes one of a user's children together with the school, grade and class it belongs to and
 * several unread counts. Public fields sit beside getter-backed private ones, and sex and
 * displayName are both public and reachable through a getter. The class-space unread count is
 * stored once in classSpaceComment and reached under three property names.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

/**
 * 孩子信息（用户的孩子，含所在机构、班级和未读数）
 */
public class UserChild implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old id unreadable.
	 */
	private static final long serialVersionUID = 5519337245836218803L;
	/** 性别 1：男；2：女 */
	public int sex;
	/** 家长在该孩子下的显示名称，用作聊天昵称 */
	public String displayName;
	/** 班级聊天室id，逗号分隔 */
	public String classRoomID;
	/** 姓名（无childrenName时使用） */
	public String name;
	/** 空间背景图 */
	public String spaceBackgroundUrl;
	/** 好友宝宝空间未读评论数 */
	public int friendsBabySpaceComment;

	/** 孩子id */
	private String id;
	/** 真实姓名 */
	private String childrenName;
	/** 小名 */
	private String petName1;
	/** 生日 */
	private String birthday;
	/** 民族 */
	private String national;
	/** 地址 */
	private String address;
	/** 头像全路径 */
	private String imgUrl;
	/** 头像全路径 小图 */
	private String imgSmallUrl;
	/** 头像类型 */
	private String imgType;
	/** 机构ID */
	private String orgId;
	/** 机构名称 */
	private String orgName;
	/** 年级ID */
	private String gradeId;
	/** 年级名称 */
	private String gradeName;
	/** 班级ID */
	private String classId;
	/** 班级名称 */
	private String className;
	/** 班级聊天室，格式 名称_id */
	private String classRoom;
	/** 宝宝称呼 */
	private String bbNamed;
	/** 请假状态 0：无；1、2：请假；99：已到 */
	private int leaveType;
	/** 成长空间未读评论数 */
	private int growingSpaceComment;
	/** 班级空间未读消息数 */
	private int classSpaceComment;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChildrenName() {
		return childrenName;
	}

	public void setChildrenName(String childrenName) {
		this.childrenName = childrenName;
	}

	public String getPetName1() {
		return petName1;
	}

	public void setPetName1(String petName1) {
		this.petName1 = petName1;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getNational() {
		return national;
	}

	public void setNational(String national) {
		this.national = national;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgSmallUrl() {
		return imgSmallUrl;
	}

	public void setImgSmallUrl(String imgSmallUrl) {
		this.imgSmallUrl = imgSmallUrl;
	}

	public String getImgType() {
		return imgType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getGradeId() {
		return gradeId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getClassRoom() {
		return classRoom;
	}

	public void setClassRoom(String classRoom) {
		this.classRoom = classRoom;
	}

	public String getBbNamed() {
		return bbNamed;
	}

	public void setBbNamed(String bbNamed) {
		this.bbNamed = bbNamed;
	}

	public int getLeaveType() {
		return leaveType;
	}

	public void setLeaveType(int leaveType) {
		this.leaveType = leaveType;
	}

	public int getGrowingSpaceComment() {
		return growingSpaceComment;
	}

	public void setGrowingSpaceComment(int growingSpaceComment) {
		this.growingSpaceComment = growingSpaceComment;
	}

	public int getClassSpaceComment() {
		return classSpaceComment;
	}

	public void setClassSpaceComment(int classSpaceComment) {
		this.classSpaceComment = classSpaceComment;
	}

	/**
	 * Reads the same public sex field callers can also use directly.
	 */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * No setter exists, so displayName is written through the public field or by a mapper.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * classSpace and classSpaceItem are other names callers use for classSpaceComment.
	 */
	public int getClassSpace() {
		// Reads the same field as getClassSpaceComment, so the classSpace name and the
		// classSpaceComment name report the same count.
		return classSpaceComment;
	}

	public void setClassSpaceItem(int classSpaceItem) {
		// Writes classSpaceComment, so whichever setter runs last wins: setClassSpaceComment(3)
		// followed by setClassSpaceItem(5) leaves 5.
		this.classSpaceComment = classSpaceItem;
	}
}
