/*
 * Opens the per-user cache database and defines its schema. onCreate builds four tables, each
 * named by its class's simple name and defined by that class's COLUMNS string. onUpgrade adds
 * share and video columns to two of those tables. The version comes from the chat helper, so
 * raising it there also triggers the upgrade here.
 */
package com.lornedor.aibaby.database.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lornedor.aibaby.database.CacheBabyFriendRecordsTable;
import com.lornedor.aibaby.database.CacheBabyRecordsTable;
import com.lornedor.aibaby.database.CacheClassZoneTable;
import com.lornedor.aibaby.database.CacheNoticeTable;
import com.lornedor.aibaby.model.chat.table.ChatDbHelper;

public class CacheDbHelper extends SQLiteOpenHelper {

    /**
     * Shared with ChatDbHelper; raising that version runs onUpgrade here the next time the
     * database is opened.
     */
    public static int dbVersion = ChatDbHelper.version;

    public CacheDbHelper(Context context, String dbName) {
        super(context, dbName, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table "+ CacheBabyRecordsTable.class.getSimpleName()+"("+CacheBabyRecordsTable.COLUMNS+")";
        String sql1 = "create table "+ CacheNoticeTable.class.getSimpleName()+"("+CacheNoticeTable.COLUMNS+")";
        String sql2 = "create table "+ CacheClassZoneTable.class.getSimpleName()+"("+CacheClassZoneTable.COLUMNS+")";
        String sql3 = "create table "+ CacheBabyFriendRecordsTable.class.getSimpleName()+"("+CacheBabyFriendRecordsTable.COLUMNS+")";
        db.execSQL(sql);
        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
    }

    /**
     * Runs the same column additions for every version step without reading oldVersion, so it
     * relies on execSql tolerating statements that fail.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        String classzoneTable = CacheClassZoneTable.class.getSimpleName();
        addStringColumn(db,classzoneTable, "shareFromDesc");
        addStringColumn(db,classzoneTable, "shareFromImgUrl");
        addIntColumn(db,classzoneTable, "shareFromType");
        addStringColumn(db,classzoneTable, "video");
        addStringColumn(db,classzoneTable, "shareFromUrl");

        String signTable = CacheBabyRecordsTable.class.getSimpleName();
        addStringColumn(db,signTable, "shareFromDesc");
        addStringColumn(db,signTable, "shareFromImgUrl");
        addIntColumn(db,signTable, "shareFromType");
        addStringColumn(db,signTable, "shareFromUrl");
        addStringColumn(db,signTable, "video");
    }

    private void addStringColumn(SQLiteDatabase db,String table ,String column){
        String sql = "ALTER TABLE " + table + " ADD " + column + " text";
        execSql(db,sql);
    }

    private void addIntColumn(SQLiteDatabase db,String table ,String column){
        String sql = "ALTER TABLE " + table + " ADD " + column + " int";
        execSql(db,sql);
    }

    /**
     * Logs and swallows any failure, so an ALTER on a column that already exists does not stop the
     * remaining statements.
     */
    private void execSql(SQLiteDatabase db ,String sql){
        try
        {
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            Log.e("数据库更新异常===", e.toString());
        }
    }

}
