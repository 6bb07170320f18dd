/*
 * Converts between emoji characters and bracketed hex codes. convertEmoji turns codes back into
 * characters, using emojiParser.EmojiMap to decide which codes are known. parseEmoji hands the
 * reverse direction to emojiParser. One shared instance is created lazily.
 */
package com.lornedor.aibaby.ui.act.chat.emoji;

import android.content.Context;

import com.lornedor.aibaby.view.emojiParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情字符与简码 "[1f604]" 之间的转换
 */
public class EmojiParser {
	private static EmojiParser instance;

	/**
	 * synchronized makes concurrent first calls share a single instance.
	 */
	public static synchronized EmojiParser getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiParser();
		}
		return instance;
	}

	/**
	 * 简码还原成表情字符，如 "[1f604]" → "😄"；不认识的简码保留
	 */
	public String convertEmoji(String text) {
		// Only four to six lowercase hex digits match, so "[1F604]" is left exactly as written.
		Matcher m = Pattern.compile("\\[([0-9a-f]{4,6})\\]").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String code = m.group();
			if (emojiParser.EmojiMap.containsKey(code)) {
				// parseInt with radix 16 gives the code point. Character.toChars builds one char,
				// or a surrogate pair for code points above 0xFFFF.
				m.appendReplacement(sb, new String(Character.toChars(Integer.parseInt(m.group(1), 16))));
			} else {
				// quoteReplacement keeps the original code literal, because appendReplacement
				// would otherwise treat $ and \ specially.
				m.appendReplacement(sb, Matcher.quoteReplacement(code));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 表情字符转成简码，只留下文字
	 */
	public String parseEmoji(String text) {
		return emojiParser.demojizedText(text);
	}
}
