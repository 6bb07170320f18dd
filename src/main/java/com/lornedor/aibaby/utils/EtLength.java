/*
 * Caps an EditText's length with a LengthFilter that also shows a toast whenever typed or pasted
 * input is cut short.
 */
package com.lornedor.aibaby.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 输入框字数限制
 */
public class EtLength {

	/**
	 * 限制最多max个字，超出的部分不能输入并提示toast
	 */
	public static void LimitLength(final Context context, int max, EditText et, final String toast) {
		// setFilters replaces any filters already on the field, so this limit becomes the field's
		// only filter.
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				CharSequence out = super.filter(source, start, end, dest, dstart, dend);
				// LengthFilter.filter returns null when the edit fits as typed. When it does not
				// fit, it returns a shorter or empty text, so a non-null result means input was
				// cut and the toast is shown.
				if (out != null) {
					Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
				}
				return out;
			}
		} });
	}
}
