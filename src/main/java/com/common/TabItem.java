/*
 * Pairs a name with a URL in two public, mutable fields.
 */
package com.common;

public class TabItem {
	public String name;
	public String url;

	public TabItem(String name,String url){
		this.name = name;
		this.url = url;
	}
	
}
