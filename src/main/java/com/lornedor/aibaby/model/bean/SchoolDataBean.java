/*
 * Two-level list of choices: data lists schools, and each SchoolInfo owns a classList of
 * ClassInfo. A school is picked by orgId, then a class inside it by classId, while orgName and
 * className are the labels shown. Both nested classes are Serializable, so the whole tree can be
 * passed between screens.
 */
package com.lornedor.aibaby.model.bean;

import fwork.net008.bean.ResultBean;

import java.io.Serializable;
import java.util.List;

/**
 * 可选的学校及其班级列表
 */
public class SchoolDataBean extends ResultBean {
	private static final long serialVersionUID = -1236532468470612245L;
	/**
	 * Null until setData runs.
	 */
	private List<SchoolInfo> data;

	public List<SchoolInfo> getData() {
		return data;
	}

	public void setData(List<SchoolInfo> data) {
		this.data = data;
	}

	/** 学校 */
	public static class SchoolInfo implements Serializable {
		/**
		 * Serialization id of the nested school class.
		 */
		private static final long serialVersionUID = 2829566164516419013L;
		/** 机构ID */
		private String orgId;
		/** 机构名称 */
		private String orgName;
		/** 包含班级 */
		private List<ClassInfo> classList;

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

		/**
		 * Null unless the response lists classes for this school, so check before iterating.
		 */
		public List<ClassInfo> getClassList() {
			return classList;
		}

		public void setClassList(List<ClassInfo> classList) {
			this.classList = classList;
		}

	}

	/** 班级 */
	public static class ClassInfo implements Serializable {
		/**
		 * Serialization id of the nested class entry.
		 */
		private static final long serialVersionUID = -4004966830757366532L;
		/** 班级ID */
		private String classId;
		/** 班级名称 */
		private String className;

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

	}
}
