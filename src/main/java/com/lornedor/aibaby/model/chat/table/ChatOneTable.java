/*
 * Stores one row per chat message in a SQLite table keyed by an autoincrement id, with data_mid
 * grouping rows into conversations. Messages become ContentValues through getValues on the way in
 * and are rebuilt by readCursor on the way out, so a new column needs a line in both. Each public
 * method opens the helper's database, runs one statement or one transaction, and passes the
 * database to close before returning. exists is the duplicate check shared by addAll and
 * findMsg(Message). Newest-first order always comes from data_id, never from data_time.
 */
package com.lornedor.aibaby.model.chat.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊记录。ChatManyTable (群聊记录) extends it with the same columns.
 * Methods are synchronized because one instance is shared by the UI, an AsyncTask and a
 * timer, and each call closes the database it opened.
 */
public class ChatOneTable extends BaseChatTable {

	private static final String DATA_ID = "data_id";
	private static final String DATA_MID = "data_mid";
	private static final String DATA_CONTENT = "data_content";
	private static final String DATA_CONTYPE = "data_contype";
	private static final String DATA_MSGTYPE = "data_msgtype";
	private static final String DATA_SENDER = "data_sender";
	private static final String DATA_SENDER_ID = "data_sender_id";
	private static final String DATA_SHOW_NAME = "data_show_name";
	private static final String DATA_HEAD = "data_head";
	private static final String DATA_CONTENT_LEN = "data_content_len";
	private static final String DATA_IS_READ = "data_is_read";
	private static final String DATA_IS_SENT = "data_is_sent";
	private static final String DATA_TIME = "data_time";
	private static final String DATA_SENDER_INFO = "data_sender_info";

	// 数据库升级时添加的字段（ChatDbHelper.onUpgrade）
	public static final String DELETEFLAG = "deleteflag";
	public static final String fileType = "fileType";
	public static final String fileUrl = "fileUrl";
	public static final String genre = "genre";
	public static final String smallFileUrl = "smallFileUrl";
	public static final String height = "height";
	public static final String width = "width";
	public static final String msg_state = "msg_state";
	public static final String msg_loc_id = "msg_loc_id";
	public static final String packageId = "packageId";

	/**
	 * Passed to BaseChatTable as the table's column list. getValues and readCursor work by column
	 * name, so the order here does not matter. A column missing from an existing table makes
	 * getColumnIndex return -1 in readCursor, and that read throws.
	 */
	public static String COLUMNS = DATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ "," + DATA_MID + " text" // 会话id（对方用户名或群id）
			+ "," + DATA_CONTENT + " text" // 内容
			+ "," + DATA_CONTYPE + " int" // 内容类型 1文字 2图片 3语音
			+ "," + DATA_MSGTYPE + " int" // 1发送 2接收
			+ "," + DATA_SENDER + " text" // 发送人
			+ "," + DATA_SENDER_ID + " text" // 发送人id
			+ "," + DATA_SHOW_NAME + " text" // 发送人简称
			+ "," + DATA_HEAD + " text" // 发送人头像
			+ "," + DATA_CONTENT_LEN + " int" // 语音长度
			+ "," + DATA_IS_READ + " int" // 是否已读
			+ "," + DATA_IS_SENT + " int" // 是否已发送
			+ "," + DATA_TIME + " integer" // 时间（秒）
			+ "," + DATA_SENDER_INFO + " text" // 发送人信息 json
			+ "," + DELETEFLAG + " text"
			+ "," + fileType + " text"
			+ "," + fileUrl + " text"
			+ "," + genre + " text"
			+ "," + smallFileUrl + " text"
			+ "," + height + " text"
			+ "," + width + " text"
			+ "," + msg_state + " int" // 发送状态 0接收 1已发送 2失败 3发送中
			+ "," + msg_loc_id + " text" // 发送消息的包id
			+ "," + packageId + " text"; // 接收消息的包id

	public ChatOneTable(Context context) {
		super(context, COLUMNS);
	}

