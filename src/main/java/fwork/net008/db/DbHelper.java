/*
 * Opens a database at version 1 and creates its schema from one SQL string given by the caller.
 */
package fwork.net008.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 建表语句由DBTable给出
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private String createSql;

	public DbHelper(Context context, String dbName, String createSql) {
		super(context, dbName, null, VERSION);
		this.createSql = createSql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; execSQL takes a single statement, so
		// createSql must hold one.
		db.execSQL(createSql);
	}

	/**
	 * Raising VERSION would reach here and leave the schema unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有版本1，不会升级
	}
}
