/*
 * Opens the per-phone chat database at schema version 9 and defines its layout. onCreate builds
 * four tables whose names are the simple names of the table classes and whose columns come from
 * each class's COLUMNS string; onUpgrade adds text columns to ChatOneTable and ChatManyTable with
 * ALTER TABLE, without consulting oldVersion. Every statement runs through execSql, which logs and
 * swallows failures, so a column that already exists makes only its own statement fail and the
 * rest still run.
 */
package com.lornedor.aibaby.model.chat.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 聊天数据库，新版本的数据库升级需要在onUpgrade中添加字段
 *
 */
public class ChatDbHelper  extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper at construction; raising it makes the next open of an existing
     * database file call onUpgrade, which reruns every ALTER listed there.
     */
    public static int version = 9;

    public	ChatDbHelper(Context context, String name)
    {
        super(context, name, null, version);
    }

    /**
     * 创建各个数据库表，如果表结构发生了不兼容性的修改，则需要加入新的SQL语句
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String sql;
        // The table name must match the TABLE_NAME that BaseChatTable derives from
        // getClass().getSimpleName(), so renaming a table class points it at a table that does not
        // exist.
        sql = "create table " + ChatFriendsTable.class.getSimpleName() + "(" + ChatFriendsTable.COLUMNS + ")";
        execSql(db, sql);

        sql = "create table " + ChatOneTable.class.getSimpleName() + "(" + ChatOneTable.COLUMNS + ")";
        execSql(db, sql);

        sql = "create table " + ChatManyTable.class.getSimpleName() + "(" + ChatManyTable.COLUMNS + ")";
        execSql(db, sql);

        sql = "create table " + ChatGroupsTable.class.getSimpleName() + "(" + ChatGroupsTable.COLUMNS + ")";
        execSql(db, sql);
    }

    @Override
    /**
     * 该函数会在构造函数的时候，如果数据库OpenHelper对象的版本号大于数据库的版本号则调用
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // All statements run on each upgrade; on a database that already has some of these
        // columns, those ALTERs fail and are logged and skipped by execSql.
        String sql2_1 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.DELETEFLAG + " text";
        String sql2_2 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.fileType + " text";
        String sql2_3 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.fileUrl + " text";
        String sql2_4 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.genre + " text";
        String sql2_5 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.smallFileUrl + " text";
        String sql2_6 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.height + " text";
        String sql2_7 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.width + " text";

        String sql3_1 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.DELETEFLAG + " text";
        String sql3_2 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.fileType + " text";
        String sql3_3 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.fileUrl + " text";
        String sql3_4 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.genre + " text";
        String sql3_5= "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.smallFileUrl + " text";
        String sql3_6 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.height + " text";
        String sql3_7 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.width + " text";

        execSql(db, sql2_1);
        execSql(db, sql2_2);
        execSql(db, sql2_3);
        execSql(db, sql2_4);
        execSql(db, sql2_5);
        execSql(db, sql2_6);
        execSql(db, sql2_7);

        execSql(db, sql3_1);
        execSql(db, sql3_2);
        execSql(db, sql3_3);
        execSql(db, sql3_4);
        execSql(db, sql3_5);
        execSql(db, sql3_6);
        execSql(db, sql3_7);

        // 发送状态和本地消息ID
        String sql3_8 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.msg_state + " text";
        String sql3_9 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.msg_loc_id + " text";
        execSql(db, sql3_8);
        execSql(db, sql3_9);

        // packageId is added to both message tables.
        String sql4_1 = "ALTER TABLE " + ChatOneTable.class.getSimpleName() + " ADD " + ChatOneTable.packageId + " text";
        String sql4_1_1 = "ALTER TABLE " + ChatManyTable.class.getSimpleName() + " ADD " + ChatManyTable.packageId + " text";
        execSql(db, sql4_1);
        execSql(db, sql4_1_1);

    }

    /**
     * 执行sql语句
     * @param db
     * @param sql
     */
    private void execSql(SQLiteDatabase db, String sql)
    {
        try
        {
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            // Errors are not rethrown, so onCreate and onUpgrade still complete and
            // SQLiteOpenHelper records the new version even if a statement failed.
            Log.e("执行异常===", e.toString());
        }
    }
}
