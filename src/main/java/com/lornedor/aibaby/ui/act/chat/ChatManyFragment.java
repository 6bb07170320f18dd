/*
 * Runs a group chat screen for one XMPP multi-user chat room. It loads the room's history from
 * ChatManyTable a page at a time, sends text and uploaded images or voice files to the room, and
 * appends incoming room messages delivered by broadcast. Each sent message is stored in state 3
 * and kept in allUnsendMessage under its packet id, and a MyMessagePacketListener waits for the
 * room's echo to mark it 1 or 2. A timer that ticks once per second marks stale state-3 entries as
 * 2. The messages list backs the adapter and is changed by the loaders, the receivers and the send
 * paths, and notifyDataAsync is the usual way they refresh the list view. An emoji panel pages the
 * entries of EmojiMap_self, 27 per page, and edits the text field from grid clicks.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.engine.XmppIMManager;
import com.lornedor.aibaby.extension.SendTimeExtension;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.ConstantsValue;
import com.lornedor.aibaby.model.bean.FileUploadResultBean;
import com.lornedor.aibaby.model.chat.bean.Friend;
import com.lornedor.aibaby.model.chat.bean.Message;
import com.lornedor.aibaby.model.chat.table.ChatManyTable;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatManyFragment extends BaseChatFragment implements
		LVUDRefresh.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Message type codes passed to sendMessage and sendMsg2Server. Only MSG_TYPE_TEXT sends the
	 * text field; the other two upload mTmpSendFile.
	 */
	private static final int MSG_TYPE_TEXT = 1;
	private static final int MSG_TYPE_IMAGE = 2;
	private static final int MSG_TYPE_VOICE = 3;

	private ChatMsgAdapter msgAdapter;
	private EditText etContent;
	private View llPrompt;
	private View btnSend;
	private ChatManyTable chatTable;
	private LVUDRefresh list;
	/**
	 * Backing list of msgAdapter. Older history pages are inserted at index 0, and new sent or
	 * received messages are appended at the end.
	 */
	private List<Message> messages = new ArrayList<Message>();

	/**
	 * History page number. onRefresh increments it, and it is decremented again when that page
	 * comes back empty.
	 */
	private int page = 1;
	/**
	 * While true, the next notifyData keeps the scroll position instead of jumping to the last
	 * row. notifyData then resets it, so it only covers one refresh.
	 */
	private boolean mIsLoad;
	private MyXmppStatusReceiver xmppStatusReceiver;
	private CheckBox btnImage;
	private CheckBox rbtnInType;
	private LinearLayout ll_viewpageremoji;
	private PageControl pageControl;
	private LinearLayout ll_paizhao;
	private LinearLayout ll_selectedimage;
	private LinearLayout ll_imagevideo;
	private TextView tv_speak;
	private ViewPager viewPager;
	private List<View> mImageViews = new ArrayList<View>();

	private PhotoUtilsFinal photoGetter;
	private MultiUserChat mMultiUserChat;
	private BroadcastReceiver chatManyReceiver;
	private Handler mHandler;
	private MediaRecorder mRecorder;
	/**
	 * Path of the file waiting to be uploaded (image or voice). It is cleared when an upload
	 * succeeds.
	 */
	private String mTmpSendFile;
	private int voiceLength;
	/**
	 * Wall-clock milliseconds when recording began. stopRecord uses it to derive voiceLength in
	 * whole seconds.
	 */
	private long startRecord;

	/**
	 * Set when a system notification was posted while the screen was hidden. onResume cancels
	 * notifications and clears this flag.
	 */
	boolean isNeedClearNotify = false;
	/**
	 * Sent messages still waiting for their echo, keyed by msg_loc_id, which is the stanza's
	 * packet id. Iterating a synchronizedMap's key set requires holding the map's lock, so the
	 * timer loops inside synchronized (allUnsendMessage).
	 */
	Map<String, Message> allUnsendMessage = Collections
			.synchronizedMap(new HashMap<String, Message>());
	Timer timer = null;
	/**
	 * Milliseconds of the last completed send call. The send button rejects taps that come within
	 * 1000 ms of it.
	 */
	private long lastSendTime = 0;
	/**
	 * Handler tied to the looper of the thread that constructs the fragment. notifyDataAsync posts
	 * all delayed refreshes through it.
	 */
	Handler myHandler = new Handler();
	/**
	 * True from onResume until onStop. ChatManyReceiver posts a system notification only while it
	 * is false.
	 */
	boolean isScreenVisiable = true;

	@Override
	public View getContentView() {
		return inflate(R.layout.frag_chat_one);
	}

	@Override
	public void initFrag(View v) {
		pageControl = (PageControl) getViewById(R.id.pageControl);
		ll_viewpageremoji = (LinearLayout) getViewById(R.id.ll_viewpageremoji);
		viewPager = (ViewPager) getViewById(R.id.viewPager);
		ll_paizhao = (LinearLayout) getViewById(R.id.ll_paizhao);
		ll_selectedimage = (LinearLayout) getViewById(R.id.ll_selectedimage);
		ll_imagevideo = (LinearLayout) getViewById(R.id.ll_imagevideo);
		tv_speak = (TextView) getViewById(R.id.tv_speak);
		btnImage = (CheckBox) getViewById(R.id.btnImage);
		etContent = (EditText) getViewById(R.id.etContent);
		llPrompt = getViewById(R.id.llPrompt);
		rbtnInType = (CheckBox) getViewById(R.id.rbtnInType);
		btnSend = getViewById(R.id.btnSend);
		list = (LVUDRefresh) getViewById(R.id.list);

		// onConnectSuccess builds mMultiUserChat, which every send path uses, so this check
		// decides whether the room object exists before any send.
		xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
		if (xmppConnection == null || !xmppConnection.isConnected()) {
			onConnectFailed();
		} else {
			onConnectSuccess();
		}

		// Marks every stored message of this room as read before the first page is loaded.
		chatTable = new ChatManyTable(mAct);
		chatTable.updateRead(friend.getJid());
		registConnStatusReceiver();
		initListView();
		getMessageData(page);
		btnImage = (CheckBox) v.findViewById(R.id.btnImage);

		// Page count is the ceiling of the emoji count divided by 27. For example, 60 entries give
		// 60/27 = 2 with remainder 6, so 3 pages, while 54 entries give exactly 2.
		// EmojiViewPagerAdapter.getCount uses the same formula and must stay equal to
		// mImageViews.size().
		int count;
		// 根据从EmojiMap获取图标长度确定页数
		if (emojiParser.EmojiMap_self.size() % 27 == 0) {
			count = emojiParser.EmojiMap_self.size() / 27;
		} else {
			count = (emojiParser.EmojiMap_self.size() / 27 + 1);
		}

		// Only the page layouts are inflated here. instantiateItem attaches the grid adapter when
		// the pager shows a page.
		for (int i = 0; i < count; i++) {
			// 加载每一页表情的布局
			View tmpView = getActivity().getLayoutInflater().inflate(
					R.layout.emojiviewpageradapter, null);

			mImageViews.add(i, tmpView);
		}

		viewPager.setAdapter(new EmojiViewPagerAdapter());

		pageControl.setPageCount(count);

		pageControl.setCurrentPage(0);
		pageControl.setInactiveDrawable(getResources().getDrawable(
				R.drawable.mask_gray_dot));
		pageControl.setActiveDrawable(getResources().getDrawable(
				R.drawable.mask_orange_dot));

		// Using PageControl as the page-change listener keeps its dots in step with swipes.
		viewPager.setOnPageChangeListener(pageControl);
		if (timer == null) {
			timer = new Timer();
		}
		// Runs immediately and then every 1000 ms until onDestroyView cancels the timer.
		// getTimeStamp is compared with seconds since the epoch, so a message stamped at second T
		// turns failed on the first tick at or after T + maxMessageTimedOut.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (allUnsendMessage != null) {
					Set<String> keySet = allUnsendMessage.keySet();
					boolean isNeedRefresh = false;
					synchronized (allUnsendMessage) {
					for (String key : keySet) {
						Message message = allUnsendMessage.get(key);
						// 正在发送的消息
						if (message.msg_state == 3) {
							// 计算时间
							if (System.currentTimeMillis() / 1000
									- message.getTimeStamp() >= ConstantsValue.maxMessageTimedOut) {
								// State 2 is written to the table as well as to memory, so a
								// reload still shows the message as failed.
								message.msg_state = 2;
								isNeedRefresh = true;
								chatTable.updateMessageState(message);
							}
						}
					}
					}

					if (isNeedRefresh) {
						// The refresh is posted to myHandler, so the adapter is not touched from
						// the timer thread.
						notifyDataAsync();
					}
				}
			}
		}, 0, 1000);
	}

	@Override
	public void setListener() {
		super.setListener();
		btnSend.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		ll_selectedimage.setOnClickListener(this);
		ll_paizhao.setOnClickListener(this);
		// Only pull-down loading is enabled. onRefresh fetches the next older page, and onLoadMore
		// is empty.
		list.setPromptMsg("下拉加载");
		list.setPullLoadEnable(false);
		list.setXListViewListener(this);
		// Replaces the fragment-wide click listener set on btnImage above. The two panel
		// checkboxes exclude each other: checking one unchecks the other, hides all bottom panels,
		// shows its own panel and hides the keyboard, while unchecking it returns focus to the
		// text field.
		btnImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rbtnInType.setChecked(false);
				if (btnImage.isChecked()) {
					goneBottom();
					ll_imagevideo.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) mAct
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							etContent.getWindowToken(), 0);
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
					imm.hideSoftInputFromWindow(
							etContent.getWindowToken(), 0);
				} else {
					ll_viewpageremoji.setVisibility(View.GONE);
					etContent.requestFocus();
				}
			}
		});
		// Returning false lets the EditText still handle the touch. The scheduled refresh scrolls
		// to the last row unless a history load is in progress.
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
		// A tap on the text field closes both panels so the keyboard takes the bottom space.
		etContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnImage.setChecked(false);
				rbtnInType.setChecked(false);
				goneBottom();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Hides the emoji, image and speak panels. Any exception is ignored.
	 */
	private void goneBottom() {
		try {
			ll_viewpageremoji.setVisibility(View.GONE);
			ll_imagevideo.setVisibility(View.GONE);
			tv_speak.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	/**
	 * Reuses the recorder or creates one, and records to a new timestamped .amr file in the temp
	 * folder. MediaRecorder needs this order of calls: source, format, output file, encoder,
	 * prepare, start.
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
	 * voiceLength is truncated to whole seconds. A 1.8 s hold gives 1 and is sent, while a 0.6 s
	 * hold gives 0, so the file is deleted and a toast is shown. MyToucher pairs this call with
	 * startRecord on finger up and down.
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
			// The voice type takes the upload branch of sendMessage, which sends mTmpSendFile.
			sendMessage(MSG_TYPE_VOICE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnSend:
			// The first tap always passes because lastSendTime starts at 0. After that, taps
			// within 1000 ms of the last send only show a toast.
			if (lastSendTime != 0
					&& (System.currentTimeMillis() - lastSendTime) < 1000) {
				toast("发送太频繁");
			} else {
				sendMessage(MSG_TYPE_TEXT);
			}

			break;
		// Each pick gets a fresh timestamped .dat path, which PhotoUtilsFinal receives as its
		// target file. The result comes back through onActivityResult.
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
	 * Dialog form of the two picker buttons. Item 0 opens the gallery and item 1 opens the camera,
	 * both writing to the same new temp path.
	 */
	private void selectImage() {
		mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "i_"
				+ System.currentTimeMillis() + ".dat";
		photoGetter = new PhotoUtilsFinal(mAct, new File(mTmpSendFile));
		String[] items = new String[] { "相册选取", "相机拍摄" };
		new AlertDialog.Builder(mAct).setTitle("选择图片")
				.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							photoGetter.getPhotoFromGallery();
							break;
						case 1:
							photoGetter.getPhotoFromCamera();
							break;
						default:
							break;
						}
					}
				}).show();
	}

	/**
	 * Only text is checked for emptiness. The field is cleared for every other call, including
	 * file sends.
	 */
	private void sendMessage(int type) {
		String con = etContent.getText().toString();
		if (type == MSG_TYPE_TEXT && TextUtils.isEmpty(con)) {
			toast("内容不能空！");
			return;
		}
		etContent.setText("");
		if (type == MSG_TYPE_TEXT) {
			// The emoji-converted text is wrapped with the sender's show name for the wire. The
			// unwrapped content is what gets stored locally.
			String content = EmojiParseUtils.sendToServer(con, mAct);
			String sendcontent = ChatMsgUtils.getMsg2Send(
					friend.getShowName(), content);
			sendMsg2Server(sendcontent, type, content);
		} else {
			voiceLength = 0;
			// Copies the path at call time. The upload callback later nulls the field.
			String mTmpSendFile = this.mTmpSendFile;
			sendFile(mTmpSendFile);
		}
	}

	/**
	 * Skips null or empty paths and uploads the rest as one request to the upload action. The
	 * success callback reads only the first entry of bean.data.
	 */
	private void sendFile(String... filePaths) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<File> files = new ArrayList<File>();
		int length = filePaths.length;
		for (int i = 0; i < length; i++) {
			String filePath = filePaths[i];
			if (TextUtils.isEmpty(filePath)) {
				continue;
			}
			File file = new File(filePath);
			files.add(file);
		}
		params.put("url_action", "/base/base-file!upload.action");
		params.put("upload", files);
		request(params, FileUploadResultBean.class,
				new OnReqBackListener() {
					@Override
					public void onReqSuccess(int reqId, ResultBean res) {
						mTmpSendFile = null;
						FileUploadResultBean bean = (FileUploadResultBean) res;
						String jid = getJidWithoutSn();
						String content = EmojiParseUtils.sendToServer(
								bean.data.get(0).fileUrl, getActivity());
						String sendcontent = ChatMsgUtils.getImg2Send(
								content, bean.data.get(0));
						// sendMsg2Server adds only text-type messages to the list and table. For
						// uploads, the separate Message built below, with contype 2, genre "2" and
						// the file's URL, size and type data, is the one shown and stored, while
						// the state-3 entry from sendMsg2Server lives only in allUnsendMessage.
						sendMsg2Server(sendcontent, MSG_TYPE_IMAGE,
								content);
						Message msg = new Message(MSG_TYPE_IMAGE,
								1, jid, "", "headPic",
								"", bean.data.get(0).fileType, 0, "图片",
								1, 1);
						msg.setContype(2);
						msg.fileUrl = bean.data.get(0).fileUrl;
						msg.fileType = bean.data.get(0).fileType;
						msg.smallFileUrl = bean.data.get(0).smallFileUrl;
						msg.genre = "2";
						msg.width = bean.data.get(0).width;
						msg.height = bean.data.get(0).height;
						addMsgAndNotify(msg);
					}
				});
	}

	private String getJidWithoutSn() {
		String jid = friend.getJid();
		String sn = xmppConnection.getServiceName();
		if (jid.contains(sn)) {
			jid = jid.substring(0, jid.lastIndexOf(sn) - 1);
		}
		return jid;
	}

	/**
	 * Changes the list and the table on the calling thread, which is the upload callback here, and
	 * posts only the refresh to the UI thread.
	 */
	private void addMsgAndNotify(Message msg) {
		messages.add(msg);
		chatTable.addMsg(msg);
		mAct.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notifyDataAsync();
			}
		});
	}

	/**
	 * Stores the message without adding it to the visible list. The refresh then only redraws what
	 * is already listed.
	 */
	private void notifyNotice(final Message msg) {
		chatTable.addMsg(msg);
		mAct.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notifyDataAsync();
			}
		});
	}

	/**
	 * The stanza goes from username@service to the room as a groupchat message. Its packet id
	 * becomes msg_loc_id, which is how MyMessagePacketListener later matches the echo.
	 */
	private void sendMsg2Server(String con, int type, String content) {

		org.jivesoftware.smack.packet.Message mm = new org.jivesoftware.smack.packet.Message();
		mm.setFrom(Config.userInfo.username + "@"
				+ xmppConnection.getServiceName());
		mm.setTo(mMultiUserChat.getRoom());
		mm.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
		mm.setBody(con);
		Log.e("群聊发送内容==", mm.toXML().toString());

		try {
			Message msg = new Message(MSG_TYPE_TEXT, friend.jid, "", "", "",
					content, 1, 1);
			// State 3 marks a message in flight. The timer or the echo listener later moves it to
			// 2 (failed) or 1 (sent).
			msg.msg_state = 3;
			msg.msg_loc_id = mm.getPacketID();
			msg.setContype(1);
			msg.genre = "1";
			if (type == MSG_TYPE_TEXT) {

				messages.add(msg);
				chatTable.addMsg(msg);
			}
			// Called directly rather than posted, so this method is expected to run on the UI
			// thread.
			notifyData();
			allUnsendMessage.put(msg.msg_loc_id, msg);
			// The message is tracked and its listener registered before sendMessage, so an echo
			// cannot come back before anything is waiting for it. Each send adds one more listener
			// to the room.
			mMultiUserChat.addMessageListener(new MyMessagePacketListener(
					msg.msg_loc_id));
			mMultiUserChat.sendMessage(mm);
			// Reached only if sendMessage did not throw. On an exception the entry stays in state
			// 3 in allUnsendMessage, and the timer later marks it failed.
			lastSendTime = System.currentTimeMillis();

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	/**
	 * The background query reads the page field, not p. The page-1 load clears allUnsendMessage
	 * and re-registers stored text messages still in state 3, so the timer can time out sends left
	 * over from a previous visit.
	 */
	private void getMessageData(int p) {
		new AsyncTask<Void, Void, List<Message>>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected List<Message> doInBackground(Void... params) {
				Log.e("jid", friend.getJid());
				List<Message> findMsg = chatTable.findMsg(friend.getJid(),
						page);
				if (page < 2) {
					if (page == 1) {
						allUnsendMessage.clear();
					}
					for (Message msg : findMsg) {
						if (msg.msg_state == 3
								&& msg.getMsgtype() == MSG_TYPE_TEXT) {
							// 正在发送
							allUnsendMessage.put(msg.msg_loc_id, msg);
						}
					}
				}
				return findMsg;
			}

			@Override
			protected void onPostExecute(List<Message> result) {
				// setSelection(result.size()) runs before the rows are prepended. After the
				// prepend, that index is the first previously visible message, so the view stays
				// in place.
				list.stopRefresh();
				list.setSelection(result.size());
				// An empty page undoes onRefresh's increment and clears mIsLoad, so the next pull
				// asks for the same page again.
				if (result == null || result.size() == 0) {
					mIsLoad = false;
					page--;
					return;
				}
				removeSameMessage(result);
				messages.addAll(0, result);

				notifyDataAsync();
			}

		}.execute();
	}

	/**
	 * messagesCopy refers to the same list as messages, not a copy. For each loaded message, the
	 * first in-memory message with an equal timestamp in seconds is removed, so the loaded version
	 * replaces it after the prepend. Two different messages from the same second also match.
	 */
	private void removeSameMessage(List<Message> result) {
		int size = result.size();
		List<Message> messagesCopy = messages;
		for (int i = 0; i < size; i++) {
			Message msg2 = result.get(i);
			for (int j = 0; j < messagesCopy.size(); j++) {
				Message message = messagesCopy.get(j);
				if (msg2.getTimeStamp() == message.getTimeStamp()) {
					messages.remove(j);
					break;
				}
			}
		}
	}

	/**
	 * The adapter shares the messages list itself, so every change to messages must be followed by
	 * a notify call.
	 */
	private void initListView() {
		msgAdapter = new ChatMsgAdapter(mAct, this, messages,
				friend.getLastMsg());
		list.setAdapter(msgAdapter);
	}

	/**
	 * Releases the recorder if the screen is left in the middle of a recording.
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
		// PhotoUtilsFinal handles its own request codes first. A return value of 1 means it
		// consumed the result.
		if (photoGetter != null) {
			if (photoGetter.onAResult(requestCode, data) == 1) {
				return;
			}
		}
		switch (requestCode) {
		// For request code 30005, the image is sent only when the temp file actually exists. Any
		// exception is ignored.
		case 30005:
			try {
				File mTmpFile = new File(mTmpSendFile);
				if (mTmpFile.exists()) {
					sendMessage(MSG_TYPE_IMAGE);
				}
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Delays the refresh by 50 ms on myHandler, so callers on the timer, packet-listener or
	 * receiver paths get the adapter update on myHandler's thread. Each call posts its own
	 * refresh.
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
	 * Scrolls to the last row unless a history load is in progress, then clears mIsLoad.
	 */
	private void notifyData() {
		msgAdapter.notifyDataSetChanged();
		if (!mIsLoad) {
			int lastIndex = messages.size();
			list.setSelection(lastIndex);
		}
		mIsLoad = false;
	}

	private class MyXmppStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Statuses 2 and 8 count as connected. Any other value, including a missing extra that
			// reads as 0, shows the failure toast.
			int xmppStatus = intent.getIntExtra("xmpp_br_data", 0);
			switch (xmppStatus) {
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
	 * Called from both initFrag and onResume, each time with the same receiver object.
	 * onDestroyView and onDestroy unregister it.
	 */
	private void registConnStatusReceiver() {
		if (xmppStatusReceiver == null) {
			xmppStatusReceiver = new MyXmppStatusReceiver();
		}
		IntentFilter xmppIntentFilter = new IntentFilter(
				"com.lornedor.aibaby.XMPP_STATUS_ACTION");
		mAct.registerReceiver(xmppStatusReceiver, xmppIntentFilter);
	}

	@Override
	public void onRestart() {
		// chatTable is null until initFrag has run.
		if (chatTable != null) {
			chatTable.updateRead(friend.getJid());
		}
		super.onRestart();
	}

	private void onConnectSuccess() {
		xmppConnection = XmppIMManager.getInstance(mAct).getConnection();
		String room = friend.jid + "@conference."
				+ xmppConnection.getServiceName();
		Log.e("room", room);
		mMultiUserChat = new MultiUserChat(xmppConnection, room);
		if (chatManyReceiver == null) {
			chatManyReceiver = new ChatManyReceiver();
			IntentFilter intentFilterMsg = new IntentFilter(
					"com.lornedor.ibaby.SERVICE_MESSAGE_MANY");
			// Priority 1000 puts this receiver early in the ordered broadcast, so it can abort
			// delivery. The permission argument limits which senders can reach it.
			intentFilterMsg.setPriority(1000);
			mAct.registerReceiver(chatManyReceiver, intentFilterMsg,
					"com.lornedor.ibaby.IMXmppService.RECEIVER", mHandler);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isScreenVisiable = true;
		if (isNeedClearNotify) {
			// Clears notifications posted while the screen was hidden.
			IMXmppService.cancleMessageNotify(mAct);
			isNeedClearNotify = false;
		}
		registConnStatusReceiver();
		if (chatManyReceiver == null) {
			chatManyReceiver = new ChatManyReceiver();
			IntentFilter intentFilterMsg = new IntentFilter(
					"com.lornedor.ibaby.SERVICE_MESSAGE_MANY");
			intentFilterMsg.setPriority(1000);
			mAct.registerReceiver(chatManyReceiver, intentFilterMsg,
					"com.lornedor.ibaby.IMXmppService.RECEIVER", mHandler);
		}
		onConnectSuccess();
	}

	/**
	 * Hides the keyboard and marks the screen hidden, so later incoming messages raise
	 * notifications.
	 */
	@Override
	public void onStop() {
		isScreenVisiable = false;
		InputMethodManager imm = (InputMethodManager) mAct
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Each unregister is in its own try, so a failure for one receiver does not skip the
		// other. onDestroyView may already have unregistered both.
		try {
			if (xmppStatusReceiver != null) {
				mAct.unregisterReceiver(xmppStatusReceiver);
				xmppStatusReceiver = null;
			}
		} catch (Exception e) {
		}
		try {
			if (chatManyReceiver != null) {
				mAct.unregisterReceiver(chatManyReceiver);
				chatManyReceiver = null;
			}
		} catch (Exception e) {
		}
		ViewUtils.hideKeyBroad(mAct, etContent);
		super.onDestroy();
	}

	/**
	 * Needs all three: a connection object, an open socket and completed authentication.
	 */
	private boolean isConnected() {
		return xmppConnection != null && xmppConnection.isConnected()
				&& xmppConnection.isAuthenticated();
	}

	public void onConnectFailed() {
		toast("连接出错了");
	}

	@Override
	public void onDestroyView() {
		InputMethodManager imm = (InputMethodManager) mAct
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
		try {
			if (chatManyReceiver != null) {
				mAct.unregisterReceiver(chatManyReceiver);
				chatManyReceiver = null;
			}
		} catch (Exception e) {
		}
		try {
			if (xmppStatusReceiver != null) {
				mAct.unregisterReceiver(xmppStatusReceiver);
			}
		} catch (Exception e) {
		}
		// Cancelling the timer here stops the timeout scan for this view. A recreated view
		// schedules a new one in initFrag.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		// Sets mIsLoad before loading, so the refresh after the prepend keeps the scroll position.
		page++;
		mIsLoad = true;
		getMessageData(page);
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			EmojiTextView etv_imoji = (EmojiTextView) view
					.findViewById(R.id.etv_imoji);
			// Cells with a non-empty tag are emoji. The key index is current page × 27 + grid
			// position, taken in EmojiMap_self's iteration order, so page 1 position 4 picks key
			// 31. "[" + value + "]" is inserted at the cursor.
			if (etv_imoji != null && !etv_imoji.getTag().equals("")) {
				Set<String> keySet2 = emojiParser.EmojiMap_self.keySet();
				Object[] array2 = keySet2.toArray();
				String entry = (String) (array2[pageControl.getCurrentPage()
						* 27 + position]);

				int index = etContent.getSelectionStart();// 获取光标所在位置
				Editable editable = etContent.getText();

				editable.insert(
						index,
						"["
								+ emojiParser.EmojiMap_self
										.get((String) entry) + "]"); // 光标所在位置插入文字

			} else {
				// Treated as backspace. If the text ends with ']', the last '[' before it is
				// found, and the span from there to the cursor, stripped of brackets, is compared
				// with every key and value, also stripped. On a match the whole token is deleted,
				// and with no match nothing is deleted. For example, "hi[smile]" with the cursor
				// at 9 finds '[' at 2 and deletes 2–9, leaving "hi". Other text loses one
				// character before the cursor, and exceptions such as empty text are ignored.
				int index = etContent.getSelectionStart();// 获取光标所在位置
				Editable editable = etContent.getText();
				String string = editable.toString();
				char charAt = string.charAt(string.length() - 1);
				if (charAt == ']') {
					int beginposition = -1;
					for (int i = string.length() - 2; i >= 0; i--) {

						char charAt2 = string.charAt(i);
						if (charAt2 == '[') {
							beginposition = i;
							break;
						}
					}
					if (beginposition != -1) {
						String subSequence = string.substring(beginposition,
								index);
						if (subSequence.contains("]")) {
							subSequence = subSequence.replace("]", "");
						}
						if (subSequence.contains("[")) {
							subSequence = subSequence.replace("[", "");
						}
						Log.e("subSequence", subSequence + "");
						Set<Map.Entry<String, String>> entrySet = emojiParser.EmojiMap_self
								.entrySet();
						Iterator<Map.Entry<String, String>> iterator = entrySet
								.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> next = iterator.next();
							String key = next.getKey();
							String value = next.getValue();
							Log.e("key", key + "");
							Log.e("value", value + "");
							if (key.contains("]")) {
								key = key.replace("]", "");
							}
							if (key.contains("[")) {
								key = key.replace("[", "");
							}
							if (value.contains("]")) {
								value = value.replace("]", "");
							}
							if (value.contains("[")) {
								value = value.replace("[", "");
							}
							if (subSequence.equals(key)
									|| subSequence.equals(value)) {
								editable.delete(beginposition, index);
								return;
							}

						}
					}

				} else {
					editable.delete(index - 1, index);// 光标所在位置删除文字
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Handles only messages whose mid equals this room's jid, and stops the broadcast for them.
	 * Messages for other rooms pass through untouched. The message is appended, marked read,
	 * stored if the table lacks it, and the room is marked read. A notification is posted only
	 * while the screen is hidden.
	 */
	public class ChatManyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Message msg = (Message) intent
						.getSerializableExtra("in_data_msg");
				if (msg.getMid().equals(friend.getJid())) {
					abortBroadcast();
					messages.add(msg);
					notifyDataAsync();
					msg.setIsread(1);
					if (!chatTable.findMsg(msg)) {
						chatTable.addMsg(msg);// 保存
					}
					chatTable.updateRead(friend.getJid());

					try {
						if (!isScreenVisiable) {
							isNeedClearNotify = true;
							IMXmppService.notifyMessage(context, msg, friend);
						}
					} catch (Exception e) {
						Log.e("显示失败===", e.toString());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Pages are the views inflated in initFrag. Each instantiateItem gives the page's grid a new
	 * EmojiAdapter with currentPager set to that page and routes grid clicks to onItemClick.
	 */
	public class EmojiViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			int count;
			if (emojiParser.EmojiMap_self.size() % 27 == 0) {
				count = emojiParser.EmojiMap_self.size() / 27;
			} else {
				count = (emojiParser.EmojiMap_self.size() / 27 + 1);
			}
			return count;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView(mImageViews.get(position
					% mImageViews.size()));
		}

		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(mImageViews.get(position), 0);
			View view2 = mImageViews.get(position);
			GridView gv_emoji = (GridView) view2.findViewById(R.id.gv_emoji);
			EmojiAdapter emojiAdapter = new EmojiAdapter(getActivity());
			gv_emoji.setAdapter(emojiAdapter);
			emojiAdapter.currentPager = position;
			gv_emoji.setOnItemClickListener(ChatManyFragment.this);
			return view2;
		}

	}

	/**
	 * Resolves one sent message when the room's echo carries its packet id (the local id). No
	 * error moves it to state 1 and drops it from
	 * allUnsendMessage; an error moves it to state 2 and leaves it tracked. Both outcomes are
	 * saved.
	 */
	class MyMessagePacketListener implements PacketListener {
		private String msg_loc_id;

		public MyMessagePacketListener(String msg_loc_id) {
			this.msg_loc_id = msg_loc_id;
		}

		@Override
		public void processPacket(Packet packet)
				throws SmackException.NotConnectedException {
			// The date before 'T' and the eight characters after it (HH:mm:ss) are joined with a
			// space and parsed. The parse result is discarded. Every room message reaches every
			// registered listener, and once a message is resolved its entry is gone, so later
			// packets do nothing.
			SendTimeExtension sendTimeExtension = (SendTimeExtension) packet
					.getExtension("sendtime", "urn:xmpp:sendtime");
			String stamp_time = sendTimeExtension.getStamp();

			String date_str = stamp_time.substring(0,
					stamp_time.indexOf("T"));

			String time_str = stamp_time.substring(
					stamp_time.indexOf("T") + 1,
					stamp_time.indexOf("T") + 9);

			stamp_time = date_str + " " + time_str;

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			try {
				simpleDateFormat.parse(stamp_time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Message message = allUnsendMessage.get(msg_loc_id);

			if (message != null) {
				if (!TextUtils.isEmpty(message.msg_loc_id)
						&& msg_loc_id.equals(packet.getPacketID())) {
					if (packet.getError() == null) {
						message.msg_state = 1;
						allUnsendMessage.remove(msg_loc_id);
					} else {
						message.msg_state = 2;
					}
					// 更新数据库
					chatTable.updateMessageState(message);
				}
				// Logging and the refresh run whenever the entry is still tracked, even if this
				// packet's id did not match.
				if (packet.getError() == null) {
					Log.e("发送成功", msg_loc_id + "");
				} else {
					Log.e("发送失败", msg_loc_id + "");
				}
				notifyDataAsync();
			}
		}
	}

	/**
	 * Pressing starts recording and releasing stops and sends it. Returning false leaves the touch
	 * for the view's own handling.
	 */
	private class MyToucher implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startRecord();
				break;
			case MotionEvent.ACTION_UP:
				stopRecord();
				break;
			default:
				break;
			}
			return false;
		}
	}

	/**
	 * Resends a failed text message. It is removed at the adapter position and its table row
	 * deleted, then the same object returns with state 3 and a fresh timestamp in seconds, which
	 * restarts the timer's timeout, and is appended, stored and tracked again. The stanza reuses
	 * msg_loc_id as its packet id, so the new listener matches the echo.
	 */
	@Override
	public void sendFaiedMessage(Message value, int position) {
		try {
			messages.remove(position);
			chatTable.deleteFailedMessage(value);
			Message msg = value;
			msg.msg_state = 3;
			msg.setTimeStamp(System.currentTimeMillis() / 1000);
			messages.add(msg);
			chatTable.addMsg(msg);
			notifyData();
			allUnsendMessage.put(msg.msg_loc_id, msg);
			String content = EmojiParseUtils.sendToServer(msg.getContent(),
					getActivity());
			String sendcontent = ChatMsgUtils.getMsg2Send(friend.getShowName(),
					content);
			org.jivesoftware.smack.packet.Message mm = new org.jivesoftware.smack.packet.Message();
			mm.setFrom(Config.userInfo.username + "@"
					+ xmppConnection.getServiceName());
			mm.setTo(mMultiUserChat.getRoom());
			mm.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
			mm.setBody(sendcontent);
			mm.setPacketID(msg.msg_loc_id);
			mMultiUserChat.addMessageListener(new MyMessagePacketListener(
					msg.msg_loc_id));
			mMultiUserChat.sendMessage(mm);
			lastSendTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
