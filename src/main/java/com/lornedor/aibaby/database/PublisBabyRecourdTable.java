/*
 * Row type annotated for the xUtils database, holding request JSON text together with its uuid and
 * a time value.
 */
package com.lornedor.aibaby.database;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "PublisBabyRecourdTable")
public class PublisBabyRecourdTable {

	public long id;

	@Column(column = "uuid")
	public String uuid;

	@Column(column = "requestJson")
	public String requestJson;

	@Column(column = "time")
	public long time;

}
