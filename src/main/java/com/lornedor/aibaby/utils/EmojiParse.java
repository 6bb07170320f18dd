/*
 * Converts between bracketed hex emoji codes such as [1f44d] and short names wrapped in [e] and
 * [/e] tags. EmojiMap maps code to name, and IEmojiMap holds the same pairs the other way round.
 * parseServer turns tagged names into codes and returns the text. sendToServer turns codes into
 * tagged names and only prints the result. main runs parseServer on a sample.
 */
package com.lornedor.aibaby.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 表情处理 */
public class EmojiParse {
	/** 表情对应的简码 */
	private static final Map<String,String> EmojiMap = new HashMap<String,String>();
	/**
	 * Reverse of EmojiMap. The static block adds each pair to both maps, so a round trip returns
	 * the same text.
	 */
	private static final Map<String,String> IEmojiMap = new HashMap<String,String>();

	static {
		EmojiMap.put("[1f44d]", "+1");
		IEmojiMap.put("+1", "[1f44d]");
		EmojiMap.put("[1f44e]", "-1");
		IEmojiMap.put("-1", "[1f44e]");
	}
	
	/**
	 * Prints parseServer's output for a sample holding the +1 and -1 tags.
	 */
	public static void main(String[] args) {
		String str = "\ufffd\ufffd\ufffd\ufffd[e]+1[/e]\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd[e]-1[/e]";
		System.out.println(parseServer(str)) ;
	}

	private static String parseServer(String str) {
		String PATTERN = "\\[e\\](.*?)\\[/e\\]";
		Pattern p = Pattern.compile(PATTERN);
		Matcher m = p.matcher(str);
		while (m.find()) {
			String g = m.group();
			// substring(3, length-4) strips the three characters of [e] and the four of [/e]. For
			// example, [e]+1[/e] leaves +1, which maps to [1f44d].
			String key = g.substring(3, g.length() - 4);
			String value = IEmojiMap.get(key);
			// replace swaps every copy of that tag at once. The matcher keeps scanning the
			// original string it was built on, so the reassigned str does not affect it.
			str = str.replace(g, value);
		}
		return str;
	}

	private static void sendToServer(String str) {
		// Matches any five lowercase letters or digits in brackets, so [1f44d] matches, and so
		// would other five-character bracketed words.
		String PATTERN = "(\\[[a-z0-9]{5}\\])";
		Pattern p = Pattern.compile(PATTERN);
		Matcher m = p.matcher(str);
		while (m.find()) {
			String g = m.group();
			System.out.println(g);
			String value = EmojiMap.get(g);
			System.out.println(value);
			// For example, [1f44d] becomes [e]+1[/e]. The converted text is printed, not returned.
			str = str.replace(g, "[e]" + value + "[/e]");
		}
		System.out.println(str);
	}
}
