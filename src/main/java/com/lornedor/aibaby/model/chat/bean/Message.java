/*
 * Models one chat message: sender login name and key, display name and avatar, content and its
 * length, read and sent flags, optional file and image attributes, a send state and a timestamp in
 * seconds. Every constructor sets the timestamp and then raises the shared preference
 * GROUP_CHAT_HISTORY_TIME to it when it is newer, so creating any Message writes to preferences
 * and needs MyApplication.context to be ready. The preference therefore holds the largest
 * timestamp of any message constructed so far; setters, including setTimeStamp, do not touch it.
 */
package com.lornedor.aibaby.model.chat.bean;

import com.lornedor.aibaby.MyApplication;
import com.lornedor.aibaby.model.ConstantsValue;
import com.lornedor.aibaby.model.bean.UserInfo;

import fwork.Prefer;

import java.io.Serializable;

/**
 * 聊天数据
 */
public class Message implements Serializable{

    /**
     * Pinned so that serialized messages stay readable after fields are added.
     */
    private static final long serialVersionUID = 8040618972205171516L;
	private String mid;
    private String content;
    /**
     * Set from the constructor argument, except in the two constructors without it, which fix it
     * at 1.
     */
    private int contype;
    private String sender; //发送人登录名
    private String senderid;//发送人主键
    @Deprecated
    private String receiver; //接收人登录名
    @Deprecated
    private String receiverid;//接收人主键
    private int msgtype;
    private int isread;//接收方是否已经读
    private int isSent;//是否已发送
    private String showName;//发送人简称
    private String headPic; //发送人头像
    private int contentLen;
    /**
     * Seconds, not milliseconds: the constructors divide currentTimeMillis by 1000, so 1234567 ms
     * becomes 1234 s.
     */
    private long timeStamp;
    /**
     * No constructor fills this; it stays null until setSenderinfo is called.
     */
    private UserInfo senderinfo;

    /**
     * These public fields are read and written directly and no constructor sets them, so they
     * start as null or at the defaults given here.
     */
    public String fileUrl;//文件地址
    public String smallFileUrl;//小图地址
    public String fileType;
    public String genre;
    public String height;
    public String width;
    public int msg_state = 0; // 消息发送状态
    public int msg_type = 1; // 消息展示类型
    public String packageId;//包ID
    public String msg_loc_id;//消息本地ID

