/*
 * Shows the class zone feed for the current child in three lists (all, food and course), each with
 * its own page counter and refresh flag, and switches between them through a header panel that
 * slides in over the list. Records come first from the local cache table, then from the server
 * page by page. Each successful page is written back to the cache and starts uploading offline
 * posts from the publish table, one at a time. Those offline posts sit at the head of the current
 * list until their upload succeeds. Comments, replies, praise and deletes go to the server and
 * then patch the in-memory record and the cache, with mListType choosing which list every callback
 * reads and writes.
 */
package com.lornedor.aibaby.ui.act.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheClassZoneTable;
import com.lornedor.aibaby.database.DbNameUtils;
import com.lornedor.aibaby.database.PublisBabyRecourdRequest;
import com.lornedor.aibaby.database.PublisBabyRecourdTable;
import com.lornedor.aibaby.database.base.CacheDbHelper;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.CommentBean;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.model.net.HtReqUtils;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoEditActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordPubActivity;
import com.lornedor.aibaby.ui.adapter.ClazzZoneAdapter;
import com.lornedor.aibaby.ui.view.SecondView;
import com.lornedor.aibaby.utils.BottomEditManager;
import com.lornedor.aibaby.view.EmojiParseUtils;

import fwork.net008.bean.HtReq;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.net008.http.HtCallBack;
import fwork.net008.http.HtReqPostThread;
import fwork.utils.DateUtils;
import fwork.utils.PromptUtils;
import fwork.view.listview.LVUDRefresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @描述： 班级圈.
 */
public class ClassZoneActivity extends MyBaseActivity implements LVUDRefresh.IXListViewListener {
	/**
	 * List type codes. The same numbers are sent as itemType in getData (all goes as an empty
	 * string), passed to the cache table lookup (all becomes 0) and set as request ids, so every
	 * switch over them must stay in step.
	 */
	private static final int LIST_TYPE_ALL = 1;
	private static final int LIST_TYPE_FOOD = 2;
	private static final int LIST_TYPE_COURSE = 3;
	private SecondView mView;
	private ClazzZoneAdapter zonesAdapter;
	/**
	 * Per-list flags saying the next server page replaces that list instead of being appended.
	 * onRefresh sets them, onLoadMore clears them, and onReqComplete clears all three after any
	 * response.
	 */
	private boolean mIsRefresh;
	private boolean mIsRefreshFood;
	private boolean mIsRefreshCour;

	// 刷新本地存储的数据
	public static ArrayList<Picture> updatePic = null;
	public static int position = -1;
	public static boolean update_pic = false;// 上传还是修改

	private BottomEditManager bottomEditManager;
	private CacheClassZoneTable cacheClassZoneTable;

	/**
	 * ivCover and llBtn cover the screen while no baby info exists. spinner is the type selector
	 * panel laid over the list.
	 */
	private View ivCover, llBtn, spinner;

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new SecondView(mAct);
		setContentView(mView.view);
		topManager.init("班级圈", -2);
		firstShowHelpTip(R.id.iv_help_tip, R.drawable.help_class_zone_records);
		ivCover = getViewById(R.id.ivCover);
		llBtn = getViewById(R.id.llBtn);

		// The selector is added to the list container with MATCH_PARENT width and WRAP_CONTENT
		// height. It starts INVISIBLE, not GONE, because clickRightBtn tests for INVISIBLE to
		// decide whether to open or close it.
		spinner = inflate(R.layout.layout_head_spinner_class);
		spinner.findViewById(R.id.btnS1).setOnClickListener(this);
		spinner.findViewById(R.id.btnS2).setOnClickListener(this);
		spinner.findViewById(R.id.btnS3).setOnClickListener(this);
		spinner.findViewById(R.id.btnS4).setOnClickListener(this);

		mView.rlList.addView(spinner, -1, -2);
		spinner.setVisibility(View.INVISIBLE);

