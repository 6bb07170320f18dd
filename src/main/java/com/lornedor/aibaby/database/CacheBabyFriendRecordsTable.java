/*
 * Caches records in a SQLite table matched by item id, storing the nested creator, pictures,
 * comments and praises as JSON strings. Every write first calls findNotice, which looks up the
 * item id and, on a hit, overwrites the stored row through updateRec. Only ids not yet stored are
 * inserted. getTableValues turns a record into column values, and readCursor reverses it, parsing
 * the JSON lists back into objects. find returns at most the 15 newest rows by create time.
 */
package com.lornedor.aibaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.database.base.DbTable;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;

import fwork.net008.base.BaseBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CacheBabyFriendRecordsTable extends DbTable {

	private static final String DATA_ID = "data_id";
	private static final String DATA_ITEM_ID = "item_id";
	private static final String DATA_CONTENT = "content";
	private static final String DATA_CREATE_USER = "createUser";
	private static final String DATA_CREATE_TIME = "createTime";
	private static final String DATA_PICS = "pics";
	private static final String DATA_COMMENTS = "comments";
	private static final String DATA_PRAISES = "praises";

	/**
	 * Column definitions handed to DbTable; item_id has no unique constraint, so a single row per
	 * id depends on the findNotice check that runs before each insert.
	 */
	public static String COLUMNS = DATA_ID+" int IDENTITY (1,1) PRIMARY KEY,"
			+ DATA_ITEM_ID+" text,"+DATA_CREATE_TIME+" text,"+DATA_CREATE_USER+" text,"+DATA_PICS+" text,"+DATA_COMMENTS+" text,"+DATA_PRAISES+" text,"
			+DATA_CONTENT+" text";
	
	public CacheBabyFriendRecordsTable(Context context) {
		super(context, COLUMNS);
	}
	
	/**
	 * 保存记录，已存在则更新
	 */
	@Override
	public long addData(BaseBean bean) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long i = -1;

		// Any BaseBean that is not a BabyRecord makes this cast throw ClassCastException.
		BabyRecordsBean.BabyRecord notice = (BabyRecordsBean.BabyRecord) bean;

		// findNotice has already updated an existing row, so the result is the new row id from
		// insert, -1 if the insert fails, or 1 when the record existed.
		boolean flag = findNotice(db, notice);
		if (!flag) {
			ContentValues values = getTableValues(bean);
			i = db.insert(TABLE_NAME, null, values);
		}

		if (flag) {
			i = 1;
		}

		return i;
	}

	/**
	 * 保存多条记录，返回新插入的条数
	 */
	@Override
	public long addAllData(List<? extends BaseBean> datas) {
		// Only new inserts are counted: 5 records of which 2 already exist returns 3. An exception
		// stops the loop and returns the count so far; the database is closed in finally.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int i = 0;

		try {
			for (BaseBean baseBean : datas) {
				BabyRecordsBean.BabyRecord notice = (BabyRecordsBean.BabyRecord) baseBean;

				boolean flag = findNotice(db, notice);
				if (!flag) {
					ContentValues values = getTableValues(notice);
					db.insert(TABLE_NAME, null, values);
					i++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(db);
		}

		return i;
	}
	
	/**
	 * 检查是否已有记录，有则更新
	 * 
	 * @param db
	 * @param notice
	 * @return 是否已有记录
	 */
	private boolean findNotice(SQLiteDatabase db, BabyRecordsBean.BabyRecord notice) {
		boolean flag = false;
		// The loop body runs at most once: the first match triggers the update and breaks, so the
		// lookup updates the row as a side effect.
		Cursor cursor = db.query(TABLE_NAME, new String[] { DATA_ITEM_ID }, DATA_ITEM_ID
				+ "=?", new String[] { notice.getItemId() }, null, null, null);

		while (cursor != null && cursor.moveToNext()) {
			flag = true;
			updateRec(db, notice);
			break;
		}

		if (cursor != null) {
			cursor.close();
		}
		return flag;
	}
	
	/**
	 * 更新记录，不存在则添加
	 * 
	 * @param notice
	 */
	public void updateRecord(BabyRecordsBean.BabyRecord notice) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// When findNotice finds the record it has already updated it; otherwise addData runs,
		// which repeats the lookup before inserting.
		boolean flag = findNotice(db, notice);
		if (!flag) {
			addData(notice);
		}
	}
	
	private int updateRec(SQLiteDatabase db, BabyRecordsBean.BabyRecord notice) {
		int i = 0;
		if (notice != null) {
			ContentValues values = getTableValues(notice);
			// Updates every row with this item id and returns the affected count, or 0 when notice
			// is null.
			i = db.update(TABLE_NAME, values, DATA_ITEM_ID + "=?",
					new String[] { notice.getItemId() });
		}
		return i;
	}

	private ContentValues getTableValues(BaseBean b) {
		ContentValues values = null;
		// Returns null for any bean that is not a BabyRecord.
		if (b instanceof BabyRecordsBean.BabyRecord) {
			BabyRecordsBean.BabyRecord bean = (BabyRecordsBean.BabyRecord) b;

			String createUser = JSON.toJSONString(bean.getCreateUser());
			// Null or empty lists are stored as an empty string, which notNull treats as absent
			// when reading.
			String pics = "";
			if (null != bean.getPics() && bean.getPics().size() > 0) {
				pics = JSON.toJSONString(bean.getPics());
			}

			String comments = "";
			if (null != bean.getComments() && bean.getComments().size() > 0) {
				comments = JSON.toJSONString(bean.getComments());
			}
			
			String praises = "";
			if (null != bean.getPraises() && bean.getPraises().size() > 0) {
				praises = JSON.toJSONString(bean.getPraises());
			}

			values = new ContentValues();
			values.put(DATA_ITEM_ID, bean.getItemId());
			values.put(DATA_CONTENT, bean.getItemContent());
			// Stored as a number; readCursor parses it back with Long.parseLong, which throws
			// NumberFormatException on a null or non-numeric value.
			values.put(DATA_CREATE_TIME, Long.valueOf(bean.getItemCreateTime()));
			values.put(DATA_CREATE_USER, createUser);
			values.put(DATA_PICS, pics);
			values.put(DATA_COMMENTS, comments);
			values.put(DATA_PRAISES, praises);
		}
		return values;
	}

	@Override
	public List<BabyRecordsBean.BabyRecord> find() {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Ordered newest first by create time; the limit "0,15" means offset 0, at most 15 rows.
		Cursor cursor = db.query(TABLE_NAME, null,  null, null,
				null, null, DATA_CREATE_TIME+" DESC","0,15");

		List<BabyRecordsBean.BabyRecord> infos = readListCursor(cursor);

		close(db, cursor);
		return infos;
	}
	
	private List<BabyRecordsBean.BabyRecord> readListCursor(Cursor cursor) {
		List<BabyRecordsBean.BabyRecord> infos = new ArrayList<BabyRecordsBean.BabyRecord>();

		while (cursor != null && cursor.moveToNext()) {
			BabyRecordsBean.BabyRecord r = readCursor(cursor);
			infos.add(r);
		}
		return infos;
	}

	private BabyRecordsBean.BabyRecord readCursor(Cursor cursor) {
		String itemId = cursor.getString(cursor.getColumnIndex(DATA_ITEM_ID));
		String content = cursor.getString(cursor.getColumnIndex(DATA_CONTENT));
		String createUser = cursor.getString(cursor.getColumnIndex(DATA_CREATE_USER));
		String createTime = cursor.getString(cursor.getColumnIndex(DATA_CREATE_TIME));
		String pics = cursor.getString(cursor.getColumnIndex(DATA_PICS));
		String comments = cursor.getString(cursor.getColumnIndex(DATA_COMMENTS));
		String praises = cursor.getString(cursor.getColumnIndex(DATA_PRAISES));

		BabyRecordsBean.BabyRecord r = new BabyRecordsBean.BabyRecord();
		r.setItemId(itemId);
		r.setItemContent(content);
		r.setItemCreateTime(Long.parseLong(createTime));
		// The creator is parsed only when its stored JSON is not one of the empty forms notNull
		// rejects.
		if (notNull(createUser)) {
			UserInfo userInfo = JSON.parseObject(createUser, UserInfo.class);
			r.setCreateUser(userInfo);
		}

		if (notNull(pics)) {
			try {
				// Each list is read as an org.json array, and each element's string is parsed with
				// fastjson; any parse error drops the whole list for that field, but the record is
				// still returned.
				JSONArray jarr = new JSONArray(pics);
				ArrayList<Picture> arrayList = new ArrayList<Picture>();
				for (int i = 0; i < jarr.length(); i++) {
					String sarr = jarr.getString(i);
					Picture picture = JSON.parseObject(sarr, Picture.class);
					arrayList.add(picture);
				}
				r.setPics(arrayList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (notNull(comments)) {
			try {
				JSONArray jarr = new JSONArray(comments);
				ArrayList<BabyRecordsBean.Comment> arrayList = new ArrayList<BabyRecordsBean.Comment>();
				for (int i = 0; i < jarr.length(); i++) {
					String sarr = jarr.getString(i);
					BabyRecordsBean.Comment picture = JSON.parseObject(sarr, BabyRecordsBean.Comment.class);
					arrayList.add(picture);
				}
				r.setComments(arrayList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (notNull(praises)) {
			try {
				JSONArray jarr = new JSONArray(praises);
				// Praises are parsed with the same Comment class as comments.
				ArrayList<BabyRecordsBean.Comment> arrayList = new ArrayList<BabyRecordsBean.Comment>();
				for (int i = 0; i < jarr.length(); i++) {
					String sarr = jarr.getString(i);
					BabyRecordsBean.Comment picture = JSON.parseObject(sarr, BabyRecordsBean.Comment.class);
					arrayList.add(picture);
				}
				r.setPraises(arrayList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return r;
	}
	
	/**
	 * Treats an empty string, "null" in any case, an empty JSON string literal, and an empty array
	 * or object as absent; "[]" skips parsing, while "[{}]" is parsed.
	 */
	private boolean notNull(String m) {
		return !TextUtils.isEmpty(m) && !"null".equalsIgnoreCase(m)
				&& !"\"\"".equals(m) && !"[]".equals(m) && !"{}".equals(m);
	}
}