    /**
     * Even the no-argument form stamps the current time and may update the shared preference.
     */
    public Message(){
        timeStamp = System.currentTimeMillis() / 1000;
        // Keeps the stored value as a running maximum: with 500 stored and a timestamp of 600 the
        // preference becomes 600, while a stored 700 is left alone; the default of 0 means the
        // first message on a device always writes.
        long time = Prefer.getInstense(MyApplication.context).getLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, 0);
        if(time < timeStamp)
            Prefer.getInstense(MyApplication.context).putLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, timeStamp);
    }

    /**
     * 构造函数
     * @param contype	 消息类型
     * @param msgtype    消息类别
     * @param sender	  发送方
     * @param receiver	 接收方
     * @param content     消息内容
     * @param isread      是否已经读
     * @param isSent     是否已经发送
     */
    public Message(int contype,int msgtype,String mid,String showName,String headPic, String sender, String senderid,String receiver,String receiverid, int contentLen,String content,int isread,int isSent)
    {
        // The deprecated receiver fields are still filled here; constructors without receiver
        // parameters leave them null.
        this.mid = mid;
        this.showName = showName;
        this.headPic = headPic;
        this.sender=sender;
        this.senderid=senderid;
        this.receiver=receiver;
        this.receiverid=receiverid;
        this.contentLen=contentLen;
        this.content=content;
        this.isread=isread;
        this.isSent=isSent;
        this.contype=contype;
        this.msgtype=msgtype;
        timeStamp = System.currentTimeMillis() / 1000;
        long time = Prefer.getInstense(MyApplication.context).getLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, 0);
        if(time < timeStamp)
            Prefer.getInstense(MyApplication.context).putLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, timeStamp);
    }

    /**
     * 构造函数------带时间戳
     * @param time       消息时间
     * @param msgtype    消息类别
     * @param sender	  发送方
     * @param receiver	 接收方
     * @param content     消息内容
     * @param isread      是否已经读
     * @param isSent     是否已经发送
     */
    public Message(int time,int contype,int msgtype,String mid,String showName,String headPic, String sender, String senderid,String receiver,String receiverid, int contentLen,String content,int isread,int isSent)
    {
        this.mid = mid;
        this.showName = showName;
        this.headPic = headPic;
        this.sender=sender;
        this.senderid=senderid;
        this.receiver=receiver;
        this.receiverid=receiverid;
        this.contentLen=contentLen;
        this.content=content;
        this.isread=isread;
        this.isSent=isSent;
        this.contype=contype;
        this.msgtype=msgtype;
        // The int time is widened to long and used as is, so a time of 0 is stored as 0, unlike in
        // the long-time constructor further down.
        timeStamp = time;
        long time2 = Prefer.getInstense(MyApplication.context).getLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, 0);
        if(time2 < timeStamp)
            Prefer.getInstense(MyApplication.context).putLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, timeStamp);
    }
    
	/**   
     * 构造函数
     * @param msgtype     消息类别
     * @param sender      发送方
     * @param content     消息内容
     * @param isread      是否已经读
     * @param isSent     是否已经发送
     */
    public Message(int contype, int msgtype, String mid, String showName,String headPic, String sender, String senderid, int contentLen,String content,int isread,int isSent) {
        // Same as the receiver variant, but receiver and receiverid stay null.
        this.mid = mid;
        this.showName = showName;
        this.headPic = headPic;
        this.sender=sender;
        this.senderid=senderid;
        this.contentLen=contentLen;
        this.content=content;
        this.isread=isread;
        this.isSent=isSent;
        this.contype=contype;
        this.msgtype=msgtype;
        timeStamp = System.currentTimeMillis() / 1000;
		long time = Prefer.getInstense(MyApplication.context).getLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, 0);
		if(time < timeStamp)
			Prefer.getInstense(MyApplication.context).putLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, timeStamp);
    }
    
    /**
     * Shorter form: headPic stays null, contentLen stays 0 and contype is fixed at 1.
     */
    public Message(int msgtype, String mid, String showName, String sender,String senderid, String content,int isread,int isSent){
    	this.mid = mid;
    	this.showName = showName;
    	this.sender=sender;
    	this.senderid=senderid;
    	this.content=content;
    	this.isread=isread;
    	this.isSent=isSent;
        this.contype=1;
        this.msgtype=msgtype;
		timeStamp = System.currentTimeMillis() / 1000;
		long time = Prefer.getInstense(MyApplication.context).getLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, 0);
		if(time < timeStamp)
			Prefer.getInstense(MyApplication.context).putLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, timeStamp);
    }
    
    public Message(int msgtype, String mid, String showName, String sender,String senderid, String content,int isread,int isSent, long time){
    	this.mid = mid;
    	this.showName = showName;
    	this.sender=sender;
    	this.senderid=senderid;
    	this.content=content;
    	this.isread=isread;
    	this.isSent=isSent;
        this.contype=1;
        this.msgtype=msgtype;
		// A time of 0 means use the current time, so passing 0 gives now in seconds while 1500 is
		// kept as 1500.
		timeStamp = time == 0 ? System.currentTimeMillis() / 1000 : time;
		long time2 = Prefer.getInstense(MyApplication.context).getLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, 0);
		if(time2 < timeStamp)
			Prefer.getInstense(MyApplication.context).putLong(ConstantsValue.GROUP_CHAT_HISTORY_TIME, timeStamp);
    }
    
    public int getContentLen() {
		return contentLen;
	}
	public void setContentLen(int contentLen) {
		this.contentLen = contentLen;
	}

    public long getTimeStamp() {
		return timeStamp;
	}
	/**
	 * Only replaces the field; the GROUP_CHAT_HISTORY_TIME preference is not updated, so a later
	 * value set here is not reflected there.
	 */
	public void setTimeStamp(long time) {
		this.timeStamp = time;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getContype() {
		return contype;
	}
	public void setContype(int contype) {
		this.contype = contype;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getSenderid() {
		return senderid;
	}
	public void setSenderid(String senderid) {
		this.senderid = senderid;
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public String getReceiverid() {
		return receiverid;
	}
	public void setReceiverid(String receiverid) {
		this.receiverid = receiverid;
	}
	public int getMsgtype() {
		return msgtype;
	}
	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}
	public int getIsread() {
		return isread;
	}
	public void setIsread(int isread) {
		this.isread = isread;
	}
	public int getIsSent() {
		return isSent;
	}
	public void setIsSent(int isSent) {
		this.isSent = isSent;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}
	
	public String getHeadPic() {
		return headPic;
	}

	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}

	public UserInfo getSenderinfo() {
		return senderinfo;
	}

	public void setSenderinfo(UserInfo senderinfo) {
		this.senderinfo = senderinfo;
	}
}
