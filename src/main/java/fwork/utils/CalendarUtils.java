/*
 * Month-grid arithmetic on Calendar: weekday of a date and days in a month.
 */
package fwork.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 月历计算
 */
public class CalendarUtils {

	/**
	 * 某天是星期几，周日为0，周六为6(即月历第一行该天前的空格数)
	 * 
	 * @param date
	 *            yyyy-MM-dd
	 */
	public static int dayForWeek(String date) throws ParseException {
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date));
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so subtracting 1 gives 0 to 6.
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * 某月的天数
	 * 
	 * @param month
	 *            1-12
	 */
	public static int getDaysOfMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		// Clearing drops the current time; getActualMaximum then gives 29 for a leap February.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
