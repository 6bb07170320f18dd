/*
 * Screen that shares outside content to the class space. The title, description, image URL, web
 * URL and source type arrive as intent extras under the tag constants. It shows a title and image
 * preview, takes the user's own text, and posts everything to /space/space!share.action. Both the
 * left title button and the hardware back key go through a confirmation dialog before finishing.
 */
package com.lornedor.aibaby.ui.act.counselingclass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.view.EmojiEditText;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.net008.bean.ResultBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享到班级空间界面
 *
 */
public class SystemSelfShareAct extends MyBaseActivity {
	
	/**
	 * Keys that callers use when putting the share data into the starting Intent.
	 */
	public static final String srcTypeTag="srcTypeTag";
	public static final String imageUrlTag="imageUrlTag";
	public static final String weburlTag="weburlTag";
	public static final String descTag="descTag";
	public static final String titleTag="titleTag";
	private EmojiEditText eet_des;
	private ImageView iv_icon;
	private TextView tv_title;
	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.systemselfshareact);
		topManager.init("分享到班级空间");
		eet_des=(EmojiEditText) getViewById(R.id.eet_des);
		iv_icon=(ImageView) getViewById(R.id.iv_icon);
		tv_title=(TextView) getViewById(R.id.tv_title);
		
		// getSerializableExtra returns null for a missing key, so callers must supply the
		// titleTag, descTag and imageUrlTag extras. The title shown is the title, else the
		// description, else a fixed app slogan.
		if(!TextUtils.isEmpty(getIntent().getSerializableExtra(titleTag).toString())){
			tv_title.setText(getIntent().getSerializableExtra(titleTag).toString());
		}else{
			if(!TextUtils.isEmpty(getIntent().getSerializableExtra(descTag).toString())){
				tv_title.setText(getIntent().getSerializableExtra(descTag).toString());
			}else{
				tv_title.setText("爱上幼儿园");
			}
		}
		if (!TextUtils.isEmpty(getIntent().getSerializableExtra(imageUrlTag).toString())){
			System.out.println("分享图片地址==="+getIntent().getSerializableExtra(imageUrlTag).toString());
			ImageLoader.getInstance().displayImage(getIntent().getSerializableExtra(imageUrlTag).toString(), iv_icon);
		}
	}
	
	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnLeft,R.id.bt_share);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnLeft:
			promptTheUser();
			break;
		case R.id.bt_share:
			
			String des = getIntent().getSerializableExtra(descTag).toString();
			String title = getIntent().getSerializableExtra(titleTag).toString();
			//拼装接口参数
			Map<String, Object> params=new HashMap<String, Object>();
			params.put("url_action","/space/space!share.action");
			// srcType, url and imageUrl are passed as the raw extra objects, not converted to
			// strings.
			params.put("srcType", getIntent().getSerializableExtra(srcTypeTag));
			//分享的内容地址
			params.put("url", getIntent().getSerializableExtra(weburlTag));
			//分享的图标地址
			params.put("imageUrl", getIntent().getSerializableExtra(imageUrlTag));
			
			// Uses the same title, then description, then slogan order as the preview, so the
			// server's label matches what the user saw.
			if(!TextUtils.isEmpty(title)){
				params.put("desc",title);
			}else{
				if(!TextUtils.isEmpty(des)){
					params.put("desc",des);
				}else{
					params.put("desc","爱上幼儿园");
				}
			}
			// Converts emoji in the typed text into the form the server expects before sending.
			String content = EmojiParseUtils.sendToServer(eet_des.getText().toString(), this);
			params.put("text", content);
			// Requires a logged-in user in Config.userInfo. childId is sent empty because this
			// share belongs to the class, not a child.
			params.put("classId", Config.userInfo.getClassId());
			params.put("childId", "");
			request(true, params, ResultBean.class, new OnReqBackListener() {
				@Override
				public void onReqSuccess(int reqId, ResultBean res) {
					// Only code "100" counts as success. Any other code leaves the screen open
					// with no message.
					if(res.code.equals("100")){
						toast("分享成功");
						finish();
					} 
				}
			});
					
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * "Cancel" has a null listener, so it only dismisses the dialog. "OK" closes the screen.
	 */
	private void promptTheUser(){
		new AlertDialog.Builder(mAct)
		.setTitle("提示").setMessage("确定退出编辑吗？")
		.setNegativeButton("取消",null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// Returning true consumes the back key so the default finish does not run. The screen
		// closes only through the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			promptTheUser();
			ret=true;
		} else {
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	
}
