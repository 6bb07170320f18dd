/*
 * Holds one record as plain serializable fields: text values for identity, title, description,
 * type, flags, timestamps and version, plus four nested objects for authorization, class, grade
 * and organization. Accessors only store and return references, with no validation, parsing or
 * defaults, so every field is null until it is set. The nested static classes are Serializable
 * too, so the whole object graph can go through Java serialization together.
 */
package com.lornedor.aibaby.model.bean;

import java.io.Serializable;

public class UserBabyRecsInfo implements Serializable {

    /**
     * Fixed so that adding or reordering fields does not change the stream identifier; without it
     * the JVM computes one from the class shape, and copies serialized earlier would fail to load
     * after any change.
     */
    private static final long serialVersionUID = -6684487739174774336L;
	private Auth auth;
	private String backgroudImgUrl;
	private String child;
	private Clazz clazz;
	/**
	 * Times are kept as raw strings; nothing here parses or compares them, so callers must handle
	 * their format.
	 */
	private String createTime;
	private Grade grade;
	private String id;
	private String isPrivate;
	/**
	 * Both flags are strings, not booleans, so callers compare text values rather than testing
	 * truth.
	 */
	private String isValid;
	private Org org;
	private String spaceDescript;
	private String spaceFlag;
	private String spaceTitle;
	private String spaceType;
	private String updateTime;
	private String version;
	public Auth getAuth() {
		return auth;
	}
	public void setAuth(Auth auth) {
		this.auth = auth;
	}
	public String getBackgroudImgUrl() {
		return backgroudImgUrl;
	}
	public void setBackgroudImgUrl(String backgroudImgUrl) {
		this.backgroudImgUrl = backgroudImgUrl;
	}
	public String getChild() {
		return child;
	}
	public void setChild(String child) {
		this.child = child;
	}
	public Clazz getClazz() {
		return clazz;
	}
	public void setClazz(Clazz clazz) {
		this.clazz = clazz;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public Grade getGrade() {
		return grade;
	}
	public void setGrade(Grade grade) {
		this.grade = grade;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getIsPrivate() {
		return isPrivate;
	}
	public void setIsPrivate(String isPrivate) {
		this.isPrivate = isPrivate;
	}
	public String getIsValid() {
		return isValid;
	}
	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}
	public Org getOrg() {
		return org;
	}
	public void setOrg(Org org) {
		this.org = org;
	}
	public String getSpaceDescript() {
		return spaceDescript;
	}
	public void setSpaceDescript(String spaceDescript) {
		this.spaceDescript = spaceDescript;
	}
	public String getSpaceFlag() {
		return spaceFlag;
	}
	public void setSpaceFlag(String spaceFlag) {
		this.spaceFlag = spaceFlag;
	}
	public String getSpaceTitle() {
		return spaceTitle;
	}
	public void setSpaceTitle(String spaceTitle) {
		this.spaceTitle = spaceTitle;
	}
	public String getSpaceType() {
		return spaceType;
	}
	public void setSpaceType(String spaceType) {
		this.spaceType = spaceType;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * Nested types must be Serializable because serializing the outer object also writes the
	 * objects its fields reference; a non-serializable one would raise NotSerializableException.
	 */
	public static class Auth implements Serializable {
		private String delete;
		private String publish;
		public String getDelete() {
			return delete;
		}
		public void setDelete(String delete) {
			this.delete = delete;
		}
		public String getPublish() {
			return publish;
		}
		public void setPublish(String publish) {
			this.publish = publish;
		}
		
	}
	/**
	 * Like Grade and Org below, this pairs an id string with a name string, each behind its own
	 * prefixed accessors.
	 */
	public static class Clazz implements Serializable {
		private String clazz_className;
		private String clazz_id;
		public String getClazz_className() {
			return clazz_className;
		}
		public void setClazz_className(String clazz_className) {
			this.clazz_className = clazz_className;
		}
		public String getClazz_id() {
			return clazz_id;
		}
		public void setClazz_id(String clazz_id) {
			this.clazz_id = clazz_id;
		}
	}
	public static class Grade implements Serializable {
		private String grade_gradeName;
		private String grade_id;
		public String getGrade_gradeName() {
			return grade_gradeName;
		}
		public void setGrade_gradeName(String grade_gradeName) {
			this.grade_gradeName = grade_gradeName;
		}
		public String getGrade_id() {
			return grade_id;
		}
		public void setGrade_id(String grade_id) {
			this.grade_id = grade_id;
		}
	}
	public static class Org implements Serializable {
		private String org_id;
		private String org_orgName;
		public String getOrg_id() {
			return org_id;
		}
		public void setOrg_id(String org_id) {
			this.org_id = org_id;
		}
		public String getOrg_orgName() {
			return org_orgName;
		}
		public void setOrg_orgName(String org_orgName) {
			this.org_orgName = org_orgName;
		}
	}
}
