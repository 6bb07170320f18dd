/*
 * Removes a leading "<![CDATA[" and a trailing "]]>" from a message body, each checked on its own.
 */
package fwork.utils;

public class MessageUtils {
	/**
	 * 处理消息内容 返回去掉 &lt;![CDATA[ 和 ]]&gt; 之后的结果
	 * 
	 * @param body
	 * @return
	 */
	public static String dealMessage(String body) {
		String topStr = "";
		String bottomStr = "";
		// A body that is too short or null makes substring throw; the empty probe then matches
		// nothing and the body is returned as is.
		try {
			topStr = body.substring(0, 9);
		} catch (Exception e) {
		}
		try {
			bottomStr = body.substring(body.length() - 3, body.length());
		} catch (Exception e) {
		}
		if (topStr.equals("<![CDATA[")) {
			body = body.substring(9);
		}
		if (bottomStr.equals("]]>")) {
			body = body.substring(0, body.length() - 3);
		}
		return body;
	}
}
