// Stand-in for xUtils 2's com.lidroid.xutils.db.sqlite.WhereBuilder (not served by any registry):
// one "column op ?" condition whose value is bound as a parameter.
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {

	private final String clause;
	private final String[] args;

	private WhereBuilder(String clause, String[] args) {
		this.clause = clause;
		this.args = args;
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		// This builds a single condition with no and/or chaining, and a null value is bound as the
		// text "null", while xUtils turns "= null" into IS NULL.
		return new WhereBuilder(columnName + " " + op + " ?", new String[] { String.valueOf(value) });
	}

	public String getClause() {
		return clause;
	}

	public String[] getArgs() {
		return args;
	}
}
