/*
 * Abstract base for cache tables: every subclass keeps its table in the same cache_data.db file,
 * passes its columns as SQL text, and implements the add, delete, modify and find operations
 * declared here.
 */
package fwork.net008.db;

import android.content.Context;

import fwork.net008.base.BaseBean;

import java.util.List;

public abstract class BaseTable extends DBTable {

	public BaseTable(Context context,String columnsStr) {
		super(context,"cache_data.db", columnsStr);
	}
	
	
	public abstract long addData(BaseBean data);
	public abstract long addAllData(List<? extends BaseBean> datas);
	public abstract int delData();
	public abstract int delData(String id);
	public abstract int modifyData(BaseBean data);
	public abstract <T extends List<? extends BaseBean>> T find();
	public abstract <T extends BaseBean> T find(String id);
	public abstract String findLastModify();
	
}
