/*
 * Maps a file name's last extension, ignoring case, to a Chinese category label (image, video,
 * sound or generic file). sendFile uses the label as the transfer description.
 */
package com.lornedor.aibaby.ui.act.chat.emoji;

import java.io.File;

/**
 * 文件类型
 *
 */
public class FileTypeUtil {
	public static String getFileType(File file){
		String type="";
		String[] split = file.getName().split("\\.");
		// A name with no dot gives an empty extension and so the generic label. "a.b.PNG" gives
		// "PNG", which is an image.
		String ext = split.length > 1 ? split[split.length - 1] : "";
		if(ext.equalsIgnoreCase("png")||ext.equalsIgnoreCase("jpg"))
			type = "图片";
		else if(ext.equalsIgnoreCase("mp4")||ext.equalsIgnoreCase("avi")||ext.equalsIgnoreCase("WMV"))
			type = "视频";
		else if(ext.equalsIgnoreCase("mp3")||ext.equalsIgnoreCase("wav")||ext.equalsIgnoreCase("wma"))
			type = "声音";
		else
			type = "文件";
		return type;
	}
}
