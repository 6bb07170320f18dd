/*
 * Sets the content to the choosefenyuanact layout and initialises the top bar with an empty title.
 */
package com.lornedor.aibaby.ui.act;

import android.os.Bundle;
import android.widget.ListView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;

public class ChooseFenyuanAct extends MyBaseActivity {

	public ListView lv_fenyuan;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.choosefenyuanact);
		topManager.init("");
	}
}
