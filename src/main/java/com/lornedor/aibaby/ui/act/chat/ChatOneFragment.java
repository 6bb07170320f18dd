/*
 * Runs a one-to-one chat screen: it loads stored history from ChatOneTable into the shared
 * messages list that ChatMsgAdapter shows in a pull-to-refresh list, and sends text or uploaded
 * images through a Smack Chat that asks for delivery receipts. Each outgoing message is kept in
 * allUnsendMessage under its packet id. A receipt listener marks it sent or failed, and a
 * one-second timer marks it failed once it is too old. Incoming messages arrive through an ordered
 * broadcast receiver. initFrag must run after setFriend, and mChat only exists after onResume or a
 * status broadcast reports a connection. Background callbacks refresh the list through
 * notifyDataAsync so the adapter is touched on the handler's thread.
 */
package com.lornedor.aibaby.ui.act.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.ConstantsValue;
import com.lornedor.aibaby.model.bean.FileUploadResultBean;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.model.chat.table.ChatOneTable;
import com.lornedor.aibaby.ui.adapter.EmojiAdapter;
import com.lornedor.aibaby.view.EmojiParseUtils;
import com.lornedor.aibaby.view.EmojiTextView;
import com.lornedor.aibaby.view.emojiParser;

import fwork.net008.bean.ResultBean;
import fwork.utils.FileUtils;
import fwork.utils.PhotoUtilsFinal;
import fwork.utils.ViewUtils;
import fwork.view.PageControl;
import fwork.view.listview.LVUDRefresh;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * 说明：单聊界面<br>
 */
