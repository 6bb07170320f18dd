/*
 * Converts chat text between the wire form, where an emoji is written as a [e]key[/e] tag, and the
 * local form used by the emoji maps in emojiParser. parseServer replaces each tag with its local
 * value, sendToServer does the reverse for five-character bracket codes, and parseServerFilter
 * turns every tag into the placeholder [表情].
 */
package com.lornedor.aibaby.view;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class EmojiParseUtils {
    /* 动画表情转义的正则判断规则 */
    private  static final String PATTERN_ANIMATION = "\\[e\\](.*?)\\[/e\\]";
    /**
     * Each match is the whole tag; substring(3, length-4) strips the 3-character "[e]" and the
     * 4-character "[/e]", so "[e]ab:c[/e]" gives key "abc" once colons are removed. Tags whose key
     * is not in IEmojiMap stay in the text unchanged. String.replace swaps every copy of a tag at
     * once. The matcher still scans the original string, so later repeats of the same tag just
     * find nothing left to replace.
     */
    public static String parseServer(String server ){
        Pattern p = Pattern.compile(PATTERN_ANIMATION);
        Matcher m = p.matcher(server);
        while(m.find()){
            String g = m.group();
            if(g.contains(":")){
                String key = g.substring(3, g.length() - 4).replaceAll(":","");
                String value = emojiParser.IEmojiMap.get(key);
                if(value!=null){
                    server = server.replace(g,value);
                }
            }else{
                String key = g.substring(3, g.length() - 4);
                String value = emojiParser.IEmojiMap.get(key);

                if(value!=null){
                    server = server.replace(g,value);
                }
            }
        }
        return server;
    }

    private static final String START_CHAR = "[";
    private static final String END_CHAR = "]";
    // 描述字符的正则
    public static String sendToServer(String input, Context context) {
        String s = convertBytes(input, context);
        // Only tokens of exactly five lowercase letters or digits inside square brackets are
        // matched, for example "[ab12c]". The whole bracketed token is the EmojiMap key, and the
        // value is wrapped in [e]...[/e].
        String PATTERN="(\\[[a-z0-9]{5}\\])";
        Pattern p = Pattern.compile(PATTERN);
        Matcher m = p.matcher(s);
        while(m.find()){
            String g = m.group();
            System.out.println(g);
            String value = emojiParser.EmojiMap.get(g);
            System.out.println(value);
            s = s.replace(g,"[e]"+value+"[/e]");
        }
        return s;
    }

    public static String convertBytes(String source,Context context){
        byte[] seperator = source.getBytes();
        String hexStr = EmojiEditText.convert(seperator,context);
        return hexStr;
    }

    /**
     * 过滤表情转译码
     */
    public static String parseServerFilter(String server) {
        // Unlike parseServer, every tag is replaced by "[表情]" whether or not its key is in
        // IEmojiMap. This gives a text-only form of a message.
        Pattern p = Pattern.compile(PATTERN_ANIMATION);
        Matcher m = p.matcher(server);
        while (m.find()) {
            String g = m.group();
            if (g.contains(":")) {
                String key = g.substring(3, g.length() - 4).replaceAll(":", "");
                String value = emojiParser.IEmojiMap.get(key);
                String s = "[表情]";
                if (s != null) {
                    server = server.replace(g, s);
                }
            } else {
                String key = g.substring(3, g.length() - 4);
                String value = emojiParser.IEmojiMap.get(key);
                String s = "[表情]";
                if (s != null) {
                    server = server.replace(g, s);
                }
            }
        }
        return server;
    }
}
