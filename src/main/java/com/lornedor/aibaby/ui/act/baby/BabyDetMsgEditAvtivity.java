/*
 * Edits one child's nickname (t = 1) or full name (t = 2), sends the child record to the update
 * action, then refreshes the cached user info and returns the new value to the caller. initData
 * reads a Bundle under BASE_INTENT_DATA holding "t" and the UserChild, and it sets mKey to the
 * field being edited. On success, the edited child replaces its matching entries in
 * Config.userInfo and babyInfo when the ids match, the user info is saved as JSON, and the screen
 * finishes with result code 200.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.utils.EtLength;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.net008.bean.ResultBean;
import fwork.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class BabyDetMsgEditAvtivity extends MyBaseActivity {

	private EditText et;

	/**
	 * 1 edits the nickname and 2 the full name; any other value keeps the nickname key and title
	 * but leaves the field empty.
	 */
	private int whichFrom;

	/**
	 * Child being edited; its name field is updated in place after a successful save.
	 */
	private UserChild mModChild;

	/**
	 * Request parameter that receives the edited text.
	 */
	private String mKey;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_more_msg_edit);
		topManager.init("");

		topManager.btnRight.setEnabled(true);
		et = (EditText) getViewById(R.id.et);
		et.requestFocus();

		initData();
	}

	@Override
	public void setListener() {
		super.setListener();
		switch (whichFrom) {
		case 1:
			// Both modes cap input at 10 characters; other values of whichFrom get no limit.
			EtLength.LimitLength(mAct, 10, et, "最多不能超过10个");
			break;
		case 2:
			EtLength.LimitLength(mAct, 10, et, "最多不能超过10个");
			break;

		default:
			break;
		}
	}

	private void initData() {
		Bundle extras = (Bundle) getIntent().getParcelableExtra(
				"BASE_INTENT_DATA");
		whichFrom = extras.getInt("t", 1);

		mModChild = (UserChild) extras.getSerializable("BASE_INTENT_DATA");

		mKey = "petName1";
		String title = "修改小名";
		switch (whichFrom) {
		case 1:
			ViewUtils.setText(et, mModChild.getPetName1(), this);
			break;

		case 2:
			title = "修改大名";
			ViewUtils.setText(et, mModChild.getChildrenName(), this);
			mKey = "childrenName";
			break;

		default:
			break;
		}

		// Places the cursor after the prefilled text.
		et.setSelection(et.getText().toString().length());

		topManager.init(title, "保存");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.btnRight:
			saveModify();
			break;

		default:
			break;
		}
	}

	private void saveModify() {
		final String value = et.getText().toString().trim();

		// Only the full name is required; an empty nickname is sent as is.
		if (whichFrom == 2 && isNull(value)) {
			toast("请输入内容");
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/children/children!update.action");

		params.put("sex", mModChild.getSex());
		params.put("birthday", mModChild.getBirthday());
		params.put("petName1", mModChild.getPetName1());
		params.put("childrenName", mModChild.getChildrenName());

		params.remove(mKey);
		params.put(mKey, value);
		params.put("childId", mModChild.getId());

		request(params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				if (whichFrom == 1) {
					mModChild.setPetName1(value);
				} else {
					mModChild.setChildrenName(value);
				}

				// Each matching child is removed and the edited object is appended to the end of
				// the list.
				for (int i = 0; Config.userInfo.getChildren() != null
						&& i < Config.userInfo.getChildren().size(); i++) {
					if (((UserChild) Config.userInfo.getChildren().get(i)).getId()
							.equals(mModChild.getId())) {
						Config.userInfo.getChildren().remove(i);
						Config.userInfo.getChildren().add(mModChild);
					}
				}

				if (Config.userInfo.babyInfo.getId().equals(mModChild.getId())) {
					Config.userInfo.babyInfo = mModChild;
				}
				// Persists the whole user info as JSON through UserInfoUtils.
				UserInfoUtils.saveLoginfo(mAct, JSON.toJSONString(Config.userInfo));
				toast("保存成功");
				Intent data = new Intent();
				data.putExtra("v", value);
				data.putExtra("t", whichFrom);
				// The caller receives the new text as "v" and the mode as "t" under result code
				// 200.
				setResult(200, data);

				finish();
			}
		});
	}
}
