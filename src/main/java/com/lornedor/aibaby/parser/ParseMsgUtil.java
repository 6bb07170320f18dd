/*
 * Turns server message text into a Spanned for display. EmojiParseUtils.parseServer first rewrites
 * the server's escapes. Then every bracketed code matched by EMOJI is covered with an ImageSpan of
 * the drawable named after it, sized 20dp square. Null input returns null.
 */
package com.lornedor.aibaby.parser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.utils.DensityUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把服务器返回的文本转成可显示的内容：表情转义码([e]..[/e])换成表情图片
 */
public class ParseMsgUtil {

	/**
	 * Matches one bracketed run of ASCII letters, digits or CJK ideographs and captures the text
	 * inside. Empty brackets do not match.
	 */
	private static final Pattern EMOJI = Pattern.compile("\\[([a-zA-Z0-9\\u4e00-\\u9fa5]+)\\]");

	public static Spanned convetToHtml(String str, Context context) {
		if (str == null) {
			return null;
		}
		// [e]名称[/e] -> [代码]
		SpannableString content = new SpannableString(EmojiParseUtils.parseServer(str));
		int size = DensityUtil.dip2px(context, 20);
		Matcher m = EMOJI.matcher(content);
		while (m.find()) {
			// 与EmojiTextView相同，表情图片名为 emoji_代码
			int icon = context.getResources().getIdentifier("emoji_" + m.group(1), "drawable",
					context.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, so unknown codes stay
			// visible as plain bracketed text.
			if (icon > 0) {
				Drawable emoji = context.getResources().getDrawable(icon);
				emoji.setBounds(0, 0, size, size);
				content.setSpan(new ImageSpan(emoji, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return content;
	}
}
