/*
 * A TextView that renders bracketed emoji names as inline images. setText first passes the text
 * through emojiParser.demojizedText. emotifySpannable then puts an ImageSpan, sized to
 * mEmojiconSize, over each [name] token. When isShowColor is set, it also colours the speaker and
 * reply-target names in "name回复target:text" style lines. convert and toCodePointArray are static
 * helpers for handling Unicode code points.
 */
package com.lornedor.aibaby.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.lornedor.aibaby.R;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自定义的TextView，实现了发送字符处理，比如自定义表情在本文件里面。
 */
public class EmojiTextView extends TextView {
    private static final String TAG = EmojiEditText.class.getName();

    /**
     * Width and height in pixels for every emoji drawable. It comes from the first attribute of
     * R.styleable.emojIcon and falls back to the text size.
     */
    private int mEmojiconSize;
    private static final String START_CHAR = "[";
    private static final String END_CHAR = "]";

    public EmojiTextView(Context context) {
        super(context);
        init(null);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * 初始化函数，主要用来初始化表情的大小
     */
    private void init(AttributeSet attrs) {
        // A view built in code has no attributes, so the emoji is simply as tall as the text.
        if (attrs == null) {
            mEmojiconSize = (int) getTextSize();
        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.emojIcon);
            mEmojiconSize = (int) a.getDimension(0, getTextSize());
            a.recycle();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.TextView#setText(java.lang.CharSequence,
     * android.widget.TextView.BufferType)
     */
    @Override
    public void setText(CharSequence text, BufferType type) {

        // A null text is ignored and the view keeps whatever it showed before.
        if (text == null)
            return;

        String emojText = emojiParser.demojizedText(text.toString());
        SpannableString content = new SpannableString(emojText);
        emotifySpannable(content);
        // The type is forced to SPANNABLE so the image and colour spans set above are kept.
        super.setText(content, BufferType.SPANNABLE);
    }



    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String convert(byte[] bytes) {
        String str = "";
        try {
            str = new String(bytes, Charset.forName("UTF-8"));
            int[] result = toCodePointArray(str);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < result.length; i++) {
                String strAdd = Integer.toHexString(result[i]);
                builder.append(strAdd);
            }
            int unicode = str.codePointAt(0);
            String string = Integer.toHexString(unicode);
            return string;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns an array of Unicode code points decoded from a string. A code
     * point might correspond to either one or two <code>char</code> values.
     * This is useful to avoid searching for one code point in a string and
     * finding it to be encoded as two surrogate characters instead of one.
     */
    public static int[] toCodePointArray(String str) {
        char[] ach = str.toCharArray();
        int len = ach.length;
        // The array is sized by code points, not chars. "a😀" has 3 chars but 2 code points,
        // because the emoji is a surrogate pair.
        int[] acp = new int[Character.codePointCount(ach, 0, len)];
        int j = 0;

        // The loop steps by Character.charCount, 1 or 2, so a surrogate pair is read as a single
        // code point.
        for (int i = 0, cp; i < len; i += Character.charCount(cp)) {
            cp = Character.codePointAt(ach, i);
            acp[j++] = cp;
        }
        return acp;
    }

    //显示图标
    @SuppressLint("DefaultLocale")
    private void emotifySpannable(Spannable spannable) {
        String string = spannable.toString();
        // Names may contain ASCII letters, digits and CJK ideographs (U+4E00 to U+9FA5); tokens
        // holding any other character are left as text.
        String PATTERN = "(\\[[a-zA-Z0-9\\u4e00-\\u9fa5]+\\])";
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(string);
        while (m.find()) {
            String token = m.group();
            String name = token.replace("[", "").replace("]", "");
            try {

                // A drawable named "emoji_" plus the name is tried first. getIdentifier returns 0
                // when no such drawable exists.
                int icon = getContext().getResources().getIdentifier("emoji_" + name,
                        "drawable", getContext().getPackageName());
                if (icon <= 0) {
                    // As a fallback the name is mapped through IEmojiMap, and the brackets are
                    // stripped from the result to get a drawable name. An unknown name gives a
                    // null value, and the NullPointerException lands in the catch below. So does a
                    // missing drawable, which makes getDrawable throw, and in both cases the token
                    // stays as plain text.
                    String value = emojiParser.IEmojiMap.get(name);
                    value = value.replace("[", "").replace("]", "");
                    icon = getContext().getResources().getIdentifier(value + "", "drawable",
                            getContext().getPackageName());
                }
                Drawable emoji = getContext().getResources().getDrawable(icon);
                emoji.setBounds(0, 0, mEmojiconSize, mEmojiconSize);
                // SPAN_EXCLUSIVE_EXCLUSIVE covers exactly the bracketed token, so the image
                // replaces it on screen while the text itself keeps the brackets.
                ImageSpan span = new ImageSpan(emoji, ImageSpan.ALIGN_BOTTOM);
                spannable.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                Log.e("错了",name);
            }
        }
        if (isShowColor) {
            ForegroundColorSpan nameColor = new ForegroundColorSpan(Color.parseColor("#4C6886"));
            ForegroundColorSpan huifuColor = new ForegroundColorSpan(Color.parseColor("#4C6886"));
            // Colouring is anchored on the first ":" in the whole text, which is taken as the end
            // of the header.
            int indexOf = spannable.toString().indexOf(":");
            if (!spannable.toString().contains("回复")) {
                spannable.setSpan(nameColor, 0, indexOf,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                // For "A回复B:hi", 回复 is at 1 and ":" at 4. The speaker "A" gets span 0 to 1, and
                // the target "B" gets span 3 to 4, where 3 is 1 plus the two characters of 回复. The
                // second span is skipped when the colon comes before the end of 回复.
                int huifu_indexOf = spannable.toString().indexOf("回复");
                spannable.setSpan(nameColor, 0, spannable.toString().split("回复")[0].length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (huifu_indexOf + 2 <= indexOf) {
                    spannable.setSpan(huifuColor, huifu_indexOf + 2, indexOf,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Read only during setText, so it must be set before the text is assigned to take effect.
     */
    public boolean isShowColor = false;


}
