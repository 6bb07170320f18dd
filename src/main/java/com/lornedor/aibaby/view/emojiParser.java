/*
 * Keeps three lookup maps built once, in a static block, from one table of code point and
 * server-name pairs, so all three spellings of an emoji stay in step. EmojiMap_self is a
 * LinkedHashMap so the panel sees emojis in table order; the other two are hash maps for lookups
 * in either direction. demojizedText reads only EmojiMap to decide which characters become short
 * codes.
 */
package com.lornedor.aibaby.view;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表情对照表。一个表情有三种写法：
 * 面板里的图片名 emoji_1f604（EmojiMap_self 的键，去掉方括号即 drawable 名），
 * 输入框里的简码 [1f604]（Unicode 码点的十六进制），
 * 发给服务器的名字 smile（以 [e]smile[/e] 发送）。
 */
public class emojiParser {
	/** 面板表情（有序）："[图片名]" → 简码 */
	public static final Map<String, String> EmojiMap_self = new LinkedHashMap<String, String>();
	/** "[简码]" → 服务器名字 */
	public static final Map<String, String> EmojiMap = new HashMap<String, String>();
	/** 服务器名字 → "[简码]" */
	public static final Map<String, String> IEmojiMap = new HashMap<String, String>();

	static {
		// Each row is a lowercase hex code point with no leading zeros, the same form
		// Integer.toHexString gives in demojizedText, then the server name; a new row reaches all
		// three maps at once.
		String[][] emojis = { { "1f604", "smile" }, { "1f603", "smiley" }, { "1f600", "grinning" },
				{ "1f60a", "blush" }, { "1f609", "wink" }, { "1f60d", "heart_eyes" },
				{ "1f618", "kissing_heart" }, { "1f61c", "stuck_out_tongue_winking_eye" },
				{ "1f60e", "sunglasses" }, { "1f622", "cry" }, { "1f62d", "sob" }, { "1f621", "rage" },
				{ "1f631", "scream" }, { "1f633", "flushed" }, { "1f634", "sleeping" }, { "1f44d", "+1" },
				{ "1f44e", "-1" }, { "1f44f", "clap" }, { "1f4aa", "muscle" }, { "1f339", "rose" } };
		for (String[] e : emojis) {
			EmojiMap_self.put("[emoji_" + e[0] + "]", e[0]);
			EmojiMap.put("[" + e[0] + "]", e[1]);
			IEmojiMap.put(e[1], "[" + e[0] + "]");
		}
	}

	/**
	 * 把文字里的 Unicode 表情字符换成简码，如 "好😄" → "好[1f604]"；表中没有的字符原样保留
	 */
	public static String demojizedText(String text) {
		StringBuilder sb = new StringBuilder();
		// Steps by code point rather than char: U+1F604 is a surrogate pair, so codePointAt gives
		// 0x1f604, the key "[1f604]" is found and appended, and i advances by 2.
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			String code = "[" + Integer.toHexString(cp) + "]";
			if (EmojiMap.containsKey(code)) {
				sb.append(code);
			} else {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}
}
