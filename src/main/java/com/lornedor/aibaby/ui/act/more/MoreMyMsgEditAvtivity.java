/*
 * Edits one profile field picked by an integer code "t" passed in the launching Intent, then saves
 * it to the server. initData reads that code and the current value, fills the single EditText, and
 * picks a title and the request key mKey; setListener then adds length or digit limits for the
 * same code. On save, codes 1–7 go to savePerModify and 2001–2003 go to saveAccountInfo. Both
 * rebuild the full field set from Config.userInfo, replace the mKey entry with the edited text,
 * and on success return that text and the code to the caller.
 */
package com.lornedor.aibaby.ui.act.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.utils.EtLength;

import fwork.net008.bean.ResultBean;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class MoreMyMsgEditAvtivity extends MyBaseActivity{

	private EditText et;// 要编辑的输入框

	private int whichFrom;// 来自哪个布局


	/**
	 * Name of the request parameter that receives the edited value. It falls back to "head" when
	 * the code matches no case, and saveAccountInfo uses it to pick which Config.userInfo setter
	 * runs.
	 */
	private String mKey;
	/**
	 * Value passed in for codes 2001–2003; saveAccountInfo compares it with the trimmed input to
	 * skip an unchanged save.
	 */
	private String mLstContent;// 原始内容
	/**
	 * When present, its userId is added in savePerModify so that request carries a userId.
	 */
	Friend friend;

	@Override
	public void initView(Bundle savedInstanceState) {
		setContentView(R.layout.act_more_msg_edit);
		topManager.init("");

		et = (EditText) getViewById(R.id.et);
		et.requestFocus();
		initData();
	}

	@Override
	public void setListener() {
		super.setListener();
		try {
			// A failed cast is swallowed, so friend stays null and no userId is sent.
			friend = (Friend) getIntent().getSerializableExtra("friend");
		} catch (Exception e) {
		}
		// Reads whichFrom, so it must run after initData has set it. Code 3 gets no limit because
		// its field is filled only from the picker dialog.
		switch (whichFrom) {
		case 1:// 昵称
			EtLength.LimitLength(mAct, 10, et, "昵称最多不能超过十个");
			break;
		case 2:// 姓名
			EtLength.LimitLength(mAct, 10, et, "姓名最多不能超过10个");
			break;
		case 5:// 爱好
			EtLength.LimitLength(mAct, 100, et, "爱好最多不能超过100个");
			break;
		case 6:// 签名
			EtLength.LimitLength(mAct, 200, et, "个性签名最多不能超过200个");
			break;
		case 7:// 备注 宝贝备注
			EtLength.LimitLength(mAct, 10, et, "备注最多不能超过10个");
			break;
		case 2001:// QQ号
			// Accepts digits and a decimal point but no sign.
			et.setKeyListener(new DigitsKeyListener(false, true));
			EtLength.LimitLength(mAct, 13, et, "QQ号最多不能超过13个");
			break;

		default:
			break;
		}
	}

	private void initData() {
		// The extra Bundle carries "t" (default 1) and, under the same key "BASE_INTENT_DATA",
		// either a UserInfo or a plain String. Each read sits in its own try, so whichever type is
		// not stored leaves its variable null.
		Bundle b = (Bundle) getIntent().getParcelableExtra("BASE_INTENT_DATA");
		whichFrom = b.getInt("t", 1);
		UserInfo info = null;

		try {
			info = (UserInfo) b.getSerializable("BASE_INTENT_DATA");
		} catch (Exception e) {
		}
		try {
			mLstContent = b.getString("BASE_INTENT_DATA");
		} catch (Exception e) {
		}
		String title = "修改昵称";
		mKey = "head";
		switch (whichFrom) {
		case 1:// 修改昵称

			ViewUtils.setText(et, info.getNicky(), this);
			mKey = "nickName";
			break;
		case 2:// 修改姓名
			title = "修改姓名";
			ViewUtils.setText(et, info.getName(), this);
			mKey = "realName";
			break;
		case 3:// 修改身份
			title = "修改身份";
			// Blocks typing so that only the picker can supply values that the identity mapping in
			// savePerModify recognises.
			et.setFocusable(false);
			et.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					choiceShenfen();
				}


			});
			ViewUtils.setText(et, info.getBbNamed(), this);
			mKey = "identity";
			break;
		case 4:// 修改年龄
			title = "修改年龄";
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			ViewUtils.setText(et, info.getAge(), this);
			mKey = "age";
			break;
		case 5:// 修改爱好
			title = "修改爱好";
			ViewUtils.setText(et, info.getFaviorites(), this);
			mKey = "faviorites";
			break;

		case 6:// 修改签名
			title = "修改签名";
			ViewUtils.setText(et, info.getSignature(), this);
			mKey = "signature";
			break;
		case 7:// 修改宝贝备注
			title = "修改备注";
			if (info != null)
				ViewUtils.setText(et, info.remark, this);
			mKey = "remark";
			break;

		case 2001:// qq
			title = "修改qq";
			mKey = "model.qq";
			ViewUtils.setText(et, mLstContent, this);
			break;
		case 2002:// 微信
			title = "修改微信";
			mKey = "model.weixin";
			ViewUtils.setText(et, mLstContent, this);
			break;
		case 2003:// 邮箱
			title = "修改邮箱";
			mKey = "model.email";
			ViewUtils.setText(et, mLstContent, this);
			break;

		default:
			break;
		}
		// Puts the cursor after the prefilled text.
		et.setSelection(et.getText().toString().length());
		topManager.init(title, "保存");
	}

	protected void choiceShenfen() {
		// The labels here must match the strings savePerModify maps to identity codes; a label
		// added here without a matching branch there is rejected with a toast.
		final String[] arrayFruit = new String[] { "爸爸", "妈妈", "爷爷", "奶奶",
				"姥姥", "姥爷", "哥哥", "姐姐","叔叔",
				"婶婶","姑姑","姑父","舅舅","舅妈","姨妈","姨夫","保姆","其他" };

		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("请选择身份")
				.setItems(arrayFruit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								et.setText(arrayFruit[which]);

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		// Window attributes are changed after create() but before show(): top-left gravity, offset
		// 100,100, size 300×300 px.
		Window dialogWindow = alertDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
		lp.x = 100;
		lp.y = 100;
		lp.width = 300;
		lp.height = 300;
		dialogWindow.setAttributes(lp);
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRight:// 保存
			clickRightBtn();
			break;

		default:
			break;
		}
	}

	/**
	 * Any code outside 1–7 and 2001–2003 makes the save button do nothing.
	 */
	private void clickRightBtn() {
		switch (whichFrom) {
		case 1:// 昵称
		case 2:// 姓名
		case 3:// 身份
		case 4:// 年龄
		case 5:// 爱好
		case 6:// 签名
		case 7:// 备注
			savePerModify();
			break;

		case 2001:// qq号
		case 2002:// 微信
		case 2003:// 邮箱
			saveAccountInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * When the trimmed text equals mLstContent, the activity closes without a request. Otherwise
	 * every account and profile field is sent, so the server receives a complete record with one
	 * value replaced. For example, with code 2002 the "model.weixin" entry becomes the new text.
	 */
	private void saveAccountInfo() {
		final String value = et.getText().toString().trim();
		if (value.equals(mLstContent)) {
			finish();
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action", "/space/space!editAccountInfo.action");
			params.put("nickName", Config.userInfo.getNicky());
			params.put("realName", Config.userInfo.getRealName());
			params.put("identity", Config.userInfo.getIdentity());
			params.put("age", Config.userInfo.getAge());
			params.put("faviorites", Config.userInfo.getFaviorites());
			params.put("signature", Config.userInfo.getSignature());
			params.put("remark", Config.userInfo.getRemark());
			params.put("model.qq", Config.userInfo.getQq());
			params.put("model.weixin", Config.userInfo.getWeixin());
			params.put("model.email", Config.userInfo.getEmail());

			params.remove(mKey);
			params.put(mKey, value);
			request(params, ResultBean.class, new OnReqBackListener() {
				@Override
				public void onReqSuccess(int reqId, ResultBean res) {
					toast("保存成功");
					// Only the three account keys are written back locally; the other fields keep
					// their Config.userInfo values.
					if (mKey.equals("model.qq")) {
						Config.userInfo.setQq(value);
					} else if (mKey.equals("model.weixin")) {
						Config.userInfo.setWeixin(value);
					} else if (mKey.equals("model.email")) {
						Config.userInfo.setEmail(value);
					}
					Intent data = new Intent();
					data.putExtra("v", value);
					data.putExtra("t", whichFrom);
					setResult(200, data);
					finish();
				}
			});

		}

	}

	/**
	 * Only code 2 rejects empty input. Null fields are sent as "", the mKey entry is removed, and
	 * then it is put back either as the edited text or, for code 3, as a mapped code string.
	 */
	private void savePerModify() {
		final String value = et.getText().toString().trim();
		if (whichFrom == 2 && isNull(value)) {
			toast("请输入内容");
			return;
		}else{
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("nickName", StrUtils.isNull(Config.userInfo.getNicky()) ? ""
					: Config.userInfo.getNicky());
			params.put("realName",
					StrUtils.isNull(Config.userInfo.getRealName()) ? "" : Config.userInfo
							.getRealName());
			params.put("identity",
					StrUtils.isNull(Config.userInfo.getIdentity()) ? "" : Config.userInfo
							.getIdentity());
			params.put("age", StrUtils.isNull(Config.userInfo.getAge()) ? "" : Config.userInfo
					.getAge());
			params.put("faviorites",
					StrUtils.isNull(Config.userInfo.getFaviorites()) ? ""
							: Config.userInfo.getFaviorites());
			params.put("signature",
					StrUtils.isNull(Config.userInfo.getSignature()) ? ""
							: Config.userInfo.getSignature());
			params.put("remark", StrUtils.isNull(Config.userInfo.getRemark()) ? ""
					: Config.userInfo.getRemark());
			params.put("model.qq", StrUtils.isNull(Config.userInfo.getQq()) ? ""
					: Config.userInfo.getQq());
			params.put("model.weixin",
					StrUtils.isNull(Config.userInfo.getWeixin()) ? ""
							: Config.userInfo.getWeixin());
			params.put("model.email", StrUtils.isNull(Config.userInfo.getEmail()) ? ""
					: Config.userInfo.getEmail());

			params.remove(mKey);

			params.put("url_action", "/space/space!editParentInfo.action");
			if (friend != null) {
				params.put("userId", friend.getUserId());
			}
			// Each identity label is converted to a numeric code string plus a "sex" value of "1"
			// or "2". For example, "姥姥" sends identity "5" and sex "2". Text matching no label
			// shows a toast and returns without a request.
			if (whichFrom == 3) {
				if (value.equals("妈妈")) {
					params.put(mKey, "1");
					params.put("sex", "2");
				} else if (value.equals("爸爸")) {
					params.put(mKey, "2");
					params.put("sex", "1");
				} else if (value.equals("奶奶")) {
					params.put(mKey, "4");
					params.put("sex", "2");
				} else if (value.equals("爷爷")) {
					params.put(mKey, "3");
					params.put("sex", "1");
				} else if (value.equals("姥姥")) {
					params.put(mKey, "5");
					params.put("sex", "2");
				} else if (value.equals("姥爷")) {
					params.put(mKey, "6");
					params.put("sex", "1");
				} else if (value.equals("姐姐")) {
					params.put(mKey, "8");
					params.put("sex", "2");
				} else if (value.equals("哥哥")) {
					params.put(mKey, "7");
					params.put("sex", "1");
				} else if (value.equals("婶婶")) {
					params.put(mKey, "10");
					params.put("sex", "2");
				} else if (value.equals("叔叔")) {
					params.put(mKey, "9");
					params.put("sex", "1");
				} else if (value.equals("姑姑")) {
					params.put(mKey, "11");
					params.put("sex", "2");
				} else if (value.equals("姑父")) {
					params.put(mKey, "12");
					params.put("sex", "1");
				} else if (value.equals("舅妈")) {
					params.put(mKey, "14");
					params.put("sex", "2");
				} else if (value.equals("舅舅")) {
					params.put(mKey, "13");
					params.put("sex", "1");
				} else if (value.equals("姨妈")) {
					params.put(mKey, "15");
					params.put("sex", "2");
				} else if (value.equals("姨夫")) {
					params.put(mKey, "16");
					params.put("sex", "1");
				} else if (value.equals("保姆")) {
					params.put(mKey, "18");
					params.put("sex", "2");
				} else if (value.equals("其他")) {
					params.put(mKey, "17");
					params.put("sex", "1");
				}else{
					toast("填写身份无效");
					return;
				}
			}
			else
			params.put(mKey, value);
			request(params, ResultBean.class, new OnReqBackListener() {
				@Override
				public void onReqSuccess(int reqId, ResultBean res) {
					toast("保存成功");
					Intent data = new Intent();
					data.putExtra("v", value);
					data.putExtra("t", whichFrom);
					setResult(200, data);
					// 来自身份
					if (whichFrom == 3) {
						// For code 3 the "sex" entry is always set before the request, so parseInt
						// reads "1" or "2" and stores it in Config.userInfo.
						Config.userInfo.setSex(Integer.parseInt((String) params
								.get("sex")));
					}
					finish();
				}
			});
		}
	}
}