	/**
	 * 保存消息
	 * @return 插入的行id，-1失败
	 */
	@Override
	public synchronized long addMsg(Message m) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// insert returns -1 on failure instead of throwing. No duplicate check runs here, unlike
		// addAll, so a caller that may see the same message twice should check findMsg(Message)
		// first.
		long id = db.insert(TABLE_NAME, null, getValues(m));
		close(db);
		return id;
	}

	/**
	 * 批量保存（离线消息），跳过空值和已有的消息
	 */
	public synchronized void addAll(List<Message> list) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One transaction covers the whole batch, so all rows commit together. If anything throws,
		// endTransaction runs without setTransactionSuccessful and every insert is rolled back.
		db.beginTransaction();
		try {
			for (Message m : list) {
				// exists runs on the same connection inside the open transaction. It therefore
				// sees rows inserted earlier in this loop, so a message repeated within the list
				// is stored only once.
				if (m != null && !exists(db, m)) {
					db.insert(TABLE_NAME, null, getValues(m));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// The finally block ends the transaction and closes the database even when an insert
			// throws.
			db.endTransaction();
			close(db);
		}
	}

	/**
	 * 是否已保存过该消息
	 */
	public synchronized boolean findMsg(Message m) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns true when at least one row matches under the rules of exists.
		boolean exist = exists(db, m);
		close(db);
		return exist;
	}

	/**
	 * The same packet id in the same conversation, or, without a packet id, the same time,
	 * content and direction.
	 */
	private boolean exists(SQLiteDatabase db, Message m) {
		Cursor cr;
		// A non-empty packageId alone decides, within the conversation. The same text arriving
		// twice with two different packageIds is stored twice.
		if (!TextUtils.isEmpty(m.packageId)) {
			cr = db.query(TABLE_NAME, new String[] { DATA_ID }, DATA_MID + "=? and " + packageId + "=?",
					new String[] { m.getMid(), m.packageId }, null, null, null);
		} else {
			// Without a packageId, time, content and direction must all match. The numbers are
			// bound as strings, for example "1000" for the time and "2" for msgtype, and SQLite
			// converts them to match the integer columns.
			cr = db.query(TABLE_NAME, new String[] { DATA_ID },
					DATA_MID + "=? and " + DATA_TIME + "=? and " + DATA_CONTENT + "=? and " + DATA_MSGTYPE + "=?",
					new String[] { m.getMid(), m.getTimeStamp() + "", m.getContent(), m.getMsgtype() + "" },
					null, null, null);
		}
		// Any first row counts as a match. The cursor is closed here, but the database is left for
		// the caller to close.
		boolean exist = cr.moveToNext();
		cr.close();
		return exist;
	}

	/**
	 * 分页查询会话记录，第1页为最新的pageSize条；之后跳过已加载的条数。
	 * @return 按时间先后排列（最早的在前），不会为null
	 */
	public synchronized List<Message> findMsg(String jid, int page, int alreadyLoaded) {
		List<Message> list = new ArrayList<Message>();
		// Page 1 always starts at the newest row and ignores alreadyLoaded. Later pages skip
		// alreadyLoaded rows, counted from the newest. For example, page 2 with alreadyLoaded 25
		// and a pageSize of 20 returns rows 26 to 45.
		int offset = page <= 1 ? 0 : alreadyLoaded;
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The limit string has the form "offset,count", which is SQLite's LIMIT offset, count.
			// Ordering by data_id desc picks the newest rows first.
			Cursor cr = db.query(TABLE_NAME, null, DATA_MID + "=?", new String[] { jid },
					null, null, DATA_ID + " desc", offset + "," + pageSize);
			while (cr.moveToNext()) {
				// Inserting each row at index 0 reverses the descending cursor, so the list ends
				// up oldest first.
				list.add(0, readCursor(cr));
			}
			close(db, cr);
		} catch (Exception e) {
			// Any failure, including one thrown from readCursor, returns the rows read so far
			// (possibly none) instead of propagating.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 所有会话id，最近有消息的会话在前（会话列表用）
	 */
	public synchronized List<String> findMids() {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Grouping by data_mid yields one row per conversation. Ordering by max(data_id) puts the
		// conversation with the most recently inserted message first. Rows with a null mid are
		// left out.
		Cursor cr = db.query(TABLE_NAME, new String[] { DATA_MID }, DATA_MID + " is not null",
				null, DATA_MID, null, "max(" + DATA_ID + ") desc");
		while (cr.moveToNext()) {
			list.add(cr.getString(0));
		}
		close(db, cr);
		return list;
	}

	/**
	 * 会话的未读消息数
	 */
	public synchronized int findUnReadCount(String jid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only rows whose data_is_read is exactly 0 are counted. count(*) always returns one row,
		// so the 0 fallback applies only to an empty cursor.
		Cursor cr = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + DATA_MID + "=? and "
				+ DATA_IS_READ + "=0", new String[] { jid });
		int count = cr.moveToNext() ? cr.getInt(0) : 0;
		close(db, cr);
		return count;
	}

	/**
	 * 会话消息全部标为已读
	 */
	public synchronized int updateRead(String jid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DATA_IS_READ, 1);
		// Every row of the conversation is matched, including rows already read. The return value
		// is therefore the conversation's total row count, not the number newly marked.
		int r = db.update(TABLE_NAME, values, DATA_MID + "=?", new String[] { jid });
		close(db);
		return r;
	}

	/**
	 * 更新发送状态（按本地消息id）
	 */
	public synchronized int updateMessageState(Message m) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(msg_state, m.msg_state);
		// Matches every row carrying this msg_loc_id, whatever its conversation, and returns how
		// many changed (0 when none match).
		int r = db.update(TABLE_NAME, values, msg_loc_id + "=?", new String[] { m.msg_loc_id });
		close(db);
		return r;
	}

	/**
	 * 删除发送失败的消息（重发前）
	 */
	public synchronized int deleteFailedMessage(Message m) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes by msg_loc_id alone, whatever the msg_state, and returns the number of rows
		// removed.
		int r = db.delete(TABLE_NAME, msg_loc_id + "=?", new String[] { m.msg_loc_id });
		close(db);
		return r;
	}

	/**
	 * Maps every column except data_id, which SQLite assigns. readCursor must mirror this mapping
	 * column for column.
	 */
	private ContentValues getValues(Message m) {
		ContentValues values = new ContentValues();
		values.put(DATA_MID, m.getMid());
		values.put(DATA_CONTENT, m.getContent());
		values.put(DATA_CONTYPE, m.getContype());
		values.put(DATA_MSGTYPE, m.getMsgtype());
		values.put(DATA_SENDER, m.getSender());
		values.put(DATA_SENDER_ID, m.getSenderid());
		values.put(DATA_SHOW_NAME, m.getShowName());
		values.put(DATA_HEAD, m.getHeadPic());
		values.put(DATA_CONTENT_LEN, m.getContentLen());
		values.put(DATA_IS_READ, m.getIsread());
		values.put(DATA_IS_SENT, m.getIsSent());
		values.put(DATA_TIME, m.getTimeStamp());
		// Sender info is stored as fastjson text and left NULL when absent. readCursor treats NULL
		// or empty text as no sender info.
		if (m.getSenderinfo() != null) {
			values.put(DATA_SENDER_INFO, JSON.toJSONString(m.getSenderinfo()));
		}
		values.put(fileType, m.fileType);
		values.put(fileUrl, m.fileUrl);
		values.put(genre, m.genre);
		values.put(smallFileUrl, m.smallFileUrl);
		values.put(height, m.height);
		values.put(width, m.width);
		values.put(msg_state, m.msg_state);
		values.put(msg_loc_id, m.msg_loc_id);
		values.put(packageId, m.packageId);
		return values;
	}

	/**
	 * Looks up each column by name, so it works with the null projection that findMsg uses.
	 */
	private Message readCursor(Cursor cr) {
		Message m = new Message();
		m.setMid(cr.getString(cr.getColumnIndex(DATA_MID)));
		m.setContent(cr.getString(cr.getColumnIndex(DATA_CONTENT)));
		m.setContype(cr.getInt(cr.getColumnIndex(DATA_CONTYPE)));
		m.setMsgtype(cr.getInt(cr.getColumnIndex(DATA_MSGTYPE)));
		m.setSender(cr.getString(cr.getColumnIndex(DATA_SENDER)));
		m.setSenderid(cr.getString(cr.getColumnIndex(DATA_SENDER_ID)));
		m.setShowName(cr.getString(cr.getColumnIndex(DATA_SHOW_NAME)));
		m.setHeadPic(cr.getString(cr.getColumnIndex(DATA_HEAD)));
		m.setContentLen(cr.getInt(cr.getColumnIndex(DATA_CONTENT_LEN)));
		m.setIsread(cr.getInt(cr.getColumnIndex(DATA_IS_READ)));
		m.setIsSent(cr.getInt(cr.getColumnIndex(DATA_IS_SENT)));
		m.setTimeStamp(cr.getLong(cr.getColumnIndex(DATA_TIME)));
		String info = cr.getString(cr.getColumnIndex(DATA_SENDER_INFO));
		if (!TextUtils.isEmpty(info)) {
			// Malformed JSON throws here, and findMsg's catch turns that into a shorter list.
			m.setSenderinfo(JSON.parseObject(info, UserInfo.class));
		}
		m.fileType = cr.getString(cr.getColumnIndex(fileType));
		m.fileUrl = cr.getString(cr.getColumnIndex(fileUrl));
		m.genre = cr.getString(cr.getColumnIndex(genre));
		m.smallFileUrl = cr.getString(cr.getColumnIndex(smallFileUrl));
		m.height = cr.getString(cr.getColumnIndex(height));
		m.width = cr.getString(cr.getColumnIndex(width));
		m.msg_state = cr.getInt(cr.getColumnIndex(msg_state));
		m.msg_loc_id = cr.getString(cr.getColumnIndex(msg_loc_id));
		m.packageId = cr.getString(cr.getColumnIndex(packageId));
		return m;
	}
}
