/*
 * Holds the server base addresses and the relative request paths of the HTTP API as static
 * strings. Each path starts with a slash and is appended to serUrl, which HtReq's no-argument
 * constructor copies as its default url. serUrl and imgAction can be reassigned, while the paths
 * are constants; avatarAction is built once from serUrl when the class initialises.
 */
package fwork.net008;

public class NetData {
	
	/**
	 * Not final, so it can be reassigned; HtReq() reads it at each construction, so only requests
	 * built after a reassignment use the new value.
	 */
	public static String serUrl = "http://192.168.60.14:8080/xtg_web";

	/**
	 * A separate base for image addresses, independent of serUrl; nothing in this class joins it
	 * with a path.
	 */
	public static String imgAction="http://203.0.113.10:7801/v1/tfs/";
	
	/**
	 * Unlike the constants below it has no leading slash, so it is a key name and not a path to
	 * append to serUrl.
	 */
	public static final String ACTION = "url_action";
	
	/**
	 * Every path here has the shape /module/entity!operation.action, so serUrl followed by this
	 * constant gives the full login address.
	 */
	public final static String USER_LOGIN_ACTION = "/custom/custom!login.action";
	public final static String USER_LOGOUT_ACTION = "/custom/custom!logout.action";
	public final static String USER_REGSTER_ACTION = "/custom/custom!register.action";
	public final static String USER_RESET_PASS_ACTION = "/custom/custom!resetpass.action";
	public final static String USER_GET_VERIFY_CODE = "/custom/custom!getCode.action";
	public final static String USER_VERIFY_CODE = "/custom/custom!validation.action";
	
	/**
	 * The two comment paths differ only in the entity, one on the children growing space and one
	 * on the class space.
	 */
	public static final String FILE_UPLOAD = "/base/base-file!upload.action";
	public static final String USER_COMMENT_PRAISE = "/space/children-growing-space-comment!create.action";
	public static final String USER_CZONE_COMMENT_PRAISE = "/space/class-space-comment!create.action";
	
	
	/**
	 * These span several modules (/children, /space, /userdevice, /app, /open), all resolved
	 * against the same serUrl.
	 */
	public final static String BABY_SCHOOL_LIST = "/children/children!getClass4Update.action";
	public final static String USER_ADD_BABY_INFO = "/children/children!create.action";
	public final static String USER_MODIFY_INFO_BABY = "/children/children!update.action";
	public final static String USER_MODIFY_INFO_MINE = "/space/space!editParentInfo.action";
	public final static String MORE_GET_PERSON_INFO = "/space/space!parentInfo.action";
	public final static String USER_DEVICE="/userdevice/user-device!create.action";
	public final static String MORE_MY_ACCOUNT_INFO_MOD="/space/space!editAccountInfo.action";
	public final static String USER_FRIEND_GROUP_ADD="/space/children-growing-space-auth!set.action";
	public final static String MORE_UPDATE = "/app/app!checkUpdate.action";
	public final static String USER_GET_DIC="/open/open-dic!load.action";
	public final static String FEEDBACK_ACTION="/open/open!feedback.action";
	
	
	/**
	 * Both share the children-request-leave entity and differ only in the operation after the '!'.
	 */
	public static final String LEAVE_SAVE="/leave/children-request-leave!save.action";
	public static final String LEAVE_LIST="/leave/children-request-leave!find.action";
	
	
	
	

	public final static String USER_SETTING_SAVE="/custom/user-setting!save.action";
	
	public final static String MORE_MY_ACCOUNT_INFO="/space/space!accountInfo.action";

	public final static String SPACE_SHARE="/space/space!shareInner.action";
	public final static String SHARE="/space/space!share.action";
	
	/**
	 * Deletion, sharing and listing paths come in pairs, one on children-growing-space entities
	 * and one on class-space entities.
	 */
	public final static  String DELETE_ITEM_CHILDREN="/space/children-growing-space-item!delete.action";
	public final static String DELETE_ITEM="/space/class-space-item!delete.action";
	
