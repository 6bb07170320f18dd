/*
 * Reacts to a broadcast by starting IMXmppService, but only when saved login credentials exist.
 */
package com.lornedor.aibaby.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import fwork.Prefer;

public class BootCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both the stored username and password must be non-empty; a missing key reads as the
		// empty default and skips the start.
		if (!TextUtils.isEmpty(Prefer
				.getInstense(context).getString(XmppIMManager.USERNAME, ""))
				&& !TextUtils.isEmpty(Prefer
				.getInstense(context).getString(XmppIMManager.PASSWORD, ""))) {
			Intent xmppIntent = new Intent(context, IMXmppService.class);
			context.startService(xmppIntent);
		}
	}
}
