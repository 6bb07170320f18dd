// Stand-in for xUtils 2's com.lidroid.xutils.db.DbUtils (not served by any registry): a small working
// replacement over SQLite with the members the app calls. An entity is a class with @Table, a
// "long id" primary key and @Column fields (String, int or long), read and written by reflection.
// The file may be shared with a SQLiteOpenHelper (CacheDbHelper opens caches_<phone>.db too), so
// the file's user_version is never touched and only this entity's table is created.
package com.lidroid.xutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

	private static final String TAG = "DbUtils";
	private static final Map<String, DbUtils> instances = new HashMap<String, DbUtils>();

	private final SQLiteDatabase db;
	private boolean allowTransaction;
	private boolean debug;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * One instance per file. The version is not written to the file: the helper that shares it
	 * keeps its own version.
	 */
	public static synchronized DbUtils create(Context context, String dbName, int dbVersion) {
		File file = context.getDatabasePath(dbName);
		DbUtils dbUtils = instances.get(file.getPath());
		if (dbUtils == null) {
			file.getParentFile().mkdirs();
			dbUtils = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
			instances.put(file.getPath(), dbUtils);
		}
		return dbUtils;
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public void save(Object entity) throws DbException {
		try {
			Class<?> type = entity.getClass();
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
			ContentValues values = new ContentValues();
			// Only public fields are read, and every value that is not a String goes through
			// Number.longValue, so a double loses its fraction and a boolean fails with
			// ClassCastException (wrapped in DbException); xUtils itself converts more column
			// types.
			for (Field f : type.getFields()) {
				Column c = f.getAnnotation(Column.class);
				if (c == null) {
					continue;
				}
				boolean text = f.getType() == String.class;
				sql.append(", ").append(c.column()).append(text ? " TEXT" : " INTEGER");
				Object v = f.get(entity);
				if (v == null) {
					values.putNull(c.column());
				} else if (text) {
					values.put(c.column(), (String) v);
				} else {
					values.put(c.column(), ((Number) v).longValue());
				}
			}
			sql.append(")");
			log(sql + "; INSERT " + values);
			begin();
			try {
				db.execSQL(sql.toString());
				db.insertOrThrow(tableName(type), null, values);
				end();
			} finally {
				finish();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * @return the rows, or null when the table has not been made yet
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		try {
			if (!tableExists(tableName(type))) {
				return null;
			}
			log("SELECT * FROM " + tableName(type) + " ORDER BY " + selector.getOrderBy());
			List<T> list = new ArrayList<T>();
			Cursor cursor = db.query(tableName(type), null, null, null, null, null, selector.getOrderBy());
			try {
				while (cursor.moveToNext()) {
					Object entity = type.newInstance();
					for (Field f : type.getFields()) {
						Column c = f.getAnnotation(Column.class);
						String column = c != null ? c.column() : "id".equals(f.getName()) ? "id" : null;
						if (column == null) {
							continue;
						}
						int i = cursor.getColumnIndexOrThrow(column);
						if (f.getType() == String.class) {
							f.set(entity, cursor.getString(i));
						} else if (f.getType() == int.class || f.getType() == Integer.class) {
							f.set(entity, cursor.getInt(i));
						} else {
							f.set(entity, cursor.getLong(i));
						}
					}
					list.add((T) entity);
				}
			} finally {
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		try {
			if (!tableExists(tableName(entityType))) {
				return;
			}
			// A null whereBuilder throws NullPointerException here, which comes out as
			// DbException, while xUtils deletes every row when the condition is null.
			log("DELETE FROM " + tableName(entityType) + " WHERE " + whereBuilder.getClause());
			begin();
			try {
				db.delete(tableName(entityType), whereBuilder.getClause(), whereBuilder.getArgs());
				end();
			} finally {
				finish();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private static String tableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	private boolean tableExists(String table) {
		Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { table });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	private void begin() {
		if (allowTransaction) {
			db.beginTransaction();
		}
	}

	private void end() {
		if (allowTransaction) {
			db.setTransactionSuccessful();
		}
	}

	private void finish() {
		if (allowTransaction) {
			db.endTransaction();
		}
	}

	private void log(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}
}
