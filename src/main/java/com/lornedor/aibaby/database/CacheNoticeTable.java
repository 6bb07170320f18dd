/*
 * Caches notice entries in a per-user SQLite table named after this class and rebuilds them as
 * NoticeBean.NoticeInfo objects. addAllData flattens each entry and its nested Notice into one row
 * and skips notices whose id is already stored. findAll and find read rows back through
 * readCursor. Picture lists are kept as two parallel comma-joined strings, one of URLs and one of
 * file types, which readCursor splits again by position. Every public method opens its own
 * database from the shared helper and closes it before returning.
 */
package com.lornedor.aibaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lornedor.aibaby.database.base.DbTable;
import com.lornedor.aibaby.model.bean.Notice;
import com.lornedor.aibaby.model.bean.NoticeBean;
import com.lornedor.aibaby.model.bean.Picture;

import fwork.net008.base.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class CacheNoticeTable extends DbTable {

	private static final String DATA_ID = "data_re_id";
	private static final String DATA_NID = "no_id";
	private static final String DATA_TITLE = "no_title";
	private static final String DATA_CONTENT = "no_content";
	private static final String DATA_FILE_URL = "no_file_url";
	private static final String DATA_FILE_TYPE = "no_file_type";
	private static final String DATA_FILE_NAME = "no_file_name";
	private static final String DATA_TYPE = "no_type";
	private static final String DATA_READ = "no_read";
	private static final String DATA_BACK = "no_feed_back";
	private static final String DATA_BACK_NUM = "no_feed_back_num";
	private static final String DATA_FINISH = "no_is_finish";
	private static final String DATA_CREATE_STAMP = "no_create_time_stamp";
	private static final String DATA_CREATE_TIME = "no_create_time";
	private static final String DATA_NOTIFY_TIME = "no_time";

	/**
	 * CacheDbHelper.onCreate splices these definitions into the create statement, and every read
	 * and write uses the same constants.
	 */
	public static String COLUMNS = DATA_ID + " int IDENTITY (1,1) PRIMARY KEY,"
			+ DATA_NID + " text," + DATA_TITLE + " text," + DATA_CONTENT
			+ " text," + DATA_FILE_URL + " text," + DATA_FILE_TYPE + " text,"
			+ DATA_FILE_NAME + " text," + DATA_TYPE + " text,"
			+ DATA_READ + " int," + DATA_BACK + " int,"
			+ DATA_BACK_NUM + " int,"
			+ DATA_FINISH + " int," + DATA_CREATE_STAMP + " text,"
			+ DATA_CREATE_TIME + " text," + DATA_NOTIFY_TIME + " text";

	public CacheNoticeTable(Context context) {
		super(context, COLUMNS);
	}

	// 读取通知列表的记录
	public List<NoticeBean.NoticeInfo> findAll() {
		return findAll(15);
	}

	public List<NoticeBean.NoticeInfo> findAll(int page) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The argument is used as a row count, not a page index: with 15 the limit string is
		// "0,15", which skips no rows and returns up to 15, newest creation time first.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
				DATA_CREATE_TIME + " DESC", 0 + "," + page);
		List<NoticeBean.NoticeInfo> result = new ArrayList<NoticeBean.NoticeInfo>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				NoticeBean.NoticeInfo info = readCursor(cursor);
				result.add(info);
			}
		}
		close(db, cursor);

		return result;
	}

	/**
	 * Inserts each entry whose notice id is not yet cached and returns how many were inserted.
	 * Every element must be a NoticeBean.NoticeInfo; a failed cast or other exception ends the
	 * loop and is printed, and rows inserted before it stay in place with the count reached so
	 * far.
	 */
	@Override
	public long addAllData(List<? extends BaseBean> datas) {
		long result = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			for (BaseBean baseBean : datas) {
				NoticeBean.NoticeInfo temp = (NoticeBean.NoticeInfo) baseBean;
				Notice info = temp.getMessageNotify();
				// findNotice also reports true for an empty notice id, so such entries are never
				// inserted.
				if (!findNotice(db, info.getId())) {
					String url = "";
					String type = "";
					List<Picture> ps = info.getUserPicFiles();
					if (ps != null) {
						for (Picture picture : ps) {
							// Each value gets a leading comma, so two pictures with URLs a and b
							// build ",a,b", which the substring below trims to "a,b".
							url = url + "," + picture.getFileUrl();
							type = type + "," + picture.getFileType();
						}
					}
					if (url.length() > 1) {
						url = url.substring(1);
					}
					if (type.length() > 1) {
						type = type.substring(1);
					}
					ContentValues values = new ContentValues();
					// The row key comes from the outer info, while the notice columns below come
					// from its nested Notice.
					values.put(DATA_ID, temp.getId());
					values.put(DATA_READ, temp.getIsRead());
					values.put(DATA_BACK, temp.getIsResponse());
					values.put(DATA_CREATE_TIME, temp.getCreateTime() + "");
					values.put(DATA_NID, info.getId());
					values.put(DATA_TITLE, info.getMessageName());
					values.put(DATA_CONTENT, info.getContent());
					values.put(DATA_FILE_URL, url);
					values.put(DATA_FILE_TYPE, type);
					values.put(DATA_TYPE, info.getMessageType());
					values.put(DATA_FINISH, info.getIsFinish());
					values.put(DATA_NOTIFY_TIME, info.getNotifytime());
					values.put(DATA_CREATE_STAMP, info.getTimestamp());
					long l = db.insert(TABLE_NAME, "", values);
					Log.e("插入=", l + "");
					result++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(db);
		}
		return result;
	}

	/**
	 * Marks rows read by matching the outer info id in DATA_ID, and returns the number of rows
	 * changed, which is 0 if none match.
	 */
	public int updateRead(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DATA_READ, 1);
		int r = db
				.update(TABLE_NAME, values, DATA_ID + "=?", new String[] { id });
		close(db);
		return r;
	}

	/**
	 * Unlike updateRead, this matches on the notice id column.
	 */
	public int updateResponse(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DATA_BACK, 1);
		int r = db.update(TABLE_NAME, values, DATA_NID + "=?",
				new String[] { id });
		close(db);
		return r;
	}

	public int addFileData(String id, List<Picture> ps) {

		return 0;
	}

	/**
	 * Checks, inside the caller's open database, whether a notice id is already cached; an empty
	 * or null id counts as present.
	 */
	private boolean findNotice(SQLiteDatabase db, String id) {
		boolean exit = true;
		if (TextUtils.isEmpty(id)) {
			exit = true;
		} else {
			Cursor cursor = db.query(TABLE_NAME, new String[] { DATA_NID },
					DATA_NID + "=?", new String[] { id }, null, null, null);
			if (cursor == null || !cursor.moveToNext()) {
				exit = false;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return exit;
	}

	/**
	 * Looks up by notice id, not row id, and returns the first matching row or null.
	 */
	@Override
	public BaseBean find(String id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, DATA_NID + "=?",
				new String[] { id }, null, null, null);
		NoticeBean.NoticeInfo info = null;
		if (cursor != null && cursor.moveToNext()) {
			info = readCursor(cursor);
		}
		close(db, cursor);
		return info;
	}

	/**
	 * Reads the cursor's current row without moving the cursor.
	 */
	private NoticeBean.NoticeInfo readCursor(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex(DATA_ID));
		String nid = cursor.getString(cursor.getColumnIndex(DATA_NID));
		String title = cursor.getString(cursor.getColumnIndex(DATA_TITLE));
		String content = cursor.getString(cursor.getColumnIndex(DATA_CONTENT));
		int type = cursor.getInt(cursor.getColumnIndex(DATA_TYPE));
		int read = cursor.getInt(cursor.getColumnIndex(DATA_READ));
		int back = cursor.getInt(cursor.getColumnIndex(DATA_BACK));
		int stamp = cursor.getInt(cursor.getColumnIndex(DATA_CREATE_STAMP));
		String time = cursor.getString(cursor.getColumnIndex(DATA_NOTIFY_TIME));
		String ctime = cursor.getString(cursor.getColumnIndex(DATA_CREATE_TIME));
		String url = cursor.getString(cursor.getColumnIndex(DATA_FILE_URL));
		String fileType = cursor.getString(cursor.getColumnIndex(DATA_FILE_TYPE));
		NoticeBean.NoticeInfo info = new NoticeBean.NoticeInfo();
		info.setId(id);
		info.setIsRead(read);
		info.setIsResponse(back);
		long ltime = 0;
		try {
			// A creation time that is not a number is printed and left as 0.
			ltime = Long.parseLong(ctime);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		info.setCreateTime(ltime);
		Notice notice = new Notice();
		notice.setId(nid);
		notice.setMessageName(title);
		notice.setContent(content);
		notice.setMessageType(type);
		notice.setCreateTime(ctime);
		notice.setNotifytime(time);
		notice.setTimestamp(stamp);

		// URLs and types are paired by index, and a pair is kept only if both are non-empty; with
		// urls "a,b" and types "1" only the first pair survives, because the loop stops at the
		// shorter array.
		String[] urls = url.split(",");
		String[] types = fileType.split(",");
		List<Picture> ps = new ArrayList<Picture>();
		for (int i = 0; i < urls.length && i < types.length; i++) {
			if (!TextUtils.isEmpty(urls[i]) && !TextUtils.isEmpty(types[i])) {
				Picture p = new Picture(types[i], urls[i]);
				ps.add(p);
			}
		}
		notice.setUserPicFiles(ps);
		info.setMessageNotify(notice);
		return info;
	}

	/**
	 * Returns the number of cached notice rows, or 0 if the count query yields no row.
	 */
	public int getCountTotal() {
		int num = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// a table name cannot be bound as a query argument
		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME,
				null);
		if (cursor.moveToNext()) {
			num = cursor.getInt(0);
		}
		close(db, cursor);
		return num;
	}

	/**
	 * Deletes every cached notice row and returns how many were removed.
	 */
	@Override
	public int delData() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int r = db.delete(TABLE_NAME, null, null);
		close(db);
		return r;
	}

}
