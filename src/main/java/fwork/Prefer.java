/*
 * Wraps one SharedPreferences file per instance, named by the caller or the default name and
 * opened in private mode. Every put opens its own editor and calls apply, so each value is written
 * on its own, in memory at once and to disk in the background; gets return the caller's default
 * when the key is missing.
 */
package fwork;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 的简单封装
 */
public class Prefer {

	/** 默认的配置文件名 */
	private static final String DEFAULT_FILE = "prefer_xml";

	private SharedPreferences mPref;

	private Prefer(Context context, String fileName) {
		mPref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static Prefer getInstense(Context context) {
		return getInstense(context, DEFAULT_FILE);
	}

	/**
	 * Each call builds a new wrapper; wrappers for the same file name read and write the same
	 * stored values.
	 */
	public static Prefer getInstense(Context context, String fileName) {
		return new Prefer(context, fileName);
	}

	public String getString(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public void putString(String key, String value) {
		mPref.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPref.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		mPref.edit().putBoolean(key, value).apply();
	}

	public long getLong(String key, long defValue) {
		return mPref.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		mPref.edit().putLong(key, value).apply();
	}

	public int getInt(String key, int defValue) {
		return mPref.getInt(key, defValue);
	}

	public void remove(String key) {
		mPref.edit().remove(key).apply();
	}
}
