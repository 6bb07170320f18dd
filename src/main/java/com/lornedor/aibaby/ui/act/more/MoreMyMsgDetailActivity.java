/*
 * Shows the signed-in parent's profile card and lets the user edit it, keeping the shared
 * Config.userInfo object and its saved JSON copy in step with each change. The screen first fills
 * from Config.userInfo, then refreshes from a server fetch that only updates the displayed fields.
 * Tapping a row opens MoreMyMsgEditAvtivity with a field type code, and the returned value comes
 * back through onActivityResult. The avatar row goes through PhotoUtilsFinal and then an upload. A
 * grid lists the user's children, with one extra trailing cell that opens the baby edit screen.
 */
package com.lornedor.aibaby.ui.act.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.LoginBean;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoActivity;
import com.lornedor.aibaby.ui.act.baby.BabyDetailInfoEditActivity;
import com.lornedor.aibaby.ui.view.MineInfoView;
import com.lornedor.aibaby.utils.MyViewUtils;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.Prefer;
import fwork.base.MyBaseAdapter;
import fwork.net008.bean.ResultBean;
import fwork.utils.FileUtils;
import fwork.utils.PhotoUtilsFinal;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreMyMsgDetailActivity extends MyBaseActivity {

	/**
	 * Request code for the field edit screen; onActivityResult only applies a returned value under
	 * this code when the result code is 200.
	 */
	private static final int REQ_MODIFY_INFO = 3001;

	private MineInfoView mView;
	private PhotoUtilsFinal photoGetter;
	/**
	 * Reset on every click and set only by the avatar row, so photo helper results are handled
	 * only after an avatar pick was started.
	 */
	public boolean isChangeHeadPic = false;
	private File uploadFile;
	/**
	 * The most recently displayed info, either Config.userInfo or the server copy; it is the
	 * object sent to the edit screen.
	 */
	private UserInfo mUserInfo;
	private GridView grid;
	/**
	 * The same list reference held by Config.userInfo, so the click handler indexes the data the
	 * adapter shows.
	 */
	private List<UserChild> children;
	MyAdapter adapter;
	private View llMod;
	private EditText et;

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new MineInfoView(mAct);
		setContentView(mView.view);
		
		topManager.init("个人名片");
		llMod = getViewById(R.id.llMod);
		et = (EditText) getViewById(R.id.et);
		grid = (GridView) getViewById(R.id.grid);

		mView.llAvatar.setFocusable(true);
		mView.llAvatar.setFocusableInTouchMode(true);
		mView.llAvatar.requestFocus();
		
		// A sex-based default avatar is set first, so something shows while the remote image, if
		// any, loads over it.
		mView.ivAvatar
		.setImageResource(Config.userInfo.getSex() == 1 ? R.drawable.icon_avatar_dad_pic
				: R.drawable.icon_avatar_mammy_pic);
		mView.llNick.setVisibility(View.GONE);

		ViewUtils
				.setImage(mView.ivAvatar, StrUtils.getNotNull(
						Config.userInfo.getImgSmallUrl(),
						Config.userInfo.getImgUrl()),
						Config.userInfo.getImgType());
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.llNick, R.id.llName, R.id.llAvatar, R.id.llErWeiMa,
				R.id.llId, R.id.llSex, R.id.llAge, R.id.llHobby,
				R.id.llLocation, R.id.llSign,R.id.btnSave);
		// The grid and fields are filled here from local data before getData replaces the
		// displayed values with the server's.
		children = Config.userInfo.getChildren();
		adapter = new MyAdapter(mAct, children);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new MyItemer());
		initData(Config.userInfo);

		getData();
	}

	/**
	 * Fetches the parent's info and shows only the first entry; an empty or null list leaves the
	 * local values on screen, and Config.userInfo is not changed.
	 */
	private void getData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/space!parentInfo.action");
		params.put("userId", Config.userInfo.getId());
		request(params, LoginBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				LoginBean bean = (LoginBean) res;
				List<UserInfo> datas = bean.getData();
				if (datas != null && datas.size() > 0) {
					UserInfo info = datas.get(0);
					if (info != null) {
						initData(info);
					}
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		isChangeHeadPic = false;
		// Type 1 is the fallback for the nickname row and any id not matched; it tells the edit
		// screen which field to edit and comes back unchanged as extra "t".
		int type = 1;
		switch (v.getId()) {
		case R.id.llName:
			type = 2;
			break;
		case R.id.llId:
			type = 3;
			break;
		case R.id.llErWeiMa:
			return;
		case R.id.llAvatar:
			isChangeHeadPic = true;
			selAvatar();
			return;
		case R.id.llSex:
			return;
		case R.id.llAge:
			type = 4;
			break;
		case R.id.llHobby:
			type = 5;
			break;
		case R.id.llLocation:
			return;
		case R.id.llSign:
			type = 6;
			break;
		// Save only closes the inline edit panel and hides the keyboard for its text field;
		// nothing is sent from here.
		case R.id.btnSave:
			llMod.setVisibility(View.GONE);
		     InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		      imm.hideSoftInputFromWindow(et.getWindowToken(), 0);  
			return;
		default:
			break;
		}

		Bundle b = new Bundle();
		b.putInt("t", type);
		b.putSerializable("BASE_INTENT_DATA", mUserInfo);
		jumpResultData(MoreMyMsgEditAvtivity.class, REQ_MODIFY_INFO, b);
	}

	private void selectSex() {

		new AlertDialog.Builder(mAct).setTitle("选择性别")
				.setItems(new String[] { "男", "女" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveSexInfo("sex", which + 1, 1);
						ViewUtils.setText(mView.tvSex, which == 0 ? "男" : "女",
								MoreMyMsgDetailActivity.this);
					}
				}).show();
	}

	/**
	 * Sends one key and value to the parent edit endpoint; only when saveLocal is 1 is the value
	 * also written to Config.userInfo and persisted. The dialog maps item 0 to sex 1 and item 1 to
	 * sex 2, which the display shows as 男 and 女.
	 */
	protected void saveSexInfo(String key, final int value,
			final int saveLocal) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/space!editParentInfo.action");
		params.put(key, value);

		request(params, ResultBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				if (saveLocal == 1) {
					Config.userInfo.setSex(value);
					saveNewInfo(Config.userInfo);
				}
				toast("保存成功");
			}
		});
	}

	/**
	 * The helper is created once and reused, and a fresh timestamped temp file is set on it before
	 * the dialog opens, so either gallery or camera output lands in a new file that the 30005
	 * branch later reads.
	 */
	private void selAvatar() {

		if (photoGetter == null) {
			photoGetter = new PhotoUtilsFinal(mAct);
		}
		String mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "/dat_"
				+ System.currentTimeMillis() + ".pdat";
		photoGetter.mTmpFile = new File(mTmpSendFile);
		String items[] = { "相册", "相机" };
		new AlertDialog.Builder(mAct).setTitle("选择头像")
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
	 * Refreshes every text row and stores info as mUserInfo for the next edit launch.
	 */
	private void initData(UserInfo info) {
		mUserInfo = info;
		ViewUtils.setText(mView.tvPhone, info.defaultPhone, false, this);
		ViewUtils.setText(mView.tvNick, info.getNicky(), false, this);
		ViewUtils.setText(mView.tvName, info.getName(), false, this);

		// The identity text falls back through three sources: the baby info's bbNamed, then the
		// user's own bbNamed, then getIdentity. For example, a null babyInfo and an empty bbNamed
		// show the identity value.
		String iden = null;
		if (info.babyInfo != null) {
			iden = info.babyInfo.getBbNamed();
		}
		if (TextUtils.isEmpty(iden)) {
			iden = info.getBbNamed();
		}
		if (TextUtils.isEmpty(iden)) {
			iden = info.getIdentity();
		}

		ViewUtils.setText(mView.tvId, iden, false, this);
		ViewUtils.setText(mView.tvSex, info.getSex() == 1 ? "男" : "女", false, this);
		ViewUtils.setText(mView.tvAge, info.getAge(), false, this);
		ViewUtils.setText(mView.tvHobby, info.getFaviorites(), false, this);
		ViewUtils.setText(mView.tvLoc, info.getCity(), false, this);
		ViewUtils.setText(mView.tvSign, info.getSignature(), false, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result 3 means the photo helper consumed this result itself
		if (isChangeHeadPic && photoGetter != null) {
			int res = photoGetter.onAResult(requestCode, data);
			if (res == 3) {
				return;
			}
		}
		// For REQ_MODIFY_INFO, the returned "t" picks the field, the value is written into
		// Config.userInfo, persisted, and the screen is redrawn from it.
		switch (requestCode) {
		case REQ_MODIFY_INFO:
			if (resultCode == 200) {
				String value = data.getStringExtra("v");
				int type = data.getIntExtra("t", 1);
				switch (type) {
				case 1:
					Config.userInfo.setNicky(value);
					break;
				case 2:
					Config.userInfo.setName(value);
					// 修改页保留原值时发送的是 realName
					Config.userInfo.setRealName(value);
					break;
				case 3:
					Config.userInfo.setIdentity(value);
					if (Config.userInfo.babyInfo != null) {
						Config.userInfo.babyInfo.setBbNamed(value);
					}
					ViewUtils.setText(mView.tvSex, Config.userInfo.getSex() == 1 ? "男"
							: "女", false, this);
					// With no small image URL the avatar falls back to the sex-based default
					// drawable; otherwise the small URL is used, or the full URL when the small
					// one is empty.
					if (TextUtils.isEmpty(Config.userInfo.getImgSmallUrl())) {
						mView.ivAvatar
								.setImageResource(Config.userInfo.getSex() == 1 ? R.drawable.icon_avatar_dad_pic
										: R.drawable.icon_avatar_mammy_pic);
					} else {
						ViewUtils.setImage(
								mView.ivAvatar,
								StrUtils.getNotNull(
										Config.userInfo.getImgSmallUrl(),
										Config.userInfo.getImgUrl()),
								Config.userInfo.getImgType());
					}
					break;
				case 4:
					Config.userInfo.setAge(value);
					break;
				case 5:
					Config.userInfo.setFaviorites(value);
					break;
				case 6:
					Config.userInfo.setSignature(value);
					break;
				default:
					break;
				}
				saveNewInfo(Config.userInfo);
				initData(Config.userInfo);
			}
			break;
		// When the temp file from selAvatar exists, it is kept as uploadFile, shown at once as a
		// local preview, and then uploaded.
		case 30005:
			if (photoGetter != null && photoGetter.mTmpFile.exists()) {
				uploadFile = photoGetter.mTmpFile;
				ViewUtils.setImageSmallFile(mView.ivAvatar, uploadFile.toString());
				uploadAvatar();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The grid is redrawn on return so it shows the current contents of the shared children
		// list.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Saves the whole object as fastjson text through UserInfoUtils, so each local edit replaces
	 * the full stored record.
	 */
	private void saveNewInfo(UserInfo userInfo) {
		UserInfoUtils.saveLoginfo(mAct, JSON.toJSONString(userInfo));
	}

	/**
	 * The success toast appears before the reply is parsed. Only the first array element is read,
	 * and a missing key leaves that field as an empty string. A JSONException returns before
	 * Config.userInfo is touched, so the preview may differ from the stored URLs.
	 */
	private void uploadAvatar() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/space/space!editParentInfo.action");
		params.put("head", uploadFile);
		request(params, StringBean.class, new OnReqBackListener() {

			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				toast("保存成功");
				StringBean bean = (StringBean) res;
				String data = bean.getData();
				String fileType = "", fileUrl = "", smallFileUrl = "";

				try {
					JSONArray marray = new JSONArray(data);
					JSONObject jobj = marray.getJSONObject(0);
					if (jobj.has("fileType")) {
						fileType = jobj.getString("fileType");
					}
					if (jobj.has("fileUrl")) {
						fileUrl = jobj.getString("fileUrl");
					}
					if (jobj.has("smallFileUrl")) {
						smallFileUrl = jobj.getString("smallFileUrl");
					}
					Config.userInfo.setImgSmallUrl(smallFileUrl);
					Config.userInfo.setImgUrl(fileUrl);
					Config.userInfo.setImgType(fileType);
					UserInfoUtils.saveLoginfo(mAct,
							JSON.toJSONString(Config.userInfo));

				} catch (JSONException e) {
					return;
				}
			}
		});
	}

	private class MyAdapter extends MyBaseAdapter<UserChild> {

		public MyAdapter(Context context, List<UserChild> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflate(R.layout.item_baby_rec_pub_group_person_grid);
				holder.ivAvatar = (ImageView) convertView
						.findViewById(R.id.ivAvatar);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.tvName.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The extra cell at index datas.size() keeps the inflated layout without a child
			// image; it serves as the add entry handled by MyItemer.
			if (datas == null || position == datas.size()) {

			} else {
				UserChild value = datas.get(position);
				if (TextUtils.isEmpty(value.getImgSmallUrl())) {
					MyViewUtils.setChildAvatar(holder.ivAvatar, value.getSex());
				} else {
					ViewUtils.setImage(holder.ivAvatar,
							value.getImgSmallUrl(), value.getImgUrl(),
							value.getImgType());
				}
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// An inactiveCount of 0 or 1 gives a single cell. Any other value gives the list size
			// plus the trailing cell; for example, 2 children with inactiveCount 3 give 3 cells,
			// the last being the add entry.
			return Config.userInfo.inactiveCount == 0
					|| Config.userInfo.inactiveCount == 1 ? 1
					: super.getCount() + 1;
		}
	}

	static class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
	}

	private class MyItemer implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position equal to the list size is the trailing cell and opens the edit screen
			// with no data; any other position passes that child to the detail screen.
			if (position == children.size()) {
				jump(BabyDetailInfoEditActivity.class);
			} else {
				jumpData(BabyDetailInfoActivity.class,
						(Serializable) children.get(position));
			}
		}
	}

}
