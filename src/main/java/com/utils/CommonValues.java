/*
 * Holds two mutable static base address strings for remote web endpoints.
 */
package com.utils;

public class CommonValues {
	public static String zixunAddress = "http://203.0.113.1:8086/member/index_do.php?";
	public static String lessonAaddress = "http://203.0.113.1:8087/";
}
