/*
 * Serializable pair of a class id and a class name.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

public class ClassList implements Serializable {
	private static final long serialVersionUID = 1L;
	/** id */
	public String classId;
	/** 班级名称 */
	public String className;

}
