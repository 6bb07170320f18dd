/*
 * Base class for the cache tables. Each subclass gets a table named after its own class and a
 * helper on caches_<phone>.db for the current user, which matches the names that CacheDbHelper
 * creates. The Table methods here return 0 or null, so subclasses override only what they support.
 */
package com.lornedor.aibaby.database.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fwork.Prefer;
import fwork.net008.base.BaseBean;

import java.util.List;

public abstract class DbTable implements Table {

	public CacheDbHelper dbHelper;
	public String TABLE_NAME;

	public DbTable(Context context,String COLUMNS) {
	
		Prefer mPref = Prefer.getInstense(context);
		String userPhone = mPref.getString("user_phone", "");
		this.TABLE_NAME = getClass().getSimpleName();
        String dbName = "caches_"+userPhone+".db";
		this.dbHelper = new CacheDbHelper(context, dbName);
	}

	public void close(SQLiteDatabase db) {
		try {
			close(db, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the database and then the cursor, skipping any that are already closed and ignoring
	 * errors, so a second call does nothing.
	 */
	public void close(SQLiteDatabase db, Cursor c) {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public long addData(BaseBean bean) {
		return 0;
	}

	@Override
	public long addAllData(List<? extends BaseBean> data) {
		return 0;
	}

	@Override
	public String findLastModify() {
		return null;
	}

	@Override
	public int modifyData(BaseBean bean) {
		return 0;
	}

	@Override
	public int delData() {
		return 0;
	}

	@Override
	public int delData(String dataId) {
		return 0;
	}

	@Override
	public <T extends List<? extends BaseBean>> T find() {
		return null;
	}

	@Override
	public <T extends BaseBean> T find(String id) {
		return null;
	}
}
