/*
 * Reuses every ChatOneTable query for group chats. Its only addition is a two-argument findMsg
 * that works out how many rows to skip from the page number alone.
 */
package com.lornedor.aibaby.model.chat.table;

import android.content.Context;

import com.lornedor.aibaby.model.chat.bean.Message;

import java.util.List;

/**
 * 群聊记录。Same columns and operations as ChatOneTable, in its own table (named by this
 * class's simple name); mid is the room id.
 */
public class ChatManyTable extends ChatOneTable {

	public ChatManyTable(Context context) {
		super(context);
	}

	/**
	 * 分页查询群聊记录，第1页为最新的pageSize条
	 * @return 按时间先后排列（最早的在前），不会为null
	 */
	public List<Message> findMsg(String jid, int page) {
		// If pageSize were 20, page 3 skips (3-1)*20 = 40 rows and page 1 skips none.
		return findMsg(jid, page, (page - 1) * pageSize);
	}
}
