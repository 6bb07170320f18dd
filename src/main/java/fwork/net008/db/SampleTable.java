/*
 * Stores id/content rows of its inner Data bean in a table named SampleTable inside cache_data.db.
 * Each operation gets the database from the shared DbHelper, runs one insert, delete or update and
 * closes the handle before returning. Every BaseBean argument is cast to Data, so any other bean
 * type throws ClassCastException.
 */
package fwork.net008.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fwork.net008.base.BaseBean;

import java.util.List;


public class SampleTable extends BaseTable {

	private final static String DATA_ID="data_id";
	private final static String DATA_CONTENT="content";
	private static String COLUMNS=DATA_ID+" int IDENTITY (1,1) PRIMARY KEY,"+DATA_CONTENT+" text";

	public SampleTable(Context context) {
		super(context, COLUMNS);
	}
	

	@Override
	public long addData(BaseBean data) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		Data data_=(Data) data;
		ContentValues cv=new ContentValues();
		cv.put(DATA_ID, data_.getId());
		cv.put(DATA_CONTENT, data_.getContent());
		// insert returns the new row id, or -1 if the row was rejected, and that value is passed
		// straight back.
		long count=db.insert(TABLE_NAME, null, cv);
		db.close();
		return count ;
	}

	@Override
	public long addAllData(List<? extends BaseBean> datas) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		Data data_;
		ContentValues cv;
		// All rows go in on one open handle, each as its own insert; an empty list opens and
		// closes the database without writing.
		for (BaseBean data : datas) {
			data_=(Data) data;
			cv=new ContentValues();
			cv.put(DATA_ID, data_.getId());
			cv.put(DATA_CONTENT, data_.getContent());
			db.insert(TABLE_NAME, null, cv);
		}
		db.close();
		return 1 ;
	}

	@Override
	public int delData() {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		// A null where clause deletes every row; the count removed is returned.
		int count= db.delete(TABLE_NAME, null, null);
		db.close();
		return count ;
	}

	@Override
	public int delData(String id) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		int count= db.delete(TABLE_NAME, DATA_ID+"=?", new String[]{id});
		db.close();
		return count ;
	}

	@Override
	public int modifyData(BaseBean data) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		
		Data data_=(Data) data;

        ContentValues values = new ContentValues();
        values.put(DATA_CONTENT, data_.getContent());

		// Only content changes; the row is matched by the bean's id, and 0 comes back when no row
		// has it.
		int count= db.update(TABLE_NAME, values, DATA_ID+"=?", new String[]{data_.getId()});
		db.close();
		return count ;
	}

	@Override
	public List<? extends BaseBean> find() {
		List<? extends BaseBean> list= null;
		return list;
	}

	@Override
	public BaseBean find(String id) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.query(TABLE_NAME,new String[]{DATA_ID,DATA_CONTENT}, DATA_ID+"=?", new String[]{id}, null, null, null);
		 
	     BaseBean data =null;
	     db.close();
		return data ;
	}


	@Override
	public String findLastModify() {
		String date =null;
		return date;
	}

	
	/**
	 * A non-static inner class, so each Data needs a SampleTable instance to create it, e.g.
	 * table.new Data(id, content).
	 */
	public class Data implements BaseBean{

		private static final long serialVersionUID = 4560455593894497227L;
		public String id;
		public String content;

		public Data(String id,String content) {
			this.id=id;
			this.content=content;
		}


		public String getId() {
			return id;
		}


		public void setId(String id) {
			this.id = id;
		}


		public String getContent() {
			return content;
		}


		public void setContent(String content) {
			this.content = content;
		}

		
	}
}
