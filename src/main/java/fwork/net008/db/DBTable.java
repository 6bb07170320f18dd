/*
 * Names the table after the runtime subclass (SampleTable gives a table called SampleTable) and
 * passes the resulting create-table SQL and the database name to DbHelper.
 */
package fwork.net008.db;

import android.content.Context;

public abstract class DBTable{
	
	public String TABLE_NAME=getClass().getSimpleName();
	public DbHelper dbHelper;
	
	public DBTable(Context context, String dbName,String columnsStr) {
		String sql="create table "+TABLE_NAME+"("+columnsStr+")";
		this.dbHelper = new DbHelper(context,dbName,sql);
	}
	
}
