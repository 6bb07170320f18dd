/*
 * Base for chat message tables: it names the table after the runtime subclass, opens a per-phone
 * database helper, defaults addMsg and findMsg to 0 and null, and closes databases and cursors
 * while swallowing exceptions.
 */
package com.lornedor.aibaby.model.chat.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lornedor.aibaby.model.chat.bean.Message;

import fwork.Prefer;

import java.util.List;

/**
 * 聊天记录的表操作的基类
 */
public abstract class BaseChatTable implements BaseMessageTable{

	public	ChatDbHelper	dbHelper;

	public		String			TABLE_NAME;
	
	public		static	final int		pageSize	= 10;
	
	public BaseChatTable(Context context,String user)
	{
		String phone = Prefer.getInstense(context).getString("user_phone", "");
		// getClass() gives the subclass, so ChatOneTable uses the table name ChatOneTable,
		// matching the names ChatDbHelper creates.
		TABLE_NAME = getClass().getSimpleName();
		// 每个手机号对应一个聊天数据库
		dbHelper = new ChatDbHelper(context, "logs_" + phone + ".db");
	}
	
	@Override
	public long addMsg(Message m) {		
		return 0;
	}
	@Override
	public List<Message> findMsg(String string) {		
		return null;
	}

	/**
	 * 关闭数据库
	 */
	public	void close(SQLiteDatabase db)
	{
		try {
			close(db, null);
		} catch (Exception e) {
		}
	}

	/**
	 * 关闭数据库和cursor
	 */
	public	void close(SQLiteDatabase db, Cursor c)
	{
		// Each close is guarded separately, so a failure closing the database still lets the
		// cursor close.
		if (db != null && db.isOpen())
		{
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		if (c != null && !c.isClosed())
		{
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
