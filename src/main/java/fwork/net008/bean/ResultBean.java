/*
 * Holds the common fields of a server reply: a text code, a message, a validation flag, the server
 * time and the page count. Only totalPage is private and reached through accessors; the rest are
 * public fields.
 */
package fwork.net008.bean;

import fwork.net008.base.BaseBean;

/**
 * 接口返回结果的基类: {"code":"100","msg":"…"}, "100" 为成功。
 * Subclasses add their payload as data or bean; this class declares neither, so a subclass
 * field is never hidden.
 */
public class ResultBean implements BaseBean {
	private static final long serialVersionUID = 3172853710553049312L;
	/** 返回码，"100" 成功 */
	public String code;
	/** 提示信息 */
	public String msg;
	/** 是否需要手动填写验证码 */
	public boolean needValidate;
	/** 服务器当前时间，下次请求作为lastTime */
	public String now;
	/** 总页数 */
	private int totalPage;

	public String getCode() {
		return code;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
