/*
 * Extracts sharing data from HTML with Jsoup. It takes the image from the first img with a
 * non-empty src. The description comes from the meta description tag, with meta keywords as the
 * fallback. Parse errors are printed and the default is returned.
 */
package com.utils;

import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShareImgDesUtils {
	static String cmsUrl = "http://203.0.113.1:8086";

	/**
	 * Returns the first non-empty img src prefixed with the CMS address,
	 * or a default icon.
	 */
	public static String getShareImg(int actionType, String content) {
		// Returned when no img has a non-empty src or when parsing throws.
		String shareImg = "http://pp.myapp.com/ma_icon/0/icon_10965373_19989312_1419507368/96";
		try {
			Document document = Jsoup.parse(content);
			Elements elements = document.select("img");
			for (Element e : elements) {
				Attributes attributes = e.attributes();
				boolean flag = false;
				for (Attribute atti : attributes) {
					if (atti.getKey().equals("src")
							&& !TextUtils.isEmpty(atti.getValue())) {
						// The src is concatenated directly onto cmsUrl, e.g. "/a.jpg" becomes
						// cmsUrl + "/a.jpg".
						shareImg = cmsUrl + atti.getValue();
						flag = true;
						break;
					}
				}

				if (flag) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shareImg;
	}


	public static String getShareDescription(int actionType, String content) {
		String shareDes = "";
		try {
			Document document = Jsoup.parse(content);
			String selectArg = "meta";
			String eleAttiArg = "description";
			String name = "content";
			shareDes = getContent(shareDes, document, selectArg, eleAttiArg,
					name);
			// Falls back to the keywords meta tag only when no description tag has a non-empty
			// content.
			if (TextUtils.isEmpty(shareDes)) {
				shareDes = getContent(shareDes, document, selectArg,
						"keywords", name);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return shareDes;
	}



	/**
	 * Scans every element matching selectArg whose name attribute equals eleAttiArg and whose
	 * attribute called name is non-empty; the last such match wins, and shareDes is returned
	 * unchanged when none match.
	 */
	public static String getContent(String shareDes, Document document,
			String selectArg, String eleAttiArg, String name) {

		Elements elements = document.select(selectArg);

		for (Element e : elements) {
			String description = e.attr("name");
			if (description.equals(eleAttiArg)
					&& !TextUtils.isEmpty(e.attr(name))) {
				shareDes = e.attr(name);
			}
		}
		return shareDes;
	}

	
}
