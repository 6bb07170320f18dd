/*
 * Shows one web page in an in-app WebView with JavaScript enabled. The caller supplies the address
 * in the urlTag extra and may pass the sharing record in DATA; that record's shareFromType picks
 * the title.
 */
package com.lornedor.aibaby.ui.act.counselingclass;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.ui.MyBaseActivity;

/**
 * 查看分享的网页（资讯、空中课堂）。
 * urlTag 为网页地址，DATA 为分享它的记录。
 */
public class CounselingClassAct extends MyBaseActivity {

	public static final String actionTypeTag = "actionTypeTag";
	public static final String urlTag = "urlTag";
	/** 查看网页 */
	public static final int actionLook = 1;

	private WebView webView;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_counseling_class);
		BabyRecordsBean.BabyRecord value = (BabyRecordsBean.BabyRecord) getIntent().getSerializableExtra(DATA);
		// shareFromType 31 gives the first title. Any other value, or no record at all, gives the
		// second.
		topManager.init(value != null && value.shareFromType == 31 ? "资讯" : "空中课堂");
		webView = getViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(urlTag));
	}
}
