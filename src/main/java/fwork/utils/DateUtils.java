/*
 * Static helpers that turn millisecond timestamps or separate numeric fields into display strings,
 * plus a day-start stamp and a relative "time ago" label; each formatter builds a fresh
 * SimpleDateFormat or DecimalFormat per call.
 */
package fwork.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils
{
	public static final long STAMP_ONE_DAY=1000*60*60*24;
	/**
	 * get the day begin time
	 * @return
	 */
	public static long getDayStartStamp() {
		long now = System.currentTimeMillis();
		// Day boundaries are counted from the epoch, so this is midnight UTC; when now falls
		// exactly on a boundary the remainder is zero and a whole day is subtracted instead,
		// giving the previous midnight.
		long res = now
				- (now % STAMP_ONE_DAY != 0 ? now
						% STAMP_ONE_DAY : STAMP_ONE_DAY);
		return res;
	}
	
	
	/**
	 * relative time text, e.g. "5分钟前"
	 * @param time
	 * @return
	 */
	public static String getShowTime(long time) {
		long now = System.currentTimeMillis();
		// Whole minutes elapsed; e.g. a 130-minute gap becomes 2 after dividing by 60 and yields
		// "2小时前", while anything under 5 minutes keeps the default text.
		long timeDiff = (now - time) / 1000 / 60;//m:min
		String res = "刚刚";
		if (timeDiff >= 5) {
			String unitName = "";
			if (timeDiff < 60) {// just show minutes
				unitName = "分钟前";
			} else {
				timeDiff /= 60;// h:hour
				if (timeDiff < 24) {// just show hours
					unitName = "小时前";
				} else {
					timeDiff /= 24;// d:day
					unitName = "天前";
				}
			}
			res = timeDiff + unitName;
		}
		return res;
	}
	
	public static String getDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(time);
	}
	
	public static String getTime(long time) {
		 SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		 return format.format(time);
	}
	
	public static String getDateTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(time);
	}
	
	/**
	 * 获取当前系统时间
	 * @return
	 */
	public static String getListRefreshTime()
	{
		SimpleDateFormat   dateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
		return dateFormat.format(System.currentTimeMillis());
	}

	public static String getDate(int y, int m, int d) {
		// The "00" pattern pads to two digits, so month 3 and day 7 become "03" and "07"; the year
		// is not padded.
		DecimalFormat othFormat = new DecimalFormat("00");
		String res = "";
		res = y + "-" + othFormat.format(m);
		res += "-" + othFormat.format(d);
		return res;
	}
	
	public static String getTime(int h, int m) {
		return getTime(h, m, -1);
	}
	
	/**
	 * 
	 * @param h
	 * @param m
	 * @param se -1 to leave out the seconds
	 * @return
	 */
	public static String getTime(int h, int m, int se) {
		DecimalFormat othFormat = new DecimalFormat("00");
		String res = "";
		res += othFormat.format(h) + ":";
		res += othFormat.format(m);
		// With se of -1 the result is "HH:mm", e.g. 9 and 5 give "09:05".
		if (se != -1) {
			res += ":" + othFormat.format(se);
		}
		return res;
	}
	
}
