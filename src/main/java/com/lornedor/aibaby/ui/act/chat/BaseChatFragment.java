/*
 * Base for chat screens that sends HTTP POST requests through HtReqUtils, shows a shared progress
 * dialog while they run, and turns each response into a callback on an OnReqBackListener. Every
 * request overload narrows down to the HtReq version, filling in defaults: reqId 0, dismiss true,
 * and show true unless given. show() builds mDlog once and reuses it, and each callback path
 * closes it only when dismiss is set. Subclasses supply sendFaiedMessage and hold the friend and
 * connection of the current chat.
 */
package com.lornedor.aibaby.ui.act.chat;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.model.net.HtReqUtils;

import fwork.base.BaseFragment;
import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.PromptUtils;
import fwork.utils.StrUtils;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

public abstract class BaseChatFragment extends BaseFragment {

	// 当前聊天的对象
    public Friend friend;

    // 当前聊天关联的Xmpp连接
    public XMPPConnection xmppConnection;

    // 加载对话框
    public Dialog mDlog;

    /**
     * 消息发送失败时
     */
    public abstract void sendFaiedMessage(Message message, int status);

	/**
	 * Created lazily by showPrompt and reused, with only its view replaced on each call.
	 */
	Toast mToast;

	public Friend getFriend() {
		return friend;
	}

	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	/**
	 * Returns false by default, so callers treat the touch as not handled unless a subclass
	 * overrides this.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Empty hook that ChatActivity.onRestart calls before its own restart logic.
	 */
	public void onRestart() {

	}

	/**
	 * Callbacks for request(): onReqSuccess(int, ResultBean) fires only for a bean with code
	 * "100", and onReqFail fires otherwise, with the response for another code and null for a
	 * transport failure.
	 */
	public abstract class OnReqBackListener {
		public abstract void onReqSuccess(int reqId, ResultBean bean);

		public void onReqSuccess(int reqId, String response) {

		}

		public void onReqFail(int reqId, HtResp res) {

		}
	}

	/**
	 * Shows the loading dialog, closes it on completion, and uses reqId 0.
	 */
	public HtReqPostThread request(Map<String, Object> params,
                                      Class<? extends ResultBean> clazz, OnReqBackListener liser) {
		return request(true, params, clazz, liser);
	}

	public HtReqPostThread request(boolean show, Map<String, Object> params,
                                   Class<? extends ResultBean> clazz, OnReqBackListener liser) {
		return request(0, show, true, params, clazz, liser);
	}

	public HtReqPostThread request(int reqId, boolean show,
                                      Map<String, Object> params, Class<? extends ResultBean> clazz,
                                      OnReqBackListener liser) {
		return request(reqId, show, true, params, clazz, liser);
	}

	/**
	 * Wraps reqId and params in a new HtReq and passes it to the HtReq overload.
	 */
	public HtReqPostThread request(int reqId, boolean show, boolean dismiss,
                                    Map<String, Object> params, Class<? extends ResultBean> clazz,
                                    OnReqBackListener liser) {
		HtReq mHtReq = new HtReq();
		mHtReq.reqId = reqId;
		mHtReq.params = params;
		return request(mHtReq, show, dismiss, clazz, liser);
	}

	/**
	 * Opens the dialog first if asked, then hands the request to HtReqUtils.req and returns its
	 * thread so the caller keeps a handle to it. With liser null, a response only closes the
	 * dialog, plus a prompt on transport failure.
	 */
	public HtReqPostThread request(HtReq mHtReq, boolean show, final boolean dismiss,
                                   final Class<? extends ResultBean> clazz, final OnReqBackListener liser) {
		if (show) {
			show();
		}
		HtReqPostThread postThread = HtReqUtils.req(mAct, mHtReq, clazz,
				new HtCallBack() {
					@Override
					public void onSuccess(HtResp resp, int reqId) {
						// The dialog closes before listener code runs, so a listener that starts
						// another request with show true reopens the same dialog.
						if (dismiss) {
							BaseChatFragment.this.dismiss();
						}
                        ResultBean bean = (ResultBean) resp.bean;
						if (liser != null) {
							// Success needs a non-null bean whose code is exactly "100". Any other
							// code goes to the failure branch.
							if (bean != null && "100".equals(bean.code)) {
								liser.onReqSuccess(reqId, bean);

								// 接口返回的数据为空时提示
								try {
                                    // After success, the raw response is parsed again as
                                    // StringBean. A "no data" toast appears when its data or bean
                                    // field is an empty JSON array, for example "[]". A null or
                                    // empty field skips the check, and parse errors are swallowed,
                                    // so the success already delivered stands.
                                    StringBean stringBean = JSON.parseObject(resp.httpResponse, StringBean.class);
                                    String data = stringBean.getData();
									if (!StrUtils.isNull(data)) {
										List<String> ds = JSON.parseObject(
												data,
												new TypeReference<List<String>>() {
												});
										if (ds != null && ds.size() == 0) {
											toast("没有数据");
										}
									}

                                    String beanData = stringBean.getBean();
									if (!StrUtils.isNull(beanData)) {
										List<String> ds = JSON.parseObject(
												beanData,
												new TypeReference<List<String>>() {
												});
										if (ds != null && ds.size() == 0) {
											toast("没有数据");
										}
									}
								} catch (Exception e1) {
								}
							} else {
								// Failure by code: the prompt reads the response as a plain
								// ResultBean, and the listener gets the full response.
								PromptUtils.onHtReqFail(mAct,
										ResultBean.class, resp);
								liser.onReqFail(reqId, resp);
							}
						}
					}

					@Override
					public void onFail(HtResp resp, int reqId) {
						if (dismiss) {
							BaseChatFragment.this.dismiss();
						}
						// Transport failure: the prompt uses the caller's class, and the listener
						// gets null instead of the response.
						PromptUtils.onHtReqFail(mAct, clazz, resp);
						if (liser != null) {
							liser.onReqFail(reqId, null);
						}
					}
				});
		return postThread;
	}

	public void toast(int msgId) {
		Toast.makeText(mAct, msgId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void toast(String msg) {
		// Built on the application context, where toast(int) uses mAct directly.
		Toast.makeText(mAct.getApplicationContext(), msg, Toast.LENGTH_SHORT)
				.show();
	}

	public void show() {
		show("正在努力加载…");
	}

	/**
	 * Builds the dialog once, holding only a ProgressBar in R.style.MyDialog, and shows the same
	 * instance again on later calls.
	 */
	public void show(String msg) {
		if (mDlog == null) {
			ProgressBar bar = new ProgressBar(mAct);
			mDlog = new Dialog(mAct, R.style.MyDialog);
			mDlog.setContentView(bar);
		}
		mDlog.show();
	}

	/**
	 * 结束loading框
	 */
	public void dismiss() {
		// Does nothing when show() has never built the dialog.
		if (mDlog != null)
			mDlog.dismiss();
	}

	/**
	 * Shows an arbitrary view as a short toast, reusing one Toast instance.
	 */
	public void showPrompt(View view) {
		if (mToast == null) {
			mToast = Toast.makeText(mAct, "", Toast.LENGTH_SHORT);
		}
		mToast.setView(view);
		mToast.show();

	}
}
