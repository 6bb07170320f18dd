package fwork.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

/**
 * Builds and shows AlertDialogs, either around a caller's view or with title, message and two
 * buttons; the text overloads fill in default labels and an empty title and all funnel into the
 * seven-argument show, which returns the dialog already showing.
 */
public class DlogUtils {

	public static Dialog show(Context context, View cusView) {
		AlertDialog cusDlog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		cusDlog = builder.setView(cusView).create();
		cusDlog.show();
		return cusDlog;
	}
	
	
	/**
	 * 这里默认按钮为确定、取消
	 * 
	 * @param context
	 * @param m
	 *            提示的信息
	 * @param pLiser
	 *            对“确定”按钮的监听回调
	 * @return
	 */
	public static Dialog show(Context context, String m, DialogInterface.OnClickListener pLiser) {
		return show(context, m, "确定", "取消", pLiser);
	}

	public static Dialog show(Context context, String m, DialogInterface.OnClickListener pLiser, 
			DialogInterface.OnClickListener nLiser) {
		// An empty title makes the full overload skip setTitle.
		return show(context, "", m, "确定", "取消", pLiser, nLiser);
	}
	
	public static Dialog show(Context context, String m, String pBtn, String nBtn, DialogInterface.OnClickListener pLiser) {
		return show(context, "", m, pBtn, nBtn, pLiser);
	}

	public static Dialog show(Context context, String t, String m, String pBtn, String nBtn,
			DialogInterface.OnClickListener pLiser) {
		// A null negative listener still adds the button; pressing it only closes the dialog.
		return show(context, t, m, pBtn, nBtn, pLiser, null);
	}
	
	public static Dialog show(Context context, String t, String m, String pBtn, String nBtn,
			DialogInterface.OnClickListener pLiser, DialogInterface.OnClickListener nLiser) {
		AlertDialog dlog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Each part is added only when notNull passes, so an empty string or the literal "null" in
		// any case drops that title, message or button.
		if (notNull(t)) {
			builder.setTitle(t);
		}
		if (notNull(m)) {
			builder.setMessage(m);
		}
		if (notNull(pBtn)) {
			builder.setPositiveButton(pBtn, pLiser);
		}
		if (notNull(nBtn)) {
			builder.setNegativeButton(nBtn, nLiser);
		}
		dlog = builder.create();
		dlog.show();
		return dlog;
	}
	
	private static boolean notNull(String msg){
		return !TextUtils.isEmpty(msg) && !"null".equalsIgnoreCase(msg);
	}
	
}
