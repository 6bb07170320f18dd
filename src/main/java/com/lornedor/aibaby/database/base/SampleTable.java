/*
 * Minimal DbTable subclass with two text columns, whose table name resolves to SampleTable.
 */
package com.lornedor.aibaby.database.base;

import android.content.Context;

public class SampleTable extends DbTable {

	private static final String DATA_ID = "data_id";
	private static final String DATA_CONTENT = "content";

	private static String COLUMNS = DATA_ID + " text," + DATA_CONTENT + " text";

	public SampleTable(Context context) {
		super(context,COLUMNS);
	}

}
