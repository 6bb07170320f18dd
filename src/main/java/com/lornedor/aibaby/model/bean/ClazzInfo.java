/*
 * Class details with grade and organisation ids and names, plus the list of classes it contains.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 班级信息
 * 
 */
public class ClazzInfo implements Serializable {
	private static final long serialVersionUID = -8837474838489474123L;
	/** 班级id */
	public String classID;
	/** 班级相应年级ID */
	public String gradeID;
	/** 班级名称 */
	public String name;
	/** 机构ID */
	public String orgID;
	/**
	 * Organisation name and type, both free strings.
	 */
	public String orgName;
	public String orgType;
	/** 包含班级 */
	public List<ClassList> classList;

}
