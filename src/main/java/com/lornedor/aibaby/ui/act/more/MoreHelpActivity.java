/*
 * Activity whose initView is empty, so it sets no layout or views.
 */
package com.lornedor.aibaby.ui.act.more;

import android.os.Bundle;

import com.lornedor.aibaby.ui.MyBaseActivity;

public class MoreHelpActivity extends MyBaseActivity {

	@Override
	public void initView(Bundle savedInstanceState) {
	}

}
