/*
 * Returns the sid attribute of the first div with id SOHUCS, or null when the HTML has no such
 * div.
 */
package com.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SourceIdUtils {
	public static String getSourceId(String htmlConent){
		Document document = Jsoup.parse(htmlConent);
		Elements elements = document.select("div#SOHUCS");
		if(elements.size() <= 0){
			return null;
		}
		
		return elements.first().attr("sid");
	}
}
