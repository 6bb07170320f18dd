/*
 * Shows the app's label and the versionName the package manager reports for this package.
 */
package com.lornedor.aibaby.ui.act.more;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.ui.MyBaseActivity;

/**
 * 关于：应用名称和版本号
 */
public class MoreAboutActivity extends MyBaseActivity {

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_more_about);
		topManager.init("关于");
		TextView tvName = getViewById(R.id.tvName);
		TextView tvVersion = getViewById(R.id.tvVersion);
		tvName.setText(getApplicationInfo().loadLabel(getPackageManager()));
		try {
			// getPackageInfo declares a checked exception. If it is thrown, tvVersion keeps
			// whatever text the layout gave it.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVersion.setText("版本 " + info.versionName);
		} catch (Exception e) {
		}
	}
}