		bottomEditManager = new BottomEditManager(mAct);
		cacheClassZoneTable = new CacheClassZoneTable(mAct);
	}

	/**
	 * Current list. Within this class only 1, 2 or 3 are stored here, since onSelTypeEnd returns
	 * on -1 and keeps the old value for 0.
	 */
	private int mListType = LIST_TYPE_ALL;

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnComplete, R.id.iobtn03);
		// The adapter starts on records, matching the initial all type.
		zonesAdapter = new ClazzZoneAdapter(mAct, records);
		findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
		mView.list.setAdapter(zonesAdapter);
		mView.list.setRefreshStatus();
		mView.list.setXListViewListener(this);
		mView.list.setPullLoadEnable(true);
		// Marks the first server page as a replacement, so the cached rows that getCacheData adds
		// below are cleared when that page arrives instead of being kept beside it.
		mIsRefresh = true;

		fillViewData();

		getCacheData();

		getData(true);// 改为自动刷新
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-checks baby info on return from another screen so the cover matches the current
		// state.
		fillViewData();
	}

	/**
	 * The cover and the complete-info button show only while Config.userInfo has no baby info.
	 * getData also returns early in that case, so the feed stays empty behind the cover.
	 */
	private void fillViewData() {

		if (Config.userInfo.babyInfo == null) {
			ivCover.setVisibility(View.VISIBLE);
			llBtn.setVisibility(View.VISIBLE);
		} else {
			ivCover.setVisibility(View.GONE);
			llBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnComplete:
			jump(BabyDetailInfoEditActivity.class);
			finish();// 在此完善宝宝信息之后返回首页
			break;
		case R.id.ibtnRight:
			clickRightBtn(-1);
			break;
		// Starts BabyRecordPubActivity for a result. The request code REQ_REC_TRANSPORT makes
		// onActivityResult retry offline uploads whatever the outcome.
		case R.id.iobtn03:
			Intent intent = new Intent(this, BabyRecordPubActivity.class);
			intent.putExtra("BASE_INTENT_DATA", false);
			startActivityForResult(intent, REQ_REC_TRANSPORT);
			break;
		// Selector buttons map to types: btnS1 to 0 (message center), btnS2 to course, btnS3 to
		// food and btnS4 to all. These clicks arrive while the panel is open, so clickRightBtn
		// takes its closing branch and applies the type after the animation.
		case R.id.btnS1:
			clickRightBtn(0);
			break;
		case R.id.btnS2:
			clickRightBtn(LIST_TYPE_COURSE);
			break;
		case R.id.btnS3:
			clickRightBtn(LIST_TYPE_FOOD);
			break;
		case R.id.btnS4:
			mView.list.setPullLoadEnable(true);
			clickRightBtn(LIST_TYPE_ALL);
			break;
		}
	}

	/**
	 * Toggles the selector. Opening slides it down in 200 ms from one full own height above to its
	 * place, and ignores type. Closing slides it back up and calls onSelTypeEnd(type) only when
	 * the animation ends, so a choice takes effect once the panel is gone; -1 closes without a
	 * choice.
	 */
	private void clickRightBtn(final int type) {
		if (spinner.getVisibility() == View.INVISIBLE) {
			spinner.setVisibility(View.VISIBLE);
			TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			ta.setDuration(200);
			spinner.startAnimation(ta);
		} else {
			spinner.setVisibility(View.INVISIBLE);
			TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			ta.setDuration(200);
			ta.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					onSelTypeEnd(type);
				}
			});
			spinner.startAnimation(ta);
		}
	}

	/**
	 * A type equal to the current list type, or -1 (closed without a choice), returns early. Type 0
	 * opens the message center and keeps the current list type.
	 */
	protected void onSelTypeEnd(int type) {
		// Example: while showing all, choosing food (2) stores 2, but choosing all again (1)
		// returns here with no reload.
		if (mListType != type && type != -1) {
			mListType = type == 0 ? mListType : type;
		} else {
			return;
		}

		switch (type) {
		case 0:

			Config.userInfo.babyInfo.getClassSpaceComment();

			Intent intent = new Intent(mAct, MessageCenterActivity.class);
			// The request code REQ_REC_MSG_CENTER lets onActivityResult rebind the current list
			// when the message center returns 200.
			intent.putExtra("msg_type", 3);
			intent.putExtra("BASE_INTENT_DATA", false);
			jumpResult(intent, REQ_REC_MSG_CENTER);

			return;
		case LIST_TYPE_ALL:
			// Switching back to all shows the records already in memory, with no server request.
			zonesAdapter.setData(records);
			break;
		case LIST_TYPE_FOOD:
			if (zonesAdapter == null) {
				mView.list.setRefreshTime("");
				zonesAdapter = new ClazzZoneAdapter(mAct, recordFoods);
				mView.list.setRefreshStatus();
				mIsRefreshFood = true;
				getCacheData();
				getData(true);
			} else {
				// Food and course reload each time they are chosen. The refresh flag makes the
				// next server page replace the list, cached rows for that type are appended
				// meanwhile, and setData below shows them while the request runs.
				mIsRefreshFood = true;
				getCacheData();
				getData(true);
				mView.list.stopRefresh();
			}
			zonesAdapter.setData(recordFoods);
			break;
		case LIST_TYPE_COURSE:

			if (zonesAdapter == null) {
				mView.list.setRefreshTime("");
				zonesAdapter = new ClazzZoneAdapter(mAct, recordCours);
				mView.list.setRefreshStatus();
				mIsRefreshCour = true;
				getCacheData();
				getData(true);
			} else {
				mIsRefreshCour = true;
				getCacheData();
				getData(true);
				mView.list.stopRefresh();
			}
			zonesAdapter.setData(recordCours);
			break;
		default:
			return;
		}
		zonesAdapter.notifyDataSetChanged();
	}

	/**
	 * 显示缓存.
	 */
	private void getCacheData() {
		// 在此处获取缓存到的数据,需要流转处理数据
		int types = 0;
		// The cache table is queried with 0 for the all list and with the type code otherwise; for
		// example, food asks findAll(2).
		if (mListType == LIST_TYPE_ALL) {
			types = 0;
		} else {
			types = mListType;
		}
		List<BabyRecord> all = cacheClassZoneTable.findAll(types);

		if (all != null) {
			switch (mListType) {
			case 0:// 消息中心评论
			case LIST_TYPE_ALL:
				// Cached rows are appended rather than replacing. The refresh flag set before the
				// following getData(true) clears them when the server page arrives.
				records.addAll(all);
				zonesAdapter.setData(records);
				break;
			case LIST_TYPE_FOOD:
				recordFoods.addAll(all);
				zonesAdapter.setData(recordFoods);
				break;
			case LIST_TYPE_COURSE:
				recordCours.addAll(all);
				zonesAdapter.setData(recordCours);
				break;
			}
		}

		// Offline posts are then placed at the head of the same list by showLoc. A database error
		// leaves the list without them.
		try {
			showLoc();// 展示离线数据
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Row actions from the adapter: btnGo shares the record, and any other view opens the comment
	 * editor for it.
	 */
	public void onClick(View v, final BabyRecord value) {
		switch (v.getId()) {
		case R.id.btnGo:
			tranRecords(value);
			break;
		default:// 评论
			// The publish button is hidden while the editor is open and shown again once a
			// non-empty comment is sent. A comment that is empty after emoji conversion keeps the
			// editor open and shows a toast.
			bottomEditManager.show(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String con = bottomEditManager.etCon.getText().toString();
					String content = EmojiParseUtils.sendToServer(con, mAct);
					boolean isPraise = false;

					if (isNull(content)) {
						toast("评论内容不能空");
						return;
					} else {
						bottomEditManager.hide();
						findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
						// A plain comment: not praise, with an empty toUserId.
						dealActionPraise(value, isPraise, "", content);
					}

				}
			}, "评论");
			findViewById(R.id.iobtn03).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Shares the record into the class space with an empty fileUrls and the child id from
	 * Config.userInfo.babyInfo. Code "100" in the response means success; anything else goes to
	 * the shared failure prompt.
	 */
	private void tranRecords(BabyRecord value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/class-space-item!share.action");
		params.put("itemId", value.getItemId());
		params.put("childId", Config.userInfo.babyInfo.getId());
		params.put("fileUrls", "");

		HtReq htReq = new HtReq();
		htReq.params = params;
		HtReqUtils.req(mAct, htReq, ResultBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int reqId) {
				if ("100".equals(((ResultBean) resp.bean).code)) {
					toast("转发成功");
				} else {
					PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				}
			}

			@Override
			public void onFail(HtResp resp, int reqId) {
				PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				super.onFail(resp, reqId);
			}
		});
	}

	/**
	 * Record picked by deleteComment, kept in a field so the dialog's confirm callback can read
	 * it.
	 */
	BabyRecord value = null;

	/**
	 * Tap on a comment. A null target user, or the display name "我" (the name showLoc also gives
	 * the current user), offers the comment for deletion. Any other target, including one with an
	 * empty name, opens a reply.
	 */
	public void onClick(int itemPosition, int commentPosition, BabyRecord value, UserInfo toUser) {
		if (toUser != null) {
			if (!TextUtils.isEmpty(toUser.getDisplayName())) {
				if (!toUser.getDisplayName().equals("我")) {// 不是自己的评论,点击可以回复
					replay(value, toUser);
				} else { // 提示删除
					deleteComment(itemPosition, commentPosition, false);
				}
			} else {
				replay(value, toUser);
			}
		} else {
			deleteComment(itemPosition, commentPosition, false);
		}

	}

	/**
	 * Takes the record from the current list by itemPosition.
	 */
	public void deleteComment(final int itemPosition, final int commentPosition, final boolean isPraise) {
		// 删除评论
		switch (mListType) {
		// itemPosition indexes the current list, so it must come from the adapter showing that
		// list. The comment id at commentPosition is read only when the user confirms.
		case LIST_TYPE_ALL:
			value = records.get(itemPosition);
			break;
		case LIST_TYPE_FOOD:
			value = recordFoods.get(itemPosition);
			break;
		case LIST_TYPE_COURSE:
			value = recordCours.get(itemPosition);
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle("提示").setMessage("确定删除该条评论吗？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> params = new HashMap<String, Object>();

				// spaceType 2 is a class space item and uses the class-space endpoint. Any other
				// value, including the 1 given to offline posts, uses the children-growing-space
				// endpoint; dealActionPraise and deleteItem split the same way.
				if (value.spaceType != 2) {
					params.put("url_action", "/space/children-growing-space-comment!delete.action");
				} else {
					params.put("url_action", "/space/class-space-comment!delete.action");
				}

				params.put("commentIds", value.getComments().get(commentPosition).getId());
				System.out.println("评论id===" + value.getComments().get(commentPosition).getId());

				params.put("praise", isPraise);
				System.out.println("praise===" + isPraise);
				HtReq mHtReq = new HtReq();
				mHtReq.params = params;
				mHtReq.reqId = 10000;
				new HtReqPostThread(mAct, mHtReq, ResultBean.class, new HtCallBack() {
					@Override
					public void onSuccess(HtResp resp, int reqId) {
						PromptUtils.disReqDlog();
						if ("100".equals(((ResultBean) resp.bean).getCode())) {
							if (isPraise) {
								toast("取消赞成功");
							} else {
								toast("评论已删除");
							}
							// For praise, the first praise whose user is named "我" is removed and
							// commentPosition is not used for the local change. For a comment, the
							// entry at commentPosition is removed.
							if (isPraise) {
								ArrayList<Comment> praises = value.getPraises();
								int position = -1;
								for (int i = 0; i < praises.size(); i++) {
									Comment p = praises.get(i);
									if (p.getUser().getDisplayName().equals("我")) {
										position = i;
										break;
									}
								}
								if (position != -1) {
									praises.remove(position);
								}

								value.setPraises(praises);

							} else {
								ArrayList<Comment> comments = value.getComments();
								comments.remove(commentPosition);
								value.setComments(comments);
							}

							// The edited record is handed to updateRec so the cache table holds
							// the same comments and praises as the list.
							cacheClassZoneTable = new CacheClassZoneTable(mAct);
							cacheClassZoneTable.updateRec(value);
							// 获取传回的列表数据
							switch (mListType) {
							case LIST_TYPE_ALL:
								zonesAdapter.setData(records);
								break;
							case LIST_TYPE_FOOD:
								zonesAdapter.setData(recordFoods);
								break;
							case LIST_TYPE_COURSE:
								zonesAdapter.setData(recordCours);
								break;
							}
						}
					}

					@Override
					public void onFail(HtResp resp, int reqId) {
						super.onFail(resp, reqId);
					}

				}).start();

			}
		}).show();

	}

	/**
	 * Reply editor titled with the target's name. On send, the comment goes out with toUser's id
	 * as toUserId, using the same empty check and button visibility steps as a plain comment.
	 */
	private void replay(final BabyRecord value, final UserInfo toUser) {
		bottomEditManager.show(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String con = bottomEditManager.etCon.getText().toString();
				String content = EmojiParseUtils.sendToServer(con, mAct);
				if (isNull(content)) {
					toast("评论内容不能空");
					return;
				} else {
					bottomEditManager.hide();
				}
				findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
				dealActionPraise(value, false, toUser.getUserId(), content);

			}
		}, "回复" + toUser.getDisplayName());
		findViewById(R.id.iobtn03).setVisibility(View.GONE);

	}

	/**
	 * Praise carries no content and no target user.
	 */
	public void dealActionPraise(BabyRecord value) {
		dealActionPraise(value, true, "", "");
	}

	/**
	 * 
	 * @param value
	 * @param isPraise
	 *            是否是点赞
	 * @param id
	 *            被回复用户的id
	 * @param content
	 */
	public void dealActionPraise(final BabyRecord value, final boolean isPraise, String id, String content) {
		Map<String, Object> params = new HashMap<String, Object>();

		if (value.spaceType != 2) {
			params.put("url_action", "/space/children-growing-space-comment!create.action");
		} else {
			params.put("url_action", "/space/class-space-comment!create.action");
		}

		params.put("itemId", value.getItemId());
		params.put("model.praise", isPraise);
		params.put("toUserId", id);
		params.put("model.content", content);

		HtReq mHtReq = new HtReq();
		// The current list type is set as reqId, and the success callback passes its reqId to
		// notifyAdapter to pick the list to rebind.
		mHtReq.reqId = mListType;
		mHtReq.params = params;

		new HtReqPostThread(mAct, mHtReq, CommentBean.class, new HtCallBack() {

			@Override
			public void onSuccess(HtResp resp, int reqId) {
				PromptUtils.disReqDlog();
				CommentBean res = (CommentBean) resp.bean;
				if ("100".equals(res.getCode())) {
					String msg = "点赞成功";

					// Entries from res.getData() are appended to the record's comments (the list
					// is created if absent) or, for praise, to its praises.
					if (!isPraise) {// 当此款是评论时
						msg = "评论成功";
						if (value.getComments() == null) {
							value.setComments(new ArrayList<Comment>());
						}
						value.getComments().addAll(res.getData());
					} else {
						value.getPraises().addAll(res.getData());
					}
					// 通知列表刷新数据
					notifyAdapter(reqId);

					Toast.makeText(mAct, msg, Toast.LENGTH_SHORT).show();
				} else {
					PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				}
			}

			// 失败
			@Override
			public void onFail(HtResp resp, int reqId) {
				PromptUtils.onHtReqFail(mAct, ResultBean.class, resp);
				super.onFail(resp, reqId);
			}
		}).start();
	}

	/**
	 * Rebinds the adapter to the list for a type code. 0 is treated as all, and any other code
	 * does nothing.
	 */
	protected void notifyAdapter(int reqId) {
		switch (reqId) {
		case 0:
		case LIST_TYPE_ALL:
			zonesAdapter.setData(records);
			break;
		case LIST_TYPE_FOOD:
			zonesAdapter.setData(recordFoods);
			break;
		case LIST_TYPE_COURSE:
			zonesAdapter.setData(recordCours);
			break;
		}
	}

	/**
	 * Page counters, one per list, all starting at 1. Every query asks for 15 records per page.
	 */
	private int page = 1;
	private int pageFood = 1;
	private int pageCour = 1;
	private int size = 15;
	/**
	 * In-memory lists behind the adapter. Each may hold server records, cached records and, at its
	 * head, the offline posts held in loc.
	 */
	private List<BabyRecord> records = new ArrayList<BabyRecord>();
	private List<BabyRecord> recordCours = new ArrayList<BabyRecord>();
	private List<BabyRecord> recordFoods = new ArrayList<BabyRecord>();
	public static final int REQ_REC_TRANSPORT = 2001;
	public static final int REQ_REC_DETAILS = 2002;
	public static final int REQ_REC_MSG_CENTER = 2003;

	/**
	 * isNeedClear is true for the first load and for pull-to-refresh, and false for load-more.
	 * Either a true value or the list's refresh flag clears the list before the new page is added.
	 */
	private void getData(boolean isNeedClear) {

		if (Config.userInfo == null || Config.userInfo.babyInfo == null)
			return;

		// Picks the counter of the current list. Example: after two load-mores in food, pageFood
		// is 3 and pageNo is sent as "3".
		int p = page;
		switch (mListType) {
		case LIST_TYPE_FOOD:
			p = pageFood;
			break;
		case LIST_TYPE_COURSE:
			p = pageCour;
			break;
		}

		// All is sent as an empty itemType; food and course are sent as "2" and "3".
		String type = mListType + "";
		if (mListType == LIST_TYPE_ALL) {
			type = "";
		}

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/space!query.action");
		params.put("pageNo", p + "");
		params.put("pageSize", size + "");
		params.put("lastTime", "");
		params.put("itemType", type);

		// The callbacks below treat reqId as a list type code, so a page is routed by the type it
		// was requested for.
		request(mListType, false, params, BabyRecordsBean.class, new OnReqBackListener() {

			public void onReqSuccess(final int reqId, ResultBean res) {

				// 刷新成功
				mView.list.setRefreshTime(DateUtils.getListRefreshTime());
				mView.list.stopLoadMore();
				mView.list.stopRefresh();

				synchronized (mAct) {
					try {

						Config.userInfo.babyInfo.setClassSpaceItem(0);

						BabyRecordsBean bean = (BabyRecordsBean) res;
						final List<BabyRecord> data = bean.getData();
						// Load-more is turned off when the server answers "没有数据" or sends an empty
						// page, and turned back on otherwise. onRefresh and btnS4 also turn it
						// back on.
						if (res.msg.equals("没有数据") || (data != null && data.size() == 0)) {
							mView.list.setPullLoadEnable(false);
						} else {
							mView.list.setPullLoadEnable(true);
						}

						switch (reqId) {
						case 0:
						case LIST_TYPE_ALL:
							if (mIsRefresh) {
								records.clear();
							} else {
								if (isNeedClear) {
									records.clear();
								}
							}
							if (data != null && data.size() > 0) {
								records.addAll(data);
							}

							zonesAdapter.setData(records);
							break;
						case LIST_TYPE_FOOD:
							if (mIsRefreshFood) {
								recordFoods.clear();
							} else {
								if (isNeedClear) {
									recordFoods.clear();
								}
							}
							if (data != null && data.size() > 0) {
								recordFoods.addAll(data);
							}
							zonesAdapter.setData(recordFoods);
							break;
						case LIST_TYPE_COURSE:// 课程
							if (mIsRefreshCour) {
								recordCours.clear();
							} else {
								if (isNeedClear) {
									recordCours.clear();
								}

							}
							if (data != null && data.size() > 0) {
								recordCours.addAll(data);
							}
							zonesAdapter.setData(recordCours);

							break;
						}

						// 数据加载成功后,刷新数据库
						new Thread() {

							@Override
							public void run() {
								cacheClassZoneTable.addAllData(data);
							}
						}.start();

						// onReqComplete clears every refresh flag, so a later page for any list is
						// appended unless isNeedClear is true.
						onReqComplete(reqId);

						// 展示网络数据成功后,在这里调用数据库加载设置本地的数据
						uploadAllLocData();
					} catch (Exception e) {
					}

				}
			}

			@Override
			public void onReqFail(int reqId, HtResp res) {
				super.onReqFail(reqId, res);
				// A failed load-more rolls back the counter it advanced (for example, page 3 back
				// to 2), so the next attempt asks for the same page. Refreshes and page 1 are left
				// as they are.
				if (reqId == LIST_TYPE_ALL && !mIsRefresh && page > 1)
					page--;
				else if (reqId == LIST_TYPE_FOOD && !mIsRefreshFood && pageFood > 1)
					pageFood--;
				else if (reqId == LIST_TYPE_COURSE && !mIsRefreshCour && pageCour > 1)
					pageCour--;
				onReqComplete(reqId);
			}

		});
	}

	/**
	 * Stops both list indicators and clears all three refresh flags, whichever list the response
	 * was for.
	 */
	protected void onReqComplete(int reqId) {
		mView.list.stopLoadMore();
		mView.list.stopRefresh();

		mIsRefresh = false;
		mIsRefreshFood = false;
		mIsRefreshCour = false;
	}

	@Override
	public void onRefresh() {
		switch (mListType) {
		case LIST_TYPE_ALL:
			page = 1;
			mIsRefresh = true;
			break;
		case LIST_TYPE_FOOD:
			pageFood = 1;
			mIsRefreshFood = true;
			break;
		case LIST_TYPE_COURSE:
			pageCour = 1;
			mIsRefreshCour = true;
			break;
		}
		mView.list.setPullLoadEnable(true);
		getData(true);
	}

	@Override
	public void onLoadMore() {

		switch (mListType) {
		case LIST_TYPE_ALL:
			page++;
			mIsRefresh = false;
			break;
		case LIST_TYPE_FOOD:
			pageFood++;
			mIsRefreshFood = false;
			break;
		case LIST_TYPE_COURSE:
			pageCour++;
			mIsRefreshCour = false;
			break;
		}
		getData(false);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_REC_TRANSPORT:// 上传数据,发送数据,不论成功还是失败,都要刷新离线数据,保证本地数据不会丢失
			uploadAllLocData();

			break;
		case REQ_REC_DETAILS:// 详情界面返回
			if (resultCode == 200) {// 修改数据处理成功,
				// Result 200 means the record was edited on the details screen. The returned
				// record replaces the one with the same itemId in the current list.
				BabyRecord serializableExtra2 = (BabyRecord) data.getSerializableExtra("res_2_rec_list");

				switch (mListType) {
				case LIST_TYPE_ALL:// 将找到的该条数据替换
					dealLocListData(records, serializableExtra2);
					break;
				case LIST_TYPE_FOOD:// 将找到的该条数据替换
					dealLocListData(recordFoods, serializableExtra2);
					break;
				case LIST_TYPE_COURSE:// 将找到的该条数据替换
					dealLocListData(recordCours, serializableExtra2);
					break;
				}

				notifyAdapter(mListType);
			} else if (resultCode == 201) {// 数据被删除

				// Result 201 means the record was deleted. The first entry with the same itemId is
				// removed from the current list, and the record is then removed from the cache
				// table.
				BabyRecord serializableExtra2 = (BabyRecord) data.getSerializableExtra("res_2_rec_list");

				int p = -1;
				switch (mListType) {
				case LIST_TYPE_ALL:

					for (int i = 0; i < records.size(); i++) {
						BabyRecord lItem = records.get(i);
						if (serializableExtra2.getItemId().equals(lItem.getItemId())) {
							p = i;
							break;
						}
					}

					if (p != -1) {
						records.remove(p);
					}

					break;
				case LIST_TYPE_FOOD:

					for (int i = 0; i < recordFoods.size(); i++) {
						BabyRecord lItem = recordFoods.get(i);
						if (serializableExtra2.getItemId().equals(lItem.getItemId())) {
							p = i;
							break;
						}
					}

					if (p != -1) {
						recordFoods.remove(p);
					}
					break;
				case LIST_TYPE_COURSE:

					for (int i = 0; i < recordCours.size(); i++) {
						BabyRecord lItem = recordCours.get(i);
						if (serializableExtra2.getItemId().equals(lItem.getItemId())) {
							p = i;
							break;
						}
					}

					if (p != -1) {
						recordCours.remove(p);
					}
					break;
				}
				notifyAdapter(mListType);
				// 删除之后,也要删除数据库中的数据
				cacheClassZoneTable.deleteRec(serializableExtra2);
			}
			break;
		case REQ_REC_MSG_CENTER:
			if (resultCode == 200) {
				notifyAdapter(mListType);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Redraws offline posts with showLoc and starts uploading them; a database error stops both.
	 * Each successful upload calls this again, so posts go out one after another until the publish
	 * table is empty.
	 */
	private void uploadAllLocData() {
		DbUtils dbUtils;
		try {
			dbUtils = showLoc();
			upload(dbUtils, findAll);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rows of the publish table from the last showLoc call, which upload reads right after.
	 */
	List<PublisBabyRecourdTable> findAll = null;

	/***
	 * 显示本地数据
	 * 
	 * @throws DbException
	 */
	private DbUtils showLoc() throws DbException {
		DbUtils dbUtils;
		// A new DbUtils is created on each call with the app database name and cache version, and
		// rows are read ordered by time.
		dbUtils = DbUtils.create(ClassZoneActivity.this, DbNameUtils.getDbName(ClassZoneActivity.this), CacheDbHelper.dbVersion);
		findAll = dbUtils.findAll(Selector.from(PublisBabyRecourdTable.class).orderBy("time", true));
		// 布局中是否包含上次加进来的数据，包含则删除
		switch (mListType) {
		case 0:
		case LIST_TYPE_ALL:
			records.removeAll(loc);
			break;
		case LIST_TYPE_FOOD:
			recordFoods.removeAll(loc);
			break;
		case LIST_TYPE_COURSE:
			recordCours.removeAll(loc);
			break;
		}

		// loc is rebuilt from scratch so it holds exactly this call's posts, ready to be removed
		// on the next call.
		loc.clear();

		if (findAll != null) {

			for (PublisBabyRecourdTable babyRecourdTable : findAll) {

				// Each row's stored JSON request becomes a display record marked deletable, with
				// actions shown and spaceType 1. Comment and delete calls on it therefore use the
				// children-growing-space endpoints.
				PublisBabyRecourdRequest request = JSONObject.parseObject(babyRecourdTable.requestJson, PublisBabyRecourdRequest.class);

				BabyRecordsBean.BabyRecord baby = new BabyRecord();
				baby.canDelete = true;
				baby.isActionShow = true;// 可以展示阅读量，点赞，评论
				baby.spaceType = 1;// 离线数据都是能编辑的本地内容
				baby.videos = request.video;
				baby.setPics(request.upload);
				baby.uuid = request.uuid;

				// The current user is copied through a JSON round trip, so renaming the copy to
				// "我" leaves Config.userInfo unchanged. onClick treats "我" as the current user.
				String json = JSONObject.toJSONString(Config.userInfo);
				UserInfo createUser = JSON.parseObject(json, UserInfo.class);
				createUser.setDisplayName("我");
				baby.setCreateUser(createUser);

				baby.setItemCreateTime(request.createTime);
				baby.setPics(request.upload);
				baby.setItemContent(request.textContent);

				loc.add(baby);
			}
			switch (mListType) {
			case 0:
			case LIST_TYPE_ALL:
				// Offline posts go to the head of the current list, in table order.
				records.addAll(0, loc);
				break;
			case LIST_TYPE_FOOD:
				recordFoods.addAll(0, loc);
				break;
			case LIST_TYPE_COURSE:
				recordCours.addAll(0, loc);
				break;
			}
		}
		notifyAdapter(mListType);
		return dbUtils;
	}

	List<BabyRecord> loc = new ArrayList<BabyRecord>();

	/**
	 * Uploads one offline post: the last row of findAll. The request carries the video list when
	 * it is non-empty, otherwise the picture list, never both.
	 */
	private void upload(final DbUtils dbUtils, List<PublisBabyRecourdTable> findAll) {
		if (findAll != null && findAll.size() > 0) {// 上传缓存数据
			PublisBabyRecourdRequest request = JSONObject.parseObject(findAll.get(findAll.size() - 1).requestJson, PublisBabyRecourdRequest.class);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action", "/space/children-growing-space-item!create.action");
			params.put("model.textContent", request.textContent);
			params.put("uuid", request.uuid);
			params.put("childId", request.childId);
			params.put("scope", request.scope);
			if (request.video != null && request.video.size() > 0) {
				params.put("video", request.video);
			} else if (request.upload != null && request.upload.size() > 0) {
				params.put("upload", request.upload);
			}

			// Only the success callback is handled here. When it returns a record, that record is
			// cached and put at the head of the current list, and the publish row with its uuid is
			// deleted. uploadAllLocData then redraws the offline posts and sends the next one.
			// Example: with three rows waiting, three requests go out in turn, each after the
			// previous one succeeded.
			request(false, params, BabyRecordsBean.class, new OnReqBackListener() {

				@Override
				public void onReqSuccess(int id, ResultBean res) {
					BabyRecordsBean bean = (BabyRecordsBean) res;
					List<BabyRecord> data = bean.getData();
					if (data != null && data.size() > 0) {
						final BabyRecord babyRecord = data.get(0);
						cacheClassZoneTable.addData(babyRecord);
						switch (mListType) {
						case 0:
						case LIST_TYPE_ALL:
							records.add(0, babyRecord);
							break;
						case LIST_TYPE_FOOD:
							recordFoods.add(0, babyRecord);
							break;
						case LIST_TYPE_COURSE:
							recordCours.add(0, babyRecord);
							break;
						}

						try {
							System.out.println("上传成功===" + babyRecord.getItemContent() + ";uuid===" + babyRecord.uuid);
							dbUtils.delete(PublisBabyRecourdTable.class, WhereBuilder.b("uuid", "=", babyRecord.uuid));

							// 删除后 再次上传离线数据
							uploadAllLocData();

						} catch (DbException e) {
							e.printStackTrace();
						}
					}

				}
			});
		}
	}

	/**
	 * 在列表中找到与回调回来的对象相同 itemId 的数据并替换
	 * 
	 * @param list
	 * @param baby
	 */
	private void dealLocListData(List<BabyRecord> list, BabyRecord baby) {
		// Replaces the first entry with the same itemId, keeping its position. A record with an
		// empty itemId matches nothing, and the list is unchanged.
		int p = -1;
		for (int i = 0; i < list.size(); i++) {
			BabyRecord lItem = list.get(i);
			if (!TextUtils.isEmpty(baby.getItemId())) {
				if (baby.getItemId().equals(lItem.getItemId())) {
					p = i;
					break;
				}
			}
		}
		if (p != -1) {
			list.remove(p);
			list.add(p, baby);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch down, closes the selector when the touch falls outside its vertical band and
		// hides the comment editor when the touch is above its panel. Either case consumes the
		// touch, so the list underneath does not react.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			boolean b = false;
			if (spinner.getVisibility() == View.VISIBLE) {
				int[] location = new int[2];
				spinner.getLocationOnScreen(location);
				// The band runs from the panel's screen y plus getTop() to its screen y plus
				// getBottom(); x is not checked.
				if (ev.getRawY() < location[1] + spinner.getTop() || ev.getRawY() > location[1] + spinner.getBottom()) {
					clickRightBtn(-1);
					b = true;
				}
			}

			if (bottomEditManager.isShow()) {
				int[] location = new int[2];
				bottomEditManager.llMod.getLocationOnScreen(location);
				// A touch inside or below the editor panel keeps the editor open and the publish
				// button hidden. With no editor open, the publish button is shown.
				if (ev.getRawY() < location[1]) {
					bottomEditManager.hide();
					findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
					b = true;
				} else {
					findViewById(R.id.iobtn03).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
			}
			if (b) {
				return b;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Deletes a whole record after confirmation. Any non-null response removes the record from all
	 * three lists and shows the server message when there is one. Only code "100" rebinds the
	 * adapter and removes the record from the cache table by itemId.
	 */
	public void deleteItem(final BabyRecord value) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle("提示").setMessage("确定删除吗？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> params = new HashMap<String, Object>();
				if (value.spaceType != 2) {
					params.put("url_action", "/space/children-growing-space-item!delete.action");
				} else {
					params.put("url_action", "/space/class-space-item!delete.action");
				}

				params.put("itemIds", value.getItemId());
				request(true, params, ResultBean.class, new OnReqBackListener() {

					@Override
					public void onReqSuccess(int id, ResultBean res) {

						if (res != null) {
							ClassZoneActivity.this.recordCours.remove(value);
							ClassZoneActivity.this.recordFoods.remove(value);
							ClassZoneActivity.this.records.remove(value);
							if (!TextUtils.isEmpty(res.msg)) {
								toast(res.msg);
							}
							if (res.code.equals("100")) {
								switch (mListType) {
								case LIST_TYPE_ALL:
									zonesAdapter.setData(records);
									break;
								case LIST_TYPE_FOOD:
									zonesAdapter.setData(recordFoods);
									break;
								case LIST_TYPE_COURSE:
									zonesAdapter.setData(recordCours);
									break;
								}
								cacheClassZoneTable.delData(value.getItemId());
							}
						}
					}

				});

			}
		}).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (update_pic) {// true则为修改
			// 获取到原数据里面的 BabyRecordsBean，替换 图片
			if (position != -1) {
				// The same position is read from whichever list is current, so it must index that
				// list.
				switch (mListType) {
				case LIST_TYPE_ALL:
					BabyRecordsBean.BabyRecord babyRecordAll = records.get(position);
					babyRecordAll.setPics(null);
					babyRecordAll.setPics(updatePic);
					records.set(position, babyRecordAll);
					break;
				case LIST_TYPE_FOOD:
					// The food list reads index position, like the other lists.
					BabyRecordsBean.BabyRecord babyRecordFoods = recordFoods.get(position);
					babyRecordFoods.setPics(null);
					babyRecordFoods.setPics(updatePic);
					recordFoods.set(position, babyRecordFoods);
					break;
				case LIST_TYPE_COURSE:
					BabyRecordsBean.BabyRecord babyRecordCours = recordCours.get(position);
					babyRecordCours.setPics(null);
					babyRecordCours.setPics(updatePic);
					recordCours.set(position, babyRecordCours);
					break;
				}
				notifyAdapter(mListType);
			}
			// The handoff is reset even when position is -1, so an old edit is not applied on a
			// later resume.
			update_pic = false;
			position = -1;
			updatePic = null;
		}

	}

}
