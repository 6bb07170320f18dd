/*
 * Contract for chat tables: add a message, returning a long, or find messages by a string.
 */
package com.lornedor.aibaby.model.chat.table;

import com.lornedor.aibaby.model.chat.bean.Message;

import java.util.List;

public interface BaseMessageTable {
	public long addMsg(Message m);	
	public List<Message> findMsg(String showName); 
}
