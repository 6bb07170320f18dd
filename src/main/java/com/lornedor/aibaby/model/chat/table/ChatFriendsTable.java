/*
 * Stores chat contacts as rows of a SQLite table and maps each row to and from a Friend: writes go
 * through getInsertValues and reads through readCursor, so a column added to one must be added to
 * the other. Rows are keyed by the user_jid column, which is written from getUsername, while the
 * duplicate check and the delete-on-flag path compare it with the jid cut before its last '@'.
 * Each public query or write opens a writable database from the shared dbHelper for the call.
 */
package com.lornedor.aibaby.model.chat.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lornedor.aibaby.model.chat.bean.Friend;

import fwork.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatFriendsTable extends BaseChatTable{

	/**
	 * Category of a list item; written only when a non-zero type is given on insert, and used as
	 * the filter in findFriend(int).
	 */
	private static final String DATA_ITEM_TYPE = "data_item_type"; //列表项类别
	
	private static final String DATA_ID = "user_id";
	private static final String DATA_J_ID = "user_jid";
	private static final String DATA_CONTACT_ID = "contact_id";
	private static final String DATA_HEAD = "head_file";
	private static final String DATA_HEAD_URL = "head_file_url";
	private static final String DATA_HEAD_TYPE = "head_file_type";
	private static final String DATA_HEAD_S_URL = "head_f_small_url";
	
	private static final String DATA_USERNAME = "data_username";
	private static final String DATA_USERNAME_INDEX = "data_user_i";
	
	
	private static final String DATA_NAME = "user_name";
	private static final String DATA_NICK = "user_nick";
	private static final String DATA_SEX = "user_sex";
	private static final String DATA_GROUP = "data_group";
	private static final String DATA_GROUP_ID = "data_group_id";
	private static final String DATA_PHONE = "data_mobile";
	private static final String DATA_MEM_COUNT = "data_mem_count";
	private static final String DATA_USER_TYPE = "data_user_type";

	/**
	 * Column list passed to the base constructor; readCursor and getInsertValues look columns up
	 * by these same constants, so renaming one changes both the schema and the mapping.
	 */
	public static String COLUMNS = DATA_ID + " int IDENTITY (1,1) PRIMARY KEY"
			+ "," + DATA_J_ID+" text" // jid 用户名
			+ "," + DATA_CONTACT_ID+" text" // contactId 电话关联id
			+ "," + DATA_HEAD+" text" // 头像附件id
			+ "," + DATA_HEAD_URL+" text" // 头像图片id
			+ "," + DATA_HEAD_S_URL+" text" // 头像图片小图id
			+ "," + DATA_HEAD_TYPE+" text" // 头像图片类型
			+ "," + DATA_NAME+" text" //姓名
			+ "," + DATA_USERNAME+" text" //用户名
			+ "," + DATA_USERNAME_INDEX+" text" //用户名索引
			+ "," + DATA_USER_TYPE+" int" //用户类别（成员/家人）
			+ "," + DATA_ITEM_TYPE+" int" //类别
			+ "," + DATA_SEX+" int" //性别
			+ "," + DATA_PHONE+" text" //手机号
			+ "," + DATA_MEM_COUNT+" int" //成员数量
			+ "," + DATA_GROUP+" text" //分组名
			+ "," + DATA_GROUP_ID+" text" //分组id
			+ "," + DATA_NICK + " text"; //昵称
	
	public ChatFriendsTable(Context context) {
		super(context,COLUMNS);
	}

	/**
	 * 查找所有用户
	 * @return 用户列表信息
	 */
	public List<Friend> findFriend() {
		return findFriend(0);
	}
	/**
	 * Type 0 returns every row; any other value returns only rows whose data_item_type equals it,
	 * e.g. findFriend(2) binds "2". Any exception is swallowed and the rows read so far are
	 * returned, so an empty list can mean either no rows or a failure.
	 */
	public List<Friend> findFriend(int type) {
		List<Friend> list = new ArrayList<Friend>();
		Cursor cr = null;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if(type!=0){
				cr = db.query(TABLE_NAME, null, "data_item_type=?", new String[]{type+""},
						null, null, null);
			} else {
				cr = db.query(TABLE_NAME, null, null, null,
						null, null, null);
			}
			// 遍历
			if (cr != null) {
				while (cr.moveToNext()) {
					Friend item = readCursor(cr);
					list.add(item);
				}
				cr.close();
			}
			db.close();
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * 查找单个用户
	 * @param jid
	 * 联系人id
	 * @return 用户信息
	 */
	public Friend findFriend(String jid) {
		// The argument is matched against contact_id, not user_jid; only the first matching row is
		// read, and null is returned when none matches. Unlike the list query, exceptions here are
		// not caught.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cr = null;
		Friend res = null;
		// 在数据库中查询
		String[] param = new String[] { jid };
		cr = db.query(TABLE_NAME, null, "contact_id=?", param, null, null, null);
		if (cr != null) {
			boolean exist = cr.moveToNext(); // true 有
			if (exist) {
				res = readCursor(cr);
			}
			cr.close();
		}
		db.close();
		return res;
	}

	/**
	 * 添加人
	 * @param friend
	 * @return ; return long :返回插入数据行，-1;已存在或失败
	 * 
	 */
	public long addFriend(Friend friend) {
			long id = -1;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			//查找是否重复
			boolean isOld = findOld(db, friend);
			// findOld has already rewritten an existing row, so a known or empty jid leaves id at
			// -1; only a new jid reaches the insert, whose own -1 also signals failure.
			if(!isOld){
				id = addFriend2DB(friend,db);
			}
			db.close();
		return id;
	}
	
	/**
	 * 添加用户列表
	 * @param list
	 * 用户列表
	 */
	public void addFriend(List<Friend> list) {
		// Type 0 means data_item_type is left out of the inserted rows.
		addFriend(list, 0);
	}
	/**
	 * 添加用户列表
	 * @param list
	 * 用户列表
	 */
	public void addFriend(List<Friend> list,int type) {
		if(list==null||list.size()==0){return;}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (Friend user : list) {
			// findOld already rewrites a matching row, and a friend with an empty jid also counts
			// as existing, so it is never inserted. For existing friends, updateFlag 3 deletes the
			// row, while 2 and any other value run the update again.
			boolean isOld = findOld(db, user);
			if(!isOld){
				addFriend2DB(user,db,type);
			} else {
				if(user.updateFlag==2){
					updateFriend(db, user);
				} else if(user.updateFlag==3){
					// The delete key is the jid with everything from its last '@' removed, e.g.
					// "anna@server" becomes "anna".
					String jid = user.getJid();
					if (!TextUtils.isEmpty(jid) && jid.contains("@"))
						jid = jid.substring(0, jid.lastIndexOf("@"));
					db.delete(TABLE_NAME, DATA_J_ID + "=?", new String[] { jid });
				} else {
					updateFriend(db, user);
				}
			}
		}
		db.close();
	}
	
	/**
	 * True when the jid is empty, so callers skip the insert, or when a row's user_jid equals the
	 * jid cut before its last '@'; in that second case the row is updated here as a side effect.
	 * False only for a non-empty jid with no match.
	 */
	private boolean findOld(SQLiteDatabase db,Friend friend){
		boolean result = false;
		String jid = friend.getJid();
		if(TextUtils.isEmpty(jid)){
			result = true;
		}else{
			if (jid.contains("@"))
				jid = jid.substring(0, jid.lastIndexOf("@"));
			Cursor cursor = db.query(TABLE_NAME, new String[]{DATA_J_ID},
					DATA_J_ID + "=?", new String[]{jid}, null, null, null);
			if (cursor != null&&cursor.moveToNext()){
				updateFriend(db, friend);
				result=true;
			}
			close(null, cursor);
		}
		return result;
	}
	
	/**
	 * 修改用户信息
	 * @param db sqlite对象
	 * @param friend 好友信息（不修改分组）
	 * @return 修改条数
	 */
	public int updateFriend(SQLiteDatabase db, Friend friend) {
		// isUpdate true leaves data_group and data_group_id alone and type 0 leaves data_item_type
		// alone, so an update never moves a friend between groups or list categories. The returned
		// count is the number of rows whose user_jid equals getUsername.
		ContentValues cv = getInsertValues(friend,0,true);
		int r = 0;
		r = db.update(TABLE_NAME, cv, DATA_J_ID + "=?", new String[] { friend.getUsername() });
		return r;
	}


	/**
	 * 删除人员
	 * @param username
	 * @return ; return int
	 * 
	 */
	public int delete(String username) {
		// Matches user_jid exactly; unlike findOld, no '@' suffix is cut from the argument here.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int numDel = db.delete(TABLE_NAME, DATA_J_ID + "=?",
				new String[] { username });
		close(db);
		return numDel;
	}

	/**
	 * 清空所有人员
	 * @return 删除条数
	 */
	public int delete(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where clause deletes every row and returns the count; this variant does not close
		// the database, whereas delAll does.
		int numDel = db.delete(TABLE_NAME, null,
				null);
		return numDel;
	}
	
	/**
	 * 将记录添加至数据库
	 * @param friend
	 * @return ; return long
	 */
	private long addFriend2DB(Friend friend,SQLiteDatabase db){
		return addFriend2DB(friend, db, 0);
	}
	/**
	 * The type is written to data_item_type only when non-zero; the result is the new row id, or
	 * -1 if the insert fails.
	 */
	private long addFriend2DB(Friend friend,SQLiteDatabase db,int type){
		ContentValues values = getInsertValues(friend,type);
		long id = db.insert(TABLE_NAME, null, values);
		return id;
	}
	
	/**
	 * 插入数据的值
	 * 
	 * @param friend
	 * @return ; return ContentValues
	 * 
	 */
	private ContentValues getInsertValues(Friend friend) {
		return getInsertValues(friend,0);
	}
	private ContentValues getInsertValues(Friend friend,int type) {
		return getInsertValues(friend,type,false);
	}
	private ContentValues getInsertValues(Friend friend,int type,boolean isUpdate){
		ContentValues values = new ContentValues();
		// user_jid is filled from getUsername, not getJid, and readCursor later copies it into
		// both the jid and the username of the Friend.
		values.put(DATA_ID, friend.getUserId());
		values.put(DATA_J_ID, friend.getUsername());
		values.put(DATA_HEAD, friend.getHead());
		values.put(DATA_HEAD_URL, friend.getImgUrl());
		values.put(DATA_HEAD_S_URL, friend.getImgSmallUrl());
		values.put(DATA_HEAD_TYPE, friend.getImgType());
		// The nick column takes whatever StrUtils.getNotNull returns for the display name and the
		// show name; readCursor restores it into both showName and nick.
		values.put(DATA_NICK,StrUtils.getNotNull(friend.getDisplayName(),friend.getShowName()));
		values.put(DATA_NAME, friend.getName());
		values.put(DATA_CONTACT_ID, friend.getContactId());
		values.put(DATA_PHONE, friend.getPhone());
		values.put(DATA_USER_TYPE, friend.getUserType());
		values.put(DATA_SEX, friend.getSex());
		if(!isUpdate){
			values.put(DATA_GROUP, friend.getGroupname());
			values.put(DATA_GROUP_ID, friend.getGroupId());
		}
		if(type!=0){
			values.put(DATA_ITEM_TYPE, type);
		}
		return values;
	}

	/**
	 * 将查询的结果读入到对象中
	 * @param cr
	 * @return ; return Friend
	 */
	private Friend readCursor(Cursor cr) {
		// Column indexes are looked up by name, so the cursor must contain every column read
		// below; the all-column queries in both findFriend methods do. user_id is read as a string
		// although it is declared int.
		String userId = cr.getString(cr.getColumnIndex(DATA_ID));
		String username = cr.getString(cr.getColumnIndex(DATA_J_ID));
		String contactId = cr.getString(cr.getColumnIndex(DATA_CONTACT_ID));
		String head = cr.getString(cr.getColumnIndex(DATA_HEAD));
		String headSUrl = cr.getString(cr.getColumnIndex(DATA_HEAD_S_URL));
		String headUrl = cr.getString(cr.getColumnIndex(DATA_HEAD_URL));
		String headUrlType = cr.getString(cr.getColumnIndex(DATA_HEAD_TYPE));
		String nick = cr.getString(cr.getColumnIndex(DATA_NICK));
		String phone = cr.getString(cr.getColumnIndex(DATA_PHONE));
		String name = cr.getString(cr.getColumnIndex(DATA_NAME));
		String groupname =cr.getString(cr.getColumnIndex(DATA_GROUP));
		String groupId =cr.getString(cr.getColumnIndex(DATA_GROUP_ID));
		int userType =cr.getInt(cr.getColumnIndex(DATA_USER_TYPE));
		int itemType =cr.getInt(cr.getColumnIndex(DATA_ITEM_TYPE));
		int sex = cr.getInt(cr.getColumnIndex(DATA_SEX));
		
		Friend friend = new Friend();
		friend.setImgSmallUrl(headSUrl);
		friend.setImgUrl(headUrl);
		friend.setImgType(headUrlType);
		friend.setUserId(userId);
		friend.setJid(username);
		friend.setUsername(username);
		friend.setSex(sex);
		friend.setContactId(contactId);
		friend.setHead(head);
		friend.setShowName(nick);
		friend.setNick(nick);
		friend.setName(name);
		friend.setPhone(phone);
		friend.setGroupId(groupId);
		friend.setGroupname(groupname);
		friend.setUserType(userType);
		friend.setItemType(itemType);
		return friend;
	}
	
	/**
	 * Same full-table delete as delete(), but the database is closed before the count is returned.
	 */
	public int delAll(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int numDel = db.delete(TABLE_NAME, null,
				null);
		db.close();
		return numDel;
	}
}