	public final static String CLASS_ZONE_TRAN_RECORD="/space/class-space-item!share.action";
	public final static String SPACEQUERY="/space/space!query.action";
	public final static String CHILD_FRIENDS_BABY_RECORDS="/space/children-growing-space-item!friendsBaby.action";
	public final static String CHILD_RECORDS_LIST="/space/children-growing-space-item!query.action";
	public final static String CHILD_RECORDS_SUMMARY="/space/children-growing-space!getSpaceInfo.action";
	public final static String CHILD_RECORDS_PUBLISH="/space/children-growing-space-item!create.action";
	public final static String CHILD_RECORDS_DETAILS="/space/children-growing-space-item!view.action";
	public final static String  CLASS_ZONE_LIST="/space/class-space-item!query.action";
	
	
	public final static String CLASS_ZONE_DETAIL="/space/class-space-item!view.action";

	/**
	 * The trailing underscores in several of these names are part of the identifiers and must be
	 * used as spelled.
	 */
	public final static String CHECKSTATUS="/message/message-notify-to-user!checkStatus.action";
	public final static String NOTIFY_PUBLISH_="/message/message-notify!publish.action";
	public final static String NOTIFY_GET_DETAILS="/message/message-notify!find.action";
	public final static String NOTIFY_GET_DETAILS_FEED_COUNT="/message/message-notify!getMessageStat.action";
	public final static String NOTIFY_GET_ALL_LIST="/message/message-notify-to-user!find.action";
	public final static String NOTIFY_GET_PROBLEM_="/message/message-notify-vote-library!find.action";
	public final static String NOTIFY_SET_READ_="/message/message-notify-to-user!changeRead.action";
	public final static String NOTIFY_SET_READ_M_ID="/message/message-notify-to-user!changeRead4Push.action";
	public final static String NOTIFY_SET_I_KONW_="/message/message-notify-to-user!changeResponse.action";
	public final static String NOTIFY_VOTE_LOCK_="/message/message-notify-to-user!locking.action";
	public final static String NOTIFY_VOTE_UNLOCK_="/message/message-notify-to-user!unlocking.action";
	public final static String NOTIFY_VOTE_ANSWER_="/message/message-notify-to-user-vote-response!save.action";
	
	
	/**
	 * Contact paths live under /openfire, as do the chat paths that follow.
	 */
	public final static String CONTACT_LIST_DATA="/openfire/chat!getGroupedFriends.action";
	public final static String CONTACT_ADD_INFO_LIST="/openfire/roster-history!requestList.action";
	public final static String CONTACT_MAKE_FRIEND="/openfire/roster-history!create.action";
	public final static String CONTACT_DEAL_REQUEST="/openfire/roster-history!manage.action";
	
	
	public final static String CHAT_LIST_RECORD_INFO="/openfire/chat!getFriends.action";
	public final static String CHAT_LIST_CHAT_LIST="/openfire/chat!chatList.action";
		
	public final static String USER_MESSAGE_CENTER="/space/space!myMessages.action";
	
	public final static String USER_MESSAGE_CENTER_NEW="/space/space!getNewMessages.action";
	public final static String HOME_GET_NEW_COUNT="/space/space!getAllMessages.action";
	
	
	/**
	 * Attendance and swipe-card lookups, also under /leave.
	 */
	public final static String CANCELBABY="/leave/attendance!cancelBaby.action";
	public final static String QUERYSWIPCARD="/leave/children-request-leave!querySwipCard.action";

	public final static String DELETEPICS="/space/space!deletePics.action";
		
	
	/**
	 * Static fields initialise in textual order, so serUrl must stay declared above this line, or
	 * this would start with "null". Being built once, it keeps the serUrl prefix held at class
	 * load even if serUrl is reassigned later.
	 */
	public static String avatarAction=serUrl+"/space/space!showHead.action";
	
	





	
	
	


}
