/*
 * An EditText that adds only the standard constructors. Its static convert decodes bytes and
 * replaces emoji characters with bracketed codes through emojiParser.
 */
package com.lornedor.aibaby.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.nio.charset.Charset;

/**
 * 可输入表情的输入框，发送前用 convert 把表情字符转成简码
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context) {
		super(context);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * UTF-8 文字中的表情字符转成 "[1f604]" 形式的简码
	 */
	public static String convert(byte[] bytes, Context context) {
		// The bytes are decoded as UTF-8, so input in any other encoding turns into replacement
		// characters before emoji are looked for.
		return emojiParser.demojizedText(new String(bytes, Charset.forName("UTF-8")));
	}
}