public class ChatOneFragment extends BaseChatFragment implements
		LVUDRefresh.IXListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Type codes passed to sendMessage and sendMsg2Server; MSG_TYPE_TEXT is also matched against
	 * stored getMsgtype() values when pending messages are rebuilt.
	 */
	private static final int MSG_TYPE_TEXT = 1;
	private static final int MSG_TYPE_IMAGE = 2;
	private static final int MSG_TYPE_VOICE = 3;
	private LVUDRefresh list;
	/**
	 * History page counter. It starts at 1, onRefresh increments it, and onPostExecute decrements
	 * it again when a page comes back empty, so the next pull retries the same page.
	 */
	private int page = 1;
	private PhotoUtilsFinal photoGetter;
	private MyXmppStatusReceiver xmppStatusReceiver;
	private ChatOneReceiver chatOneReceiver;
	private Handler mHandler;

	private EditText etContent;
	private View btnSend;
	private View llPrompt;
	private CheckBox rbtnInType;
	private CheckBox btnImage; // 图片

	/**
	 * Shared with ChatMsgAdapter: older pages are prepended at index 0, while sent and received
	 * messages are appended at the end.
	 */
	private LinkedList<Message> messages = new LinkedList<Message>();
	private ChatMsgAdapter msgAdapter;

	/**
	 * Path of the image or voice file being sent; set by the picker clicks and startRecord, read
	 * by onActivityResult and sendMessage, and cleared after a successful upload.
	 */
	private String mTmpSendFile;
	private MediaRecorder mRecorder;
	/**
	 * startRecord holds milliseconds; voiceLength holds whole seconds derived from it in
	 * stopRecord.
	 */
	private long startRecord;
	private int voiceLength;
	/**
	 * True while a pull-to-refresh loads older history, so that notifyData keeps the list position
	 * instead of jumping to the newest row.
	 */
	private boolean mIsLoad;
	/**
	 * Created by initChatManagerChat once connected; both send paths call it directly, and a
	 * failed send is caught there.
	 */
	private Chat mChat;
	private ChatOneTable chatTable;

	@Override
	public View getContentView() {
		return inflate(R.layout.frag_chat_one);
	}

	@Override
	public void initFrag(View root) {

		// The service name of this connection is what getJidWithoutSn strips and
		// initChatManagerChat appends.
		xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
		mHandler = new Handler();
		ll_paizhao = (LinearLayout) getViewById(R.id.ll_paizhao);
		ll_selectedimage = (LinearLayout) getViewById(R.id.ll_selectedimage);
		ll_viewpageremoji = (LinearLayout) getViewById(R.id.ll_viewpageremoji);
		ll_imagevideo = (LinearLayout) getViewById(R.id.ll_imagevideo);
		tv_speak = (TextView) getViewById(R.id.tv_speak);
		pageControl = (PageControl) getViewById(R.id.pageControl);
		viewPager = (ViewPager) getViewById(R.id.viewPager);
		etContent = (EditText) getViewById(R.id.etContent);
		llPrompt = getViewById(R.id.llPrompt);
		rbtnInType = (CheckBox) getViewById(R.id.rbtnInType);
		btnSend = getViewById(R.id.btnSend);
		btnImage = (CheckBox) getViewById(R.id.btnImage);
		registConnStatusReceiver();
		initListView(root);
		// This asynchronous load can start before chatTable is assigned below, which is why
		// doInBackground creates its own table when the field is still null.
		getMessageData(page);
		chatTable = new ChatOneTable(mAct);
		// Opening the chat marks every stored message of this friend as read.
		chatTable.updateRead(friend.getJid());
		// Ceiling division into pages of 27 emoji: 60 entries give 60/27 = 2 with remainder 6, so
		// 3 pages; 54 entries give exactly 2. EmojiViewPagerAdapter.getCount uses the same
		// formula, so the dots and pages agree.
		int count = 0;
		if (emojiParser.EmojiMap_self.size() % 27 == 0) {
			count = emojiParser.EmojiMap_self.size() / 27;
		} else {
			count = emojiParser.EmojiMap_self.size() / 27 + 1;
		}
		// One inflated grid page per emoji page, cached in mImageViews and reused by
		// instantiateItem by position.
		for (int i = 0; i < count; i++) {
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.emojiviewpageradapter, null);
			mImageViews.add(i, view);
		}
		viewPager.setAdapter(new EmojiViewPagerAdapter());
		pageControl.setPageCount(count);
		pageControl.setCurrentPage(0);
		pageControl.setInactiveDrawable(getResources().getDrawable(
				R.drawable.mask_gray_dot));
		pageControl.setActiveDrawable(getResources().getDrawable(
				R.drawable.mask_orange_dot));
		// onItemClick reads pageControl's current page to turn a grid position into an emoji
		// index, so it must follow the pager.
		viewPager.setOnPageChangeListener(pageControl);

		// The timer is cancelled and nulled in onDestroy.
		if (timer == null) {
			timer = new Timer();
		}
		// 每秒检查发送中的消息，超时则标记为发送失败
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer thread every second. State 3 marks a message still awaiting
				// its receipt. If its timeStamp in seconds is at least maxMessageTimedOut behind
				// now, it becomes 2 and is persisted. Failed entries stay in the map. The lock is
				// held while iterating because a synchronized map's key set must be iterated under
				// the map's own lock.
				if (allUnsendMessage != null) {
					Set<String> keys = allUnsendMessage.keySet();
					boolean isNeedRefresh = false;
					synchronized (allUnsendMessage) {
					for (String key : keys) {
						Message message = allUnsendMessage.get(key);
						if (message.msg_state == 3
								&& (System.currentTimeMillis() / 1000)
										- message.getTimeStamp() >= ConstantsValue.maxMessageTimedOut) {
							message.msg_state = 2;
							isNeedRefresh = true;
							chatTable.updateMessageState(message);
						}
					}
					}
					// The refresh is posted through myHandler because this code runs on the timer
					// thread.
					if (isNeedRefresh) {
						notifyDataAsync();
					}
				}
			}
		}, 0, 1000);
	}

	@Override
	public void setListener() {
		super.setListener();
		// btnImage's listener set here is replaced by the one assigned later in this method; only
		// the last setOnClickListener call stays active.
		this.btnSend.setOnClickListener(this);
		this.btnImage.setOnClickListener(this);

		list.setPromptMsg("下拉加载");// 设置头部显示的描述文字
		list.setPullLoadEnable(false);// 不允许上拉加载更多
		list.setXListViewListener(this);// 设置监听者
		ll_selectedimage.setOnClickListener(this);
		ll_paizhao.setOnClickListener(this);

		pageControl = (PageControl) getViewById(R.id.pageControl);
		ll_viewpageremoji = (LinearLayout) getViewById(R.id.ll_viewpageremoji);
		viewPager = (ViewPager) getViewById(R.id.viewPager);

		// btnImage and rbtnInType behave as exclusive toggles. Checking one unchecks the other,
		// hides every bottom panel, shows its own panel and hides the keyboard. Unchecking it
		// hides its panel and returns focus to the editor.
		this.btnImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rbtnInType.setChecked(false);

				if (btnImage.isChecked()) {
					goneBottom();
					ll_imagevideo.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) mAct
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);

				} else {
					ll_imagevideo.setVisibility(View.GONE);
					etContent.requestFocus();
				}
			}
		});

		rbtnInType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				btnImage.setChecked(false);
				if (rbtnInType.isChecked()) {
					goneBottom();
					ll_viewpageremoji.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) mAct
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
				} else {
					ll_viewpageremoji.setVisibility(View.GONE);
					etContent.requestFocus();
				}
			}
		});

		// Touching or focusing the editor schedules a refresh, which scrolls to the newest row
		// unless a history load is in progress.
		etContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				notifyDataAsync();
				return false;
			}
		});

		etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				notifyDataAsync();
			}
		});

		// Clicking into the editor closes both panels so they do not stay open next to the
		// keyboard.
		etContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnImage.setChecked(false);
				rbtnInType.setChecked(false);
				goneBottom();
			}
		});

	}

	/**
	 * Hides the emoji pager, the image/camera panel and the speak hint; any exception is
	 * swallowed.
	 */
	private void goneBottom() {

		try {
			ll_viewpageremoji.setVisibility(View.GONE);
			ll_imagevideo.setVisibility(View.GONE);
			tv_speak.setVisibility(View.GONE);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		// Each resume retries the connection until mChat exists. If not yet connected,
		// initChatManagerChat asks the manager to connect, and the status broadcast later calls
		// onConnectSuccess again.
		if (mChat == null) {
			onConnectSuccess();
		}
		super.onResume();
	}

	/**
	 * Called on ACTION_DOWN by MyToucher. It reuses or creates the recorder and writes to a new
	 * timestamped .amr file in the temporary audio directory. A failed prepare is ignored, and
	 * then it shows the prompt and stamps the start time.
	 */
	private void startRecord() {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}
		mTmpSendFile = FileUtils.getTmpAmrPath(mAct) + "s_"
				+ System.currentTimeMillis() + ".amr";
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mRecorder.setOutputFile(mTmpSendFile);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

		try {
			mRecorder.prepare();
		} catch (IOException e) {

		}
		mRecorder.start();
		llPrompt.setVisibility(View.VISIBLE);
		startRecord = System.currentTimeMillis();
	}

	/**
	 * Called on ACTION_UP. The duration is truncated to whole seconds: 900 ms gives 0, so the file
	 * is deleted with a toast, while 2500 ms gives 2 and is passed to sendMessage with
	 * MSG_TYPE_VOICE.
	 */
	private void stopRecord() {
		llPrompt.setVisibility(View.GONE);
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		voiceLength = (int) ((System.currentTimeMillis() - startRecord) / 1000);
		if (voiceLength == 0) {
			toast("太短了。。");
			try {
				new File(mTmpSendFile).delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			sendMessage(MSG_TYPE_VOICE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnSend: {
			// Throttles sending to one per 1000 ms. lastSendTime 0 means nothing has been sent
			// yet; a click 600 ms after the last successful send only shows a toast.
			if (lastSendTime == 0
					|| (System.currentTimeMillis() - lastSendTime) >= 1000) {
				sendMessage(MSG_TYPE_TEXT);
			} else {
				toast("发送太频繁");
			}
		}
			break;
		// The gallery and camera write into a new timestamped .dat file. The picked image comes
		// back through onActivityResult, which sends it.
		case R.id.ll_selectedimage:
			mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "i_"
					+ System.currentTimeMillis() + ".dat";
			photoGetter = new PhotoUtilsFinal(mAct, new File(mTmpSendFile));
			photoGetter.getPhotoFromGallery();
			break;
		case R.id.ll_paizhao:
			mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "i_"
					+ System.currentTimeMillis() + ".dat";
			photoGetter = new PhotoUtilsFinal(mAct, new File(mTmpSendFile));
			photoGetter.getPhotoFromCamera();
			break;
		default:
			break;
		}
	}

	/**
	 * Same picker flow as the panel buttons but chosen from a dialog and written to a .jpg file;
	 * dialog item 0 is the gallery and item 1 the camera.
	 */
	private void selectImage() {

		mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "i_"
				+ System.currentTimeMillis() + ".jpg";
		photoGetter = new PhotoUtilsFinal(mAct, new File(mTmpSendFile));
		String[] items = new String[] { "相册选取", "相机拍摄" };
		new AlertDialog.Builder(mAct).setTitle("选择图片")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							photoGetter.getPhotoFromGallery();
						}
							break;
						case 1: {
							photoGetter.getPhotoFromCamera();
						}
							break;
						default:
							break;
						}
					}
				}).show();
	}

	/**
	 * Only text messages are rejected when the editor is empty, but the editor is cleared for
	 * every type. For text, emoji are converted by EmojiParseUtils and the result is wrapped with
	 * the sender's username for the wire, while the converted content alone goes into the local
	 * record.
	 */
	private void sendMessage(int msg_type) {
		String con = etContent.getText().toString();
		Log.e("con", con);
		if (msg_type == MSG_TYPE_TEXT && TextUtils.isEmpty(con)) {
			toast("内容不能空！");
		} else {
			etContent.setText("");

			if (msg_type == MSG_TYPE_TEXT) {
				String content = EmojiParseUtils.sendToServer(con,getActivity());
				String sendcontent = ChatMsgUtils.getMsg2Send(
						Config.userInfo.username, content);
				sendMsg2Server(sendcontent, msg_type, content);
			} else if (msg_type == MSG_TYPE_IMAGE) {
				voiceLength = 0;
				// A local copy is taken because the upload callback nulls the field.
				String mTmpSendFile = this.mTmpSendFile;
				sendFile(mTmpSendFile);
			}
		}
	}

	/**
	 * Builds the upload request from the non-empty file names and sends it through
	 * BaseChatFragment.request. On success only the first uploaded file is used. Its URL goes out
	 * as an image message, and a separate local image record with its size and URLs is added to
	 * the list. Any exception in the callback, such as empty data, is swallowed.
	 */
	private void sendFile(String... files) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<File> fs = new ArrayList<File>();
		for (String fileName : files) {
			if (!TextUtils.isEmpty(fileName)) {
				File f = new File(fileName);
				fs.add(f);
			}
		}
		params.put("url_action", "/base/base-file!upload.action");
		params.put("upload", fs);
		request(params, FileUploadResultBean.class, new BaseChatFragment.OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean ori) {
				try {
					mTmpSendFile = null;
					FileUploadResultBean res = (FileUploadResultBean) ori;
					String jid = getJidWithoutSn();
					String content = EmojiParseUtils.sendToServer(res.data
							.get(0).fileUrl, getActivity());
					String sendcontent = ChatMsgUtils.getImg2Send(content, res.data.get(0));
					sendMsg2Server(sendcontent,
							MSG_TYPE_IMAGE, content);
					Message msg = new Message(
							2, 1,
							jid, "", "headPic", "", res.data
									.get(0).fileType, 0, "图片",
							1, 1);
					msg.setContype(2); // 图片
					msg.fileUrl = res.data.get(0).fileUrl;
					msg.fileType = res.data.get(0).fileType;
					msg.smallFileUrl = res.data
							.get(0).smallFileUrl;
					msg.width = res.data.get(0).width;
					msg.height = res.data.get(0).height;
					addMsgAndNotify(msg);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Appends to the in-memory list, persists to the table and schedules a refresh, in that order.
	 */
	private void addMsgAndNotify(Message msg) {
		messages.add(msg);
		chatTable.addMsg(msg);
		notifyDataAsync();
	}

	private String getJidWithoutSn() {
		String jid = friend.jid;
		String sn = xmppConnection.getServiceName();
		if (jid.contains(sn)) {
			jid = jid.substring(0,
					jid.lastIndexOf(sn) - 1);
		}
		return jid;
	}

	/**
	 * The local record's msg_loc_id is the packet id of the outgoing stanza, so the receipt's id
	 * later finds it in allUnsendMessage. Only text records are added to the visible list here;
	 * sendFile adds its own image record. If sending throws, the record stays pending and the
	 * timer later marks it failed.
	 */
	private void sendMsg2Server(String msg, int msg_type, String content) {
		try {
			Log.e("教师端单聊发送内容", msg);
			org.jivesoftware.smack.packet.Message mm = new org.jivesoftware.smack.packet.Message();
			mm.setBody(msg);
			DeliveryReceiptManager.addDeliveryReceiptRequest(mm);
			
			String jid = getJidWithoutSn();
			
			Message msg2 = new Message(1, jid, "",
					"", "", content, 1,
					1);
			msg2.msg_loc_id = mm.getPacketID();
			msg2.msg_state = 3;
			msg2.setContype(1);
			allUnsendMessage.put(msg2.msg_loc_id, msg2);
			if (msg_type == MSG_TYPE_TEXT) {
				addMsgAndNotify(msg2);
			}
			// A new receipt listener is added on every send, so a receipt can reach several
			// listeners; after the first removes the entry, the others find nothing.
			mChat.addMessageListener(new MyMessageListener());
			mChat.sendMessage(mm);
			lastSendTime = System.currentTimeMillis();
		} catch (Exception e) {
			Log.e("教师端单聊发送失败", e.toString());
		}
	}

	private void initChatManagerChat() {
		if (null != xmppConnection && xmppConnection.isConnected()) {
			String jid = friend.getJid();
			String sn = xmppConnection.getServiceName();
			if (!jid.contains(sn)) {
				jid += "@" + sn;
			}
			mChat = ChatManager.getInstanceFor(xmppConnection).createChat(jid,
					null);
		} else {
			XmppIMManager.getInstance(mAct).connectionXmpp();
		}

	}

	@Override
	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	/**
	 * Loads page p from the table using the current list size as an offset. On the first page the
	 * pending map is cleared and rebuilt from stored text messages still in state 3, so the timer
	 * can time them out after a restart. A non-empty result is prepended, and mIsLoad stays set so
	 * that refresh keeps the position.
	 */
	private void getMessageData(final int p) {
		new AsyncTask<Void, Void, List<Message>>() {

			@Override
			protected List<Message> doInBackground(Void... params) {

				if (friend == null) {
					return null;
				}

				if (chatTable == null) {
					chatTable = new ChatOneTable(mAct);
				}
				String jid = getJidWithoutSn();

				List<Message> result = chatTable.findMsg(jid, p,
						messages.size());
				if (page < 2) {
					if (page == 1) {
						allUnsendMessage.clear();
					}

					for (Message msg : result) {
						if (msg.msg_state == 3
								&& msg.getMsgtype() == MSG_TYPE_TEXT) {
							allUnsendMessage.put(msg.msg_loc_id, msg);
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<Message> result) {
				list.stopRefresh();
				list.setSelection(result.size());
				if (result == null || result.size() == 0) {
					mIsLoad = false;
					page--;
				} else {
					messages.addAll(0, result);
					notifyDataAsync();
				}

			};

		}.execute();
	}

	/**
	 * The adapter shares the messages list and friend, so friend must be set through setFriend
	 * before initFrag runs.
	 */
	private void initListView(View root) {
		list = (LVUDRefresh) root.findViewById(R.id.list);

		msgAdapter = new ChatMsgAdapter(mAct, this, messages, friend,
				1);
		list.setAdapter(msgAdapter);
	}

	/**
	 * Releases a recorder left running when the screen pauses mid-recording.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that photoGetter handles itself (onAResult returns 1) stop here; for request
		// code 30005 the image is sent only if its file exists.
		if (photoGetter != null && photoGetter.onAResult(requestCode, data) == 1) {
			return;
		}
		switch (requestCode) {
		case 30005:
			if (new File(mTmpSendFile).exists()) {
				sendMessage(MSG_TYPE_IMAGE);
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The 50 ms post puts adapter work on myHandler's thread, which lets the timer and listener
	 * callbacks request refreshes safely from other threads.
	 */
	private void notifyDataAsync() {
		myHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				notifyData();

			}
		}, 50);
	}

	/**
	 * Scrolls to the last row unless a history load is in progress, then clears mIsLoad, so only
	 * the first refresh after a load keeps the position.
	 */
	private void notifyData() {
		msgAdapter.notifyDataSetChanged();
		if (!mIsLoad) {
			int p = messages.size();
			this.list.setSelection(p);
		}

		mIsLoad = false;
	}

	/**
	 * Unregisters both receivers and stops the timeout timer before the fragment goes away.
	 */
	@Override
	public void onDestroy() {

		if (xmppStatusReceiver != null) {
			mAct.unregisterReceiver(xmppStatusReceiver);
			xmppStatusReceiver = null;
		}
		if (chatOneReceiver != null) {
			mAct.unregisterReceiver(chatOneReceiver);
			chatOneReceiver = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		ViewUtils.hideKeyBroad(mAct, etContent);
		super.onDestroy();
	}

	private void registConnStatusReceiver() {
		if (this.xmppStatusReceiver == null) {
			this.xmppStatusReceiver = new MyXmppStatusReceiver();
		}
		IntentFilter filter = new IntentFilter(
				"com.lornedor.aibaby.XMPP_STATUS_ACTION");
		mAct.registerReceiver(this.xmppStatusReceiver, filter);
	}

	/**
	 * The message receiver is registered once with priority 1000, a sender permission and
	 * mHandler, so onReceive runs on that handler's thread and sees the ordered broadcast before
	 * lower-priority receivers.
	 */
	private void onConnectSuccess() {
		if (this.mChat == null) {
			initChatManagerChat();
		}

		if (this.chatOneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lornedor.ibaby.SERVICE_MESSAGE_ONE");
			chatOneReceiver = new ChatOneReceiver();
			filter.setPriority(1000);
			mAct.registerReceiver(chatOneReceiver, filter,
					"com.lornedor.ibaby.IMXmppService.RECEIVER",
					mHandler);
		}
	}

	public void onConnectFailed() {
		toast("连接出错了");
	}

	/**
	 * Status 2 or 8 counts as connected; any other value, including 0 when the extra is missing,
	 * shows the error toast.
	 */
	private class MyXmppStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(
					"xmpp_br_data", 0);
			switch (status) {
			case 2:
				onConnectSuccess();
				break;
			case 8:
				onConnectSuccess();
				break;

			default:
				onConnectFailed();
				break;
			}
		}
	}

	/**
	 * Messages from this friend are consumed: abortBroadcast stops lower-priority receivers, the
	 * message is shown, marked read, stored only if not already in the table, and the friend's
	 * history is marked read. Messages from others pass through untouched.
	 */
	public class ChatOneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Message msg = (Message) intent
						.getSerializableExtra("in_data_msg");
				if (msg != null) {
					// Accepts both an exact jid match and a friend jid that is the sender id
					// followed by "@", such as a bare name compared with a full address.
					if (msg.getMid().equals(friend.getJid())
							|| friend.getJid().startsWith(msg.getMid() + "@")) {
						abortBroadcast();
						messages.add(msg);
						notifyDataAsync();
						msg.setIsread(1);
						if (!chatTable.findMsg(msg)) {
							chatTable.addMsg(msg);
						}
						chatTable.updateRead(friend.getJid());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pull-down loads the next older page and sets mIsLoad so the list is not scrolled to the end.
	 */
	@Override
	public void onRefresh() {
		page++;
		mIsLoad = true;
		getMessageData(page);
	}

	/**
	 * Left empty because pull-up loading is disabled in setListener.
	 */
	@Override
	public void onLoadMore() {

	}

	/**
	 * Handles two kinds of cells. An emoji cell with a non-empty tag maps to key index
	 * currentPage*27 + position, so page 1, position 4 is index 31, and "[value]" is inserted at
	 * the cursor. Any other cell acts as the delete key.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		try {
			EmojiTextView etv_imoji = (EmojiTextView) view
					.findViewById(R.id.etv_imoji);
			if (etv_imoji != null && !etv_imoji.getTag().equals("")) {
				Set<String> keys = emojiParser.EmojiMap_self.keySet();
				Object[] str = keys.toArray();
				String key = (String) (str[pageControl.getCurrentPage() * 27
						+ position]);

				int index = etContent.getSelectionStart();
				Editable editable = etContent.getText();
				editable.insert(index,
						"[" + emojiParser.EmojiMap_self.get(key) + "]");
				return;
			}

			// 删除键：末尾是表情时整体删除，否则删除一个字符
			int index = etContent.getSelectionStart();
			Editable editable = etContent.getText();
			String string2 = editable.toString();
			// Checks the last character of the whole text, not the character before the cursor; on
			// empty text charAt(-1) throws and is swallowed, so nothing happens.
			char charAt = string2.charAt(string2.length() - 1);
			if (charAt == ']') {
				int beginposition = -1;
				// Finds the nearest '[' before the closing bracket; with none, nothing is deleted.
				for (int j = string2.length() - 2; j >= 0; j--) {
					char charAt2 = string2.charAt(j);
					if (charAt2 == '[') {
						beginposition = j;
						break;
					}
				}
				if (beginposition == -1) {
					return;
				}
				// Takes the span from '[' to the cursor and strips brackets, e.g. "hi[abc]" with
				// the cursor at 7 gives "abc". Each key and value is stripped the same way, and
				// the first match deletes the whole span; without a match nothing is deleted.
				String subSequence = string2.substring(beginposition, index);
				if (subSequence.contains("]")) {
					subSequence = subSequence.replace("]", "");
				}
				if (subSequence.contains("[")) {
					subSequence = subSequence.replace("[", "");
				}
				Log.e("subSequence", subSequence);
				for (Map.Entry<String, String> entry : emojiParser.EmojiMap_self
						.entrySet()) {
					String key = entry.getKey();
					String string = entry.getValue();
					Log.e("key", key);
					Log.e("value", string);
					if (key.contains("]")) {
						key = key.replace("]", "");
					}
					if (key.contains("[")) {
						key = key.replace("[", "");
					}
					if (string.contains("]")) {
						string = string.replace("]", "");
					}
					if (string.contains("[")) {
						string = string.replace("[", "");
					}
					if (subSequence.equals(key) || subSequence.equals(string)) {
						editable.delete(beginposition, index);
						return;
					}
				}
			} else {
				// Deletes one character before the cursor; at cursor 0 the range is invalid,
				// throws and is swallowed.
				editable.delete(index - 1, index);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Page views built in initFrag; EmojiViewPagerAdapter adds and removes these cached instances
	 * instead of inflating new ones.
	 */
	private List<View> mImageViews = new ArrayList<View>();
	private PageControl pageControl;
	private ViewPager viewPager;
	private LinearLayout ll_paizhao;
	private LinearLayout ll_selectedimage;
	private LinearLayout ll_viewpageremoji;
	private LinearLayout ll_imagevideo;
	private TextView tv_speak;

	/**
	 * Each page gets a fresh EmojiAdapter told its page number, and the fragment as item listener,
	 * so onItemClick can resolve the emoji from pageControl's page and the cell position.
	 */
	public class EmojiViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (emojiParser.EmojiMap_self.size() % 27 == 0) {
				count = emojiParser.EmojiMap_self.size() / 27;
			} else {
				count = emojiParser.EmojiMap_self.size() / 27 + 1;
			}
			return count;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews.get(position
					% mImageViews.size()));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mImageViews.get(position), 0);
			View view = mImageViews.get(position);
			GridView gv_emoji = (GridView) view.findViewById(R.id.gv_emoji);
			EmojiAdapter adapter = new EmojiAdapter(getActivity());
			gv_emoji.setAdapter(adapter);
			adapter.currentPager = position;
			gv_emoji.setOnItemClickListener(ChatOneFragment.this);
			return view;
		}
	}

	/**
	 * lastSendTime holds the millisecond time of the last successful send, 0 meaning none.
	 */
	Timer timer = null;
	private long lastSendTime = 0l;

	/**
	 * Maps packet id to a message awaiting its receipt. It is touched from the main thread, the
	 * timer thread and listener callbacks, hence the synchronized wrapper.
	 */
	Map<String, Message> allUnsendMessage = Collections
			.synchronizedMap(new HashMap<String, Message>());

	/**
	 * Bound to the thread that constructed the fragment; notifyDataAsync relies on it to run
	 * adapter updates there.
	 */
	Handler myHandler = new Handler();

	/**
	 * Reacts only to stanzas carrying the "received" receipt extension, whose id is the original
	 * packet id. Without an error the message becomes state 1 and leaves the map; with one it
	 * becomes 2 and stays. Either way it is persisted and the list refreshed.
	 */
	class MyMessageListener implements MessageListener {

		@Override
		public void processMessage(Chat chat,
				final org.jivesoftware.smack.packet.Message msg) {
			DeliveryReceipt deliveryReceipt = (DeliveryReceipt) msg
					.getExtension("received", "urn:xmpp:receipts");
			if (deliveryReceipt == null) {
				return;
			}
			String msg_loc_id = deliveryReceipt.getId();

			Log.e("单聊回执消息====", msg_loc_id);

			Message message = allUnsendMessage.get(msg_loc_id);
			if (message != null) {
				if (!TextUtils.isEmpty(message.msg_loc_id)
						&& msg_loc_id.equals(message.msg_loc_id)) {
					if (msg.getError() == null) {
						message.msg_state = 1;
						allUnsendMessage.remove(msg_loc_id);
					} else {
						message.msg_state = 2;
					}
					chatTable.updateMessageState(message);
				}
				if (msg.getError() == null) {
					Log.e("发送成功", msg.getPacketID() + "");
				} else {
					Log.e("发送失败", msg.getPacketID() + "");

				}

				notifyDataAsync();
			}
		}
	}

	/**
	 * Converts an incoming stanza into a Message on mHandler's thread, attributes it to the
	 * current friend, then shows it as read and stores it.
	 */
	private class MyMsgLiser implements MessageListener {

		@Override
		public void processMessage(Chat chat,
				final org.jivesoftware.smack.packet.Message msg) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Message message = ChatMsgUtils.getMessageBean(msg);
					if (message != null) {
						message.setSender(friend.getShowName());
						message.setSenderid(friend.getJid());
						message.setMid(friend.getJid());
						messages.add(message);
						notifyDataAsync();
						message.setIsread(1);
						chatTable.addMsg(message);
					}
				}
			});
		}

	}

	/**
	 * Resends a failed message by reusing its object. It is moved to the end with state 3 and a
	 * new timestamp in seconds, so the timeout restarts, and put back in the pending map. It goes
	 * out under its old packet id, so the receipt matches the existing key.
	 */
	@Override
	public void sendFaiedMessage(Message value, int position) {
		try {
			messages.remove(position);
			chatTable.deleteFailedMessage(value);
			Message new_msg = value;
			new_msg.msg_state = 3;
			new_msg.setTimeStamp(System.currentTimeMillis() / 1000);
			messages.add(new_msg);
			chatTable.addMsg(new_msg);
			notifyData();
			allUnsendMessage.put(new_msg.msg_loc_id, new_msg);

			String content = EmojiParseUtils.sendToServer(
					new_msg.getContent(), getActivity());
			String sendcontent = ChatMsgUtils.getMsg2Send(
					Config.userInfo.username, content);

			org.jivesoftware.smack.packet.Message mm = new org.jivesoftware.smack.packet.Message();
			mm.setFrom(Config.userInfo.username + "@"
					+ xmppConnection.getServiceName());
			mm.setTo(friend.getJid() + "@" + xmppConnection.getServiceName());
			mm.setBody(sendcontent);
			mm.setPacketID(new_msg.msg_loc_id);
			DeliveryReceiptManager.addDeliveryReceiptRequest(mm);


			mChat.addMessageListener(new MyMessageListener());
			mChat.sendMessage(mm);
			lastSendTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When checked, hides the editor, send button and keyboard; when unchecked, shows them again
	 * and focuses the editor.
	 */
	private class MyInTypeChecker implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (isChecked) {
				etContent.setVisibility(View.GONE);
				btnSend.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) mAct
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			} else {
				etContent.setVisibility(View.VISIBLE);
				btnSend.setVisibility(View.VISIBLE);
				etContent.requestFocus();
			}
		}
	}

	/**
	 * Press starts recording and release stops and sends it; returning false lets other touch
	 * handling continue.
	 */
	private class MyToucher implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startRecord();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				stopRecord();
			}
			return false;
		}

	}

	/**
	 * Shows the send button only while the text is non-empty.
	 */
	private class MyTexter implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (TextUtils.isEmpty(s.toString())) {
				btnSend.setVisibility(View.GONE);
			} else {
				btnSend.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

}
