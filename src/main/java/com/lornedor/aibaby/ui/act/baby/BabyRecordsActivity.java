/*
 * Shows the current baby's growth records as a paged list, loaded from the server, cached in a
 * local table and shown together with posts still waiting to be uploaded. setListener wires the
 * adapter to the shared records list and calls fillViewData. fillViewData asks getData for page
 * one and, while the list is still empty, fills it from the cache. Each successful page goes
 * through onLoadSuccess, which merges it into records, and then uploadAllLocData, which puts
 * placeholders for queued posts at the top and makes upload send one of them. Comment replies,
 * comment deletion and record deletion change records in place and then refresh the adapter.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.database.CacheBabyRecordsTable;
import com.lornedor.aibaby.database.DbNameUtils;
import com.lornedor.aibaby.database.PublisBabyRecourdRequest;
import com.lornedor.aibaby.database.PublisBabyRecourdTable;
import com.lornedor.aibaby.database.base.CacheDbHelper;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.BabyRecordsBean;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.adapter.BabyRecordsAdapter;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BabyRecordsActivity extends MyBaseActivity implements LVUDRefresh.IXListViewListener {

	/**
	 * One-based page number. onRefresh resets it to 1, onLoadMore increments it, and a failed
	 * load-more rolls it back.
	 */
	private int page = 1;// 当前页
	/**
	 * Sent as pageSize, so each request returns at most two records.
	 */
	private int size = 2;// 页大小

	private SecondView mView;
	private BabyRecordsAdapter adapter;
	private CacheBabyRecordsTable recordsTable;

	private View spinner;
	/**
	 * The adapter holds this same list, so every change here must be followed by
	 * notifyDataSetChanged. It holds server records plus the placeholders from loc, which sit at
	 * the front.
	 */
	private LinkedList<BabyRecord> records = new LinkedList<BabyRecord>();
	/**
	 * While true, the next successful page replaces records instead of appending to it.
	 * stopListStatus sets it back to false after every request.
	 */
	private boolean mIsRefresh = true;

	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int REQ_PUBLISH_NEW_REC = 2001;// 发布新记录
	public static final int REQ_REC_DETAILS = 2002;// 详情评论
	public static final int REQ_REC_MSG_CENTER = 2003;// 消息中心
	private BottomEditManager bottomEditManager;

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new SecondView(mAct);
		setContentView(mView.view);
		firstShowHelpTip(R.id.iv_help_tip,
				R.drawable.help_baby_records);
		topManager.init("成长记录", R.drawable.btn_arrow_green_down);

		spinner = inflate(R.layout.layout_head_spinner_records);
		spinner.findViewById(R.id.btnS1).setOnClickListener(this);
		mView.rlList.addView(spinner, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Kept INVISIBLE rather than GONE because clickRightBtn only opens the spinner when it
		// sees INVISIBLE. A GONE spinner would be hidden again on the first click.
		spinner.setVisibility(View.INVISIBLE);

		bottomEditManager = new BottomEditManager(mAct);
		recordsTable = new CacheBabyRecordsTable(mAct);

	}

	/**
	 * Nothing happens when records already has content, so onRestart does not reload a list that
	 * is still filled. mIsRefresh is set first so the server page replaces any cached rows added
	 * just below.
	 */
	private void fillViewData() {
		if (Config.userInfo.babyInfo == null) {
			mView.setVisibility(View.VISIBLE);
		} else {
			mView.setVisibility(View.GONE);
			if (records.size() == 0) {
				mIsRefresh = true;
				getData(true);
				// Still empty when getData returns, since the reply comes back through a callback.
				// The cached copy from recordsTable fills the gap, and queued local posts are
				// merged and uploaded.
				if (records.size() == 0) {
					try {
						List<BabyRecord> list = recordsTable.find();
						if (list != null) {
							records.addAll(list);
							adapter.notifyDataSetChanged();
						}
						uploadAllLocData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Public statics that another screen sets. onResume then copies updatePic onto
	 * records[position] and resets both flags, so the patch runs only once.
	 */
	public static int position = -1;
	public static boolean update_pic = false;
	/**
	 * Holds the record whose comment is being deleted, so the dialog callback in deleteComment can
	 * reach it after the user confirms.
	 */
	BabyRecord babyRecord;
	public static ArrayList<Picture> updatePic = null;

	@Override
	protected void onResume() {
		super.onResume();
		if (update_pic) {
			if (position != -1) {
				BabyRecord babyRecord = records.get(position);
				babyRecord.setPics(updatePic);
			}
			update_pic = false;
			position = -1;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		fillViewData();
	}

	@Override
	public void setListener() {
		super.setListener();
		// The publish button is shown here. It is hidden whenever the bottom edit bar opens and
		// shown again when the bar closes.
		findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
		setClicker(R.id.ibtnMore, R.id.btnComplete, R.id.rlVisitors,
				R.id.rlSupport, R.id.rlComment, R.id.rlPartner,
				R.id.btnComplete, R.id.iobtn03);

		// The adapter must exist before fillViewData runs, because fillViewData may call
		// notifyDataSetChanged.
		adapter = new BabyRecordsAdapter(mAct, records);
		mView.list.setAdapter(adapter);
		mView.list.setOnItemClickListener(new MyOnItemClicker());
		mView.list.setPullLoadEnable(true);
		mView.list.setXListViewListener(this);
		mView.list.setRefreshStatus();
		fillViewData();
		getSumary();
	}

	private void getSumary() {
	}

	/**
	 * Does nothing until Config.userInfo.babyInfo is set. The request uses id 1, which the success
	 * callback checks before casting.
	 */
	private void getData(boolean show) {
		if (Config.userInfo.babyInfo != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action",
					"/space/children-growing-space-item!query.action");
			params.put("pageNo", page + "");
			params.put("pageSize", size + "");
			params.put("lastTime", "");
			params.put("childId", Config.userInfo.babyInfo.getId() + "");

			request(1, false, params, BabyRecordsBean.class,
					new OnReqBackListener() {
						@Override
						public void onReqSuccess(int reqId, ResultBean res) {
							if (reqId == 1) {
								BabyRecordsBean bean = (BabyRecordsBean) res;
								// Load-more stays off once the server reports no data or returns
								// an empty page. Only onRefresh turns it back on.
								if (res.msg.equals("没有数据")) {
									mView.list.setPullLoadEnable(false);
								} else if (bean.getData() == null
										|| bean.getData().size() == 0) {
									mView.list.setPullLoadEnable(false);
								}
								onLoadSuccess(bean);
							}
						}

						@Override
						public void onReqFail(int reqId, HtResp res) {
							// Undoes the page++ from onLoadMore so the next pull asks for the same
							// page again. A failed refresh leaves page at 1.
							if (!mIsRefresh && page > 1) {
								page--;
							}
							stopListStatus();
						}
					});
		}
	}

	/**
	 * A refresh clears records first; a load-more appends. For example, page 2 adds up to two
	 * records after the existing ones. uploadAllLocData then puts the local placeholders back at
	 * the top. The cache write runs on a separate thread so the database work stays off the UI
	 * thread.
	 */
	private void onLoadSuccess(BabyRecordsBean bean) {
		final List<BabyRecord> data = bean.getData();
		if (data != null) {
			if (mIsRefresh) {
				records.clear();
			}
			records.addAll(data);
			uploadAllLocData();
			new Thread() {
				@Override
				public void run() {
					recordsTable.addAllData(data);
				}
			}.start();
		}
		// Runs even when data is null, so the list's refresh and load-more indicators always stop.
		stopListStatus();
	}

	private class MyOnItemClicker implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	}

	private void stopListStatus() {
		mIsRefresh = false;
		mView.list.stopRefresh();
		mView.list.stopLoadMore();
		mView.list.setRefreshTime(DateUtils.getListRefreshTime());
	}

	/**
	 * Picks an action for a tapped comment. With a target user whose display name is "我" it
	 * deletes the comment. With any other name, or an empty name, it opens a reply. With a null
	 * target it deletes.
	 */
	public void onClick(int itemPosition, int commentPosition, BabyRecord value,
			UserInfo toUser) {
		if (toUser != null) {// 回复评论
			if (!TextUtils.isEmpty(toUser.getDisplayName())) {
				if (!toUser.getDisplayName().equals("我")) {
					replay(value, toUser);
				} else {
					deleteComment(itemPosition, commentPosition, false);
				}
			} else {
				replay(value, toUser);
			}
		} else {// 删除评论
			deleteComment(itemPosition, commentPosition, false);
		}
	}

	/**
	 * Sends the delete with request id 10000 on its own HtReqPostThread and counts code "100" as
	 * success. With isPraise set, it removes the first praise whose user is shown as "我".
	 * Otherwise it removes the comment at commentPosition. Both callers in this class pass false.
	 */
	public void deleteComment(final int itemPosition,
			final int commentPosition, boolean isPraise2) {
		babyRecord = records.get(itemPosition);
		final boolean isPraise = isPraise2;

		new AlertDialog.Builder(mAct).setTitle("提示").setMessage("确定删除该条评论吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 请求数据
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("url_action",
								"/space/children-growing-space-comment!delete.action");
						params.put("commentIds",
								babyRecord.getComments().get(commentPosition)
										.getId());

						HtReq mHtReq = new HtReq();
						mHtReq.params = params;
						mHtReq.reqId = 10000;
						HtCallBack callBack = new HtCallBack() {

							@Override
							public void onSuccess(HtResp resp, int reqId) {
								PromptUtils.disReqDlog();
								if ("100".equals(((ResultBean) resp.bean).getCode())) {
									if (isPraise) {
										toast("取消赞成功");
									} else {
										toast("评论已删除");
									}
									if (isPraise) {
										ArrayList<Comment> praises = babyRecord
												.getPraises();
										int position = -1;
										for (int i = 0; i < praises.size(); i++) {
											Comment p = praises.get(i);
											if (p.getUser().getDisplayName()
													.equals("我")) {
												position = i;
												break;
											}
										}
										if (position != -1) {
											praises.remove(position);
										}
										babyRecord.setPraises(praises);
									} else {
										ArrayList<Comment> praises = babyRecord
												.getComments();
										praises.remove(commentPosition);
										babyRecord.setComments(praises);
									}
									// Writes the changed record back to the cache so a later cache
									// load does not bring the removed comment back.
									recordsTable.updateRecord(babyRecord);
									adapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onFail(HtResp resp, int reqId) {
								super.onFail(resp, reqId);
							}
						};

						HtReqPostThread thread = new HtReqPostThread(mAct,
								mHtReq, ResultBean.class, callBack);
						thread.start();
					}
				}).show();

	}

	/**
	 * Opens the bottom edit bar with a reply hint and hides the publish button while the bar is
	 * open. On send, the text is converted by EmojiParseUtils and rejected if empty. Otherwise the
	 * bar closes and the adapter posts the text with toUser's id as the reply target.
	 */
	private void replay(final BabyRecord value, final UserInfo toUser) {
		bottomEditManager.show(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = EmojiParseUtils.sendToServer(
						bottomEditManager.etCon.getText().toString(), mAct);
				if (isNull(content)) {
					toast("评论内容不能空");
				} else {
					bottomEditManager.hide();
					System.out.println("1-v");
					findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
					adapter.dealActionPraise(value, false, toUser.getUserId(),
							content);
				}
			}
		}, "回复" + toUser.getDisplayName());
		System.out.println("1-g");
		findViewById(R.id.iobtn03).setVisibility(View.GONE);
	}

	/**
	 * Does the same as replay for a top-level comment: the hint is "评论" and the adapter gets no
	 * reply target.
	 */
	public void onClick(final BabyRecord value) {
		bottomEditManager.show(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = EmojiParseUtils.sendToServer(
						bottomEditManager.etCon.getText().toString(), mAct);
				if (isNull(content)) {
					toast("评论内容不能空");
				} else {
					bottomEditManager.hide();
					System.out.println("2-v");
					findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
					adapter.dealActionPraise(value, false, "", content);
				}
			}
		}, "评论");
		System.out.println("2-g");
		findViewById(R.id.iobtn03).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnComplete:
			jump(BabyDetailInfoEditActivity.class);
			finish();
			break;
		case R.id.ibtnRight:
			clickRightBtn();
			break;
		case R.id.btnS1:// 评论
			int count = Config.userInfo.babyInfo.getGrowingSpaceComment();
			Intent intent = new Intent().setClass(mAct, MessageCenterActivity.class);
			intent.putExtra("msg_type", 1).putExtra("BASE_INTENT_DATA",count>0);
			jumpResult(intent, REQ_REC_MSG_CENTER);
			clickRightBtn();
			break;
		case R.id.iobtn03:// 发微博
			Intent intent2 = new Intent(this, BabyRecordPubActivity.class);
			intent2.putExtra("BASE_INTENT_DATA",false);
			startActivityForResult(intent2, REQ_PUBLISH_NEW_REC);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the header spinner with a 200 ms slide. Opening moves it from one full height above
	 * its place down to its place; closing reverses that.
	 */
	private void clickRightBtn() {
		if (spinner.getVisibility() == View.INVISIBLE) {
			spinner.setVisibility(View.VISIBLE);
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
			animation.setDuration(200);
			spinner.startAnimation(animation);
		} else {
			spinner.setVisibility(View.INVISIBLE);
			TranslateAnimation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
			animation.setDuration(200);
			spinner.startAnimation(animation);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			boolean handled = false;
			if (spinner.getVisibility() == View.VISIBLE) {
				int[] location = new int[2];
				spinner.getLocationOnScreen(location);
				if (ev.getRawY() >= spinner.getTop() + location[1]
						&& ev.getRawY() <= spinner.getBottom() + location[1]) {

				} else {
					clickRightBtn();
					handled = true;
				}
			}
			if (bottomEditManager.isShow()) {
				int[] location = new int[2];
				bottomEditManager.llMod.getLocationOnScreen(location);
				if (ev.getRawY() < location[1]) {
					bottomEditManager.hide();
					findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
					handled = true;
				} else {
					findViewById(R.id.iobtn03).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.iobtn03).setVisibility(View.VISIBLE);
			}
			// The touch that closed a popup is consumed, so it does not also land on the list
			// underneath.
			if (handled) {
				return handled;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onRefresh() {
		page = 1;
		mIsRefresh = true;
		// Turns load-more back on, since an earlier empty page may have turned it off.
		mView.list.setPullLoadEnable(true);
		getData(false);
	}

	@Override
	public void onLoadMore() {
		// The page is raised before the request is sent. onReqFail lowers it again if the request
		// fails.
		page++;
		mIsRefresh = false;
		getData(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a publish returns 200, uploadAllLocData picks up whatever rows are now in
		// PublisBabyRecourdTable.
		switch (requestCode) {
		case REQ_PUBLISH_NEW_REC:
			if (resultCode == 200) {
				try {
					uploadAllLocData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQ_REC_DETAILS:
			// The returned record is matched by itemId. A result of 200 or 202 replaces it in
			// place, and 201 removes it. Missing data, such as a null intent, throws inside the
			// try and is ignored.
			try {
				BabyRecord rec = (BabyRecord) data
						.getSerializableExtra("res_2_rec_list");
				int pos = -1;
				for (int i = 0; i < records.size(); i++) {
					if (records.get(i).getItemId().equals(rec.getItemId())) {
						pos = i;
						break;
					}
				}

				if (resultCode == 200) {
					if (pos != -1) {
						records.remove(pos);
						records.add(pos, rec);
						adapter.notifyDataSetChanged();
					}
				} else if (resultCode == 202) {
					if (pos != -1) {
						records.remove(pos);
						records.add(pos, rec);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (resultCode == 201 && pos != -1) {
						records.remove(pos);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
			}
			break;
		case REQ_REC_MSG_CENTER:
			if (resultCode == 200) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The placeholders built by the last uploadAllLocData call. They are kept so the next call can
	 * remove exactly those entries from records before building new ones.
	 */
	List<BabyRecord> loc = new ArrayList<BabyRecord>();

	/**
	 * 上传本地数据
	 */
	private void uploadAllLocData() {
		DbUtils dbUtils = DbUtils.create(this, DbNameUtils.getDbName(this),
				CacheDbHelper.dbVersion);
		List<PublisBabyRecourdTable> findAll = null;
		try {
			// Loads every queued post, ordered by the time column with the order flag set to true.
			findAll = dbUtils.findAll(Selector
					.from(PublisBabyRecourdTable.class).orderBy("time", true));
			if (findAll != null) {
				/* 上传完上面去掉上次地缓存数据 */
				records.removeAll(loc);
				loc.clear();

				for (PublisBabyRecourdTable babyRecourdTable : findAll) {
					PublisBabyRecourdRequest request = JSONObject.parseObject(
							babyRecourdTable.requestJson,
							PublisBabyRecourdRequest.class);
					// Each queued row becomes a placeholder that can be deleted and shows its
					// action bar. Its creator is a copy of Config.userInfo made by a JSON round
					// trip, so renaming it to "我" leaves the shared user object unchanged.
					BabyRecord babyRecord = new BabyRecord();
					babyRecord.canDelete = true;
					babyRecord.isActionShow = true;
					babyRecord.spaceType = 1;
					babyRecord.videos = request.video;
					babyRecord.uuid = request.uuid;
					String json = JSONObject.toJSONString(Config.userInfo);
					UserInfo createUser = JSON.parseObject(json, UserInfo.class);
					createUser.setDisplayName("我");
					babyRecord.setCreateUser(createUser);
					babyRecord.setItemCreateTime(request.createTime);
					babyRecord.setPics(request.upload);
					babyRecord.setItemContent(request.textContent);
					loc.add(babyRecord);
				}
				// The new placeholders go in front of the server records, in query order.
				records.addAll(0, loc);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		/* 上传 */
		upload(dbUtils, findAll);

		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends only the last row of findAll. Video is sent in preference to pictures. On success, the
	 * first returned record replaces every entry with the same itemId and goes to the top. The
	 * sent row is deleted by uuid, and uploadAllLocData runs again, which swaps in fresh
	 * placeholders and sends the next row. So three queued posts become three requests, one after
	 * another. A row is deleted only on success, so otherwise it stays queued for the next call.
	 */
	private void upload(final DbUtils dbUtils,
			List<PublisBabyRecourdTable> findAll) {
		if (findAll != null && findAll.size() > 0) {
			PublisBabyRecourdRequest request = JSONObject.parseObject(findAll
					.get(findAll.size() - 1).requestJson,
					PublisBabyRecourdRequest.class);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action",
					"/space/children-growing-space-item!create.action");
			params.put("model.textContent", request.textContent);
			params.put("uuid", request.uuid);
			params.put("childId", request.childId);
			params.put("scope", request.scope);
			if (request.video != null && request.video.size() > 0) {
				params.put("video", request.video);
			} else if (request.upload != null && request.upload.size() > 0) {
				params.put("upload", request.upload);
			}
			request(false, params, BabyRecordsBean.class,
					new OnReqBackListener() {
						@Override
						public void onReqSuccess(int reqId, ResultBean res) {
							BabyRecordsBean bean = (BabyRecordsBean) res;
							List<BabyRecord> data = bean.getData();
							if (data != null && data.size() > 0) {
								/* 上传成功刷新 */
								BabyRecord babyRecord = data.get(0);
								// 同一条可能被上传了几次（服务器按uuid认作一条）：列表里只留一份
								for (int i = records.size() - 1; i >= 0; i--)
									if (babyRecord.getItemId().equals(records.get(i).getItemId()))
										records.remove(i);
								records.add(0, babyRecord);
								try {
									System.out
											.println("上传成功===" + babyRecord.getItemContent() + ";uuid===" + babyRecord.uuid);
									dbUtils.delete(PublisBabyRecourdTable.class,WhereBuilder.b("uuid", "=", babyRecord.uuid));
									uploadAllLocData();
								} catch (DbException e) {
									e.printStackTrace();
								}
							}

						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open edit bar and is consumed. Otherwise the base class handles it.
		if (isKeyBackDown(keyCode, event)) {
			if (bottomEditManager.isShow()) {
				bottomEditManager.hide();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * After confirmation, deletes the record on the server. On code "100" it removes the record
	 * from the list and the cache and shows the server's message if there is one. A null result
	 * changes nothing.
	 */
	public void deleteItem(final BabyRecord value) {
		new AlertDialog.Builder(mAct).setTitle("提示").setMessage("确定删除吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("url_action",
								"/space/children-growing-space-item!delete.action");
						params.put("itemIds", value.getItemId());
						request(true, params, ResultBean.class,
								new OnReqBackListener() {
									@Override
									public void onReqSuccess(int reqId,
											ResultBean res) {
										if (res == null) {

										} else if (res.code.equals("100")) {
											records.remove(value);
											if (!TextUtils.isEmpty(res.msg)) {
												toast(res.msg);
											}
											adapter.notifyDataSetChanged();
											recordsTable.delData(value
													.getItemId());
										}
									}
								});
					}
				}).show();
	}

}
