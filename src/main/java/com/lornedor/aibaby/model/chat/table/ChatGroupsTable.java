/*
 * Keeps a table of chat groups, one row per group name, with the group's id and occupant count.
 * addAll inserts a batch inside a single transaction and uses findOld to skip any name that is
 * already stored.
 */
package com.lornedor.aibaby.model.chat.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lornedor.aibaby.model.chat.bean.GroupInfo;

import java.util.List;

/**
 * 聊天群详情
 */
public class ChatGroupsTable extends BaseChatTable {

	private final static String DATA_ID = "data_id";
	private final static String DATA_GROUP = "data_group";
	private final static String DATA_GROUP_ID = "data_group_id";
	private final static String DATA_USER_COUNT = "data_user_count";

	public static String COLUMNS =  DATA_ID + " int IDENTITY (1,1) PRIMARY KEY"//id
			+ "," + DATA_GROUP + " text"//群名
			+ "," + DATA_GROUP_ID + " text"//群id
			+ "," + DATA_USER_COUNT + " text";// 群总人数

	public ChatGroupsTable(Context context) {
		super(context,COLUMNS);
	}

	/**
	 * 插入群组信息
	 * 
	 * @param list
	 *            群组列表
	 * @return ; return int 0-无新增，其他数字-新增数量
	 * 
	 */
	public int addAll(List<GroupInfo> list) {
		int total = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The transaction makes the batch all-or-nothing: if any step throws, the exception is
		// printed and endTransaction discards this call's inserts. A null list fails this way and
		// returns 0.
		db.beginTransaction(); // start transaction

		try {
			for (GroupInfo bean : list) {

				// 检查数据库中是否已有重复数据
				boolean isCopy = findOld(db, bean.getShowName());
				// Duplicates are checked by group name only, inside the same transaction, so a
				// list holding two groups named "family" inserts the first and skips the second.
				if (!isCopy) {
					ContentValues values = new ContentValues();
					values.put(DATA_GROUP, bean.getShowName());
					values.put(DATA_GROUP_ID, bean.getId());
					values.put(DATA_USER_COUNT, bean.getOccupants());
					db.insert(TABLE_NAME, "", values);
					total = total + 1;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
		close(db);
		return total;

	}
	
	/**
	 * 数据库中是否已有记录
	 * @param db
	 * @param bean 群名
	 * @return ; return boolean
	 * 
	 */
	private boolean findOld(SQLiteDatabase db,String bean) {
		
		// Only existence matters: true as soon as one row has this group name.
		Cursor cursor = db.query(TABLE_NAME, new String[] { DATA_GROUP },
				DATA_GROUP + "=?", new String[] { bean }, null, null, null);
		boolean exist = cursor != null && cursor.moveToNext();
		if (cursor != null) {
			cursor.close();
		}
		return exist;
	}

}
