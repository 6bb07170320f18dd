/*
 * Request and response bean for leave requests, extending ResultBean. One object carries the
 * fields needed to add, review and page through leave records, and each field's comment says which
 * operation requires it.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

public class AskLeave extends ResultBean {

	/**
	 * Fixed serial id, so serialized instances stay compatible while the set of fields is
	 * unchanged.
	 */
	private static final long serialVersionUID = 888070760462070167L;
	/** 宝宝用户ID 新增必传 */
	private String bbId;
	/** 请假开始时间 新增必传 */
	private String beginTime;
	/** 班级ID 新增必传 */
	private String classId;
	/** 请假结束时间 新增必传 */
	private String endTime;
	/** 年级ID 新增必传 */
	private String gradeId;
	/** 请假ID 审核和分页查询必传 */
	private String id;
	/** 是否审核 审核必传 0审核未修改 1审核通过×2 审核不通过 */
	private String isVerify;
	/** 原因 新增 必传 */
	private String leaveReason;
	/** 请假类型 新增必传  1、因病请假 2、因事请假 3、其它请假*/
	private int leaveType;
	/** 机构ID 新增必传 */
	private String orgId;
	/** 家长ID 修改和查询必传 */
	private String parentUserId;
	/** 老师ID 查询必传*/
	private String teacherUserId;
	/** 审核时间*/
	private String verifyTime; 
	
	/**
	 * Every accessor below only reads or writes its field, with no checks. The times are plain
	 * strings, so their format is left to the caller and the server.
	 */
	public String getBbId() {
		return bbId;
	}
	public void setBbId(String bbId) {
		this.bbId = bbId;
	}
	public String getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}
	public String getClassId() {
		return classId;
	}
	public void setClassId(String classId) {
		this.classId = classId;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getGradeId() {
		return gradeId;
	}
	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * The review state is kept as a string code (0, 1 or 2 per its field comment), so callers
	 * compare strings, not numbers.
	 */
	public String getIsVerify() {
		return isVerify;
	}
	public void setIsVerify(String isVerify) {
		this.isVerify = isVerify;
	}
	public String getLeaveReason() {
		return leaveReason;
	}
	public void setLeaveReason(String leaveReason) {
		this.leaveReason = leaveReason;
	}
	/**
	 * leaveType is an int that defaults to 0 when never set, which is outside the codes 1 to 3
	 * listed for it.
	 */
	public int getLeaveType() {
		return leaveType;
	}
	public void setLeaveType(int leaveType) {
		this.leaveType = leaveType;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
	public String getParentUserId() {
		return parentUserId;
	}
	public void setParentUserId(String parentUserId) {
		this.parentUserId = parentUserId;
	}
	public String getTeacherUserId() {
		return teacherUserId;
	}
	public void setTeacherUserId(String teacherUserId) {
		this.teacherUserId = teacherUserId;
	}
	public String getVerifyTime() {
		return verifyTime;
	}
	public void setVerifyTime(String verifyTime) {
		this.verifyTime = verifyTime;
	}

}
