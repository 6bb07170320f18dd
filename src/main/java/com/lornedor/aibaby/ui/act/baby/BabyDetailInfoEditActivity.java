/*
 * Collects a new child's details, including name, nickname, sex, birthday, avatar, school and
 * class, and creates the child on the server. setListener starts a school and class download that
 * fills schoolInfos. The school and class pickers then fill selSchoolId and selCalssId, the date
 * picker fills selBirthday, and the image helper fills uploadFile through onActivityResult.
 * submit() reads all of these into one create request. On success it appends the returned child to
 * Config.userInfo, saves that object as JSON, sends a broadcast and finishes.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.SchoolDataBean;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserChildBean;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.utils.UserInfoUtils;
import com.lornedor.aibaby.ui.view.BabyInfoEditView;

import fwork.Prefer;
import fwork.net008.bean.HtResp;
import fwork.net008.bean.ResultBean;
import fwork.utils.FileUtils;
import fwork.utils.PhotoUtilsFinal;
import fwork.utils.ViewUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabyDetailInfoEditActivity extends MyBaseActivity {

	private BabyInfoEditView mView;
	private DatePickerDialog datePickerDialog;
	/**
	 * These seed the date picker the first time it opens. selMonth is 1-based and is passed to the
	 * dialog as selMonth - 1, so the default opens on 2010-01-01.
	 */
	private int selYear = 2010;
	private int selMonth = 1;
	private int selDay = 1;
	private PhotoUtilsFinal photoGetter;
	private File uploadFile;
	private DecimalFormat format;

	/**
	 * Filled only by getSchoolList, which appends rather than replaces. selSchool therefore
	 * reloads only while the list is empty.
	 */
	private List<SchoolDataBean.SchoolInfo> schoolInfos = new ArrayList<SchoolDataBean.SchoolInfo>();
	private String[] schools;
	/**
	 * classes and classides are parallel arrays, so index i of one matches index i of the other.
	 * Both are rebuilt from the chosen school's class list each time a school is picked.
	 */
	private String[] classes;
	private String[] classides;
	private String selSchoolId;
	private String selBirthday;
	private String selCalssId;

	/**
	 * Set to true after a successful submit. clickAddBtn clears the form only while it is true.
	 */
	private boolean hasSub;

	@Override
	public void initView(Bundle savedInstanceState) {
		mView = new BabyInfoEditView(mAct);
		setContentView(mView.view);

		topManager.init("编辑宝宝信息", "完成");
	}

	@Override
	public void setListener() {
		super.setListener();
		setClicker(R.id.btnRight, R.id.etBirth, R.id.ivAvatar, R.id.etSchool, R.id.etClass, R.id.ibtnClear, R.id.btnAdd);

		// The add button is hidden when inactiveCount is 0 or 1 and stays visible for any other
		// value.
		if(Config.userInfo.inactiveCount == 0 || Config.userInfo.inactiveCount == 1) {//0 和 1的时候 不用显示添加额按钮
			mView.btnAdd.setVisibility(View.GONE);
		}
		mView.etName.addTextChangedListener(new MyTexter());

		getSchoolList(false);
	}

	/**
	 * showDlog is true only when selSchool triggered the load, so the school picker opens once the
	 * data arrives.
	 */
	private void getSchoolList(final boolean showDlog) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("url_action", "/children/children!getClass4Update.action");

		request(params, SchoolDataBean.class, new OnReqBackListener() {
			@Override
			public void onReqSuccess(int reqId, ResultBean res) {
				SchoolDataBean bean = (SchoolDataBean) res;
				List<SchoolDataBean.SchoolInfo> data = bean.getData();
				if (data != null) {
					schoolInfos.addAll(data);
					if(showDlog) {
						showSchoolDlog();
					}
					try {
						// With exactly one school, that school is filled in and its field locked.
						// With exactly one class, the class is filled in and locked as well. The
						// empty catch swallows any exception, for example a null class list, and
						// leaves the fields unset.
						if (schoolInfos.size() == 1) {
							mView.etSchool.setText(schoolInfos.get(0).getOrgName());
							selSchoolId = schoolInfos.get(0).getOrgId();

							mView.etSchool.setClickable(false);
							List<SchoolDataBean.ClassInfo> classList = schoolInfos.get(0).getClassList();
							classes = new String[classList.size()];
							classides = new String[classList.size()];

							for (int i = 0; i < classList.size(); i++) {
								classes[i] = classList.get(i).getClassName();
								classides[i] = classList.get(i).getClassId();
							}
							if (classList.size() == 1) {
								mView.etClass.setText(classList.get(0).getClassName());
								mView.etClass.setClickable(false);
								selCalssId = classList.get(0).getClassId();
							}
						}
					} catch (Exception e) {
					}
				} else {
					toast("获取园所信息失败");
				}
			}

			@Override
			public void onReqFail(int reqId, HtResp res) {
				super.onReqFail(reqId, res);
				toast("获取园所信息失败");
			}
		});
	}

	/**
	 * Shows the clear button while the name field has text and hides it when the field is empty.
	 */
	private class MyTexter implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (TextUtils.isEmpty(s.toString())) {
				mView.ibtnClear.setVisibility(View.GONE);
			} else {
				mView.ibtnClear.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ivAvatar:
			selAvatar();
			break;
		case R.id.ibtnClear:
			mView.etName.setText("");
			break;
		case R.id.etBirth:
			selBirthday();
			break;
		case R.id.etSchool:
			selSchool();
			break;
		case R.id.etClass:
			selClass();
			break;
		case R.id.btnAdd:
			clickAddBtn();
			break;

		case R.id.btnRight:
			submit();
			break;

		default:
			break;
		}
	}

	/**
	 * Clears only the name, nickname and sign fields. Sex, birthday, avatar, school and class are
	 * kept for the next child.
	 */
	private void clickAddBtn() {
		if(hasSub) {
			mView.etName.setText("");
			mView.etNick.setText("");
			mView.etSign.setText("");
			hasSub = false;
		} else {
			toast("请先保存宝宝信息");
		}
	}

	private void selClass() {
		// classes is built at the same point selSchoolId is set, so a school must be chosen first.
		// The try block absorbs the case where classes is still null.
		if (isNull(selSchoolId)) {
			toast("请先选择幼儿园");
		} else {
			try {
				// When there is a single class it is applied directly, without opening a dialog.
				if(classes.length == 1) {
					mView.etClass.setText(classes[0]);
					selCalssId = classides[0];
				} else {
					new AlertDialog.Builder(mAct).setItems(classes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mView.etClass.setText(classes[which]);
							selCalssId = classides[which];
						}
					}).show();
				}
			} catch (Exception e) {
			}
		}
	}

	private void selSchool() {
		if (schoolInfos.size() == 0) {
			getSchoolList(true);
		} else {
			showSchoolDlog();
		}
	}

	private void showSchoolDlog() {
		schools = new String[schoolInfos.size()];
		for (int i = 0; i < schoolInfos.size(); i++) {
			SchoolDataBean.SchoolInfo info = schoolInfos.get(i);
			schools[i] = info.getOrgName();
		}
		// When there is a single school, it is selected without a dialog and its class arrays are
		// rebuilt.
		if (schools.length == 1) {
			List<SchoolDataBean.ClassInfo> classList = schoolInfos.get(0).getClassList();
			classes = new String[classList.size()];
			classides = new String[classList.size()];

			for (int i = 0; i < classList.size(); i++) {
				classes[i] = classList.get(i).getClassName();
				classides[i] = classList.get(i).getClassId();
			}

			mView.etSchool.setText(schools[0]);
			selSchoolId = schoolInfos.get(0).getOrgId();
		} else {
			new AlertDialog.Builder(mAct).setItems(schools, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mView.etSchool.setText(schools[which]);
					// The class selection is cleared only when a different school is chosen, so
					// picking the same school again keeps the current class.
					if (!TextUtils.equals(selSchoolId, schoolInfos.get(which).getOrgId())) {
						mView.etClass.setText("");
						selCalssId = null;
					}
					selSchoolId = schoolInfos.get(which).getOrgId();
					List<SchoolDataBean.ClassInfo> classList = schoolInfos.get(which).getClassList();
					classes = new String[classList.size()];
					classides = new String[classList.size()];

					for (int i = 0; i < classList.size(); i++) {
						classes[i] = classList.get(i).getClassName();
						classides[i] = classList.get(i).getClassId();
					}
				}
			}).show();
		}
	}

	private void selAvatar() {
		if (photoGetter == null) {
			photoGetter = new PhotoUtilsFinal(mAct);
		}

		// 配置临时上传文件
		String mTmpSendFile = FileUtils.getTmpImgPath(mAct) + "/dat_" + System.currentTimeMillis() + ".pdat";
		// Each tap gets a fresh timestamped file, for example dat_<millis>.pdat. onActivityResult
		// later checks this same mTmpFile for the picked image.
		photoGetter.mTmpFile = new File(mTmpSendFile);

		String[] items = new String[] { "相册选取", "相机拍摄" };
		new AlertDialog.Builder(mAct).setTitle("选择图片").setItems(items, new DialogInterface.OnClickListener() {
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

	private void selBirthday() {
		if (datePickerDialog == null) {
			// The dialog is created once and then reused, so it reopens on whatever date it last
			// showed.
			datePickerDialog = new DatePickerDialog(mAct, R.style.datepicker_dialog_base_style, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					selYear = year;
					selMonth = monthOfYear + 1;
					selDay = dayOfMonth;
					if (format == null) format = new DecimalFormat("00");
					// The month is shifted to 1-based and both fields are zero-padded. For
					// example, year 2015, monthOfYear 2 and dayOfMonth 7 become "2015-03-07".
					selBirthday = year + "-" + format.format(selMonth) + "-" + format.format(selDay);
					mView.etBirth.setText(selBirthday);
				}
			}, selYear, selMonth - 1, selDay);
		}
		datePickerDialog.show();
	}

	private void submit() {
		String name = mView.etName.getText().toString().trim();
		if (isNull(name)) {
			toast("名字不能为空");
		} else {
			String nick = mView.etNick.getText().toString().trim();
			String s1 = "";
			// Sends "1" when rbtnM is checked and "2" in every other case, including when no
			// button is checked.
			if (mView.rgpSex.getCheckedRadioButtonId() == R.id.rbtnM) {
				s1 = "1";
			} else {
				s1 = "2";
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("url_action", "/children/children!create.action");

			params.put("childrenName", name);
			params.put("userId", Config.userInfo.getId());
			// Only the name is validated. Birthday, orgId and classId go out as null if they were
			// never picked.
			params.put("birthday", selBirthday);
			params.put("sex", s1);
			params.put("petName1", nick);
			params.put("orgId", selSchoolId);
			params.put("classId", selCalssId);
			// The avatar is attached only when an image was picked and its file exists on disk.
			if (uploadFile != null && uploadFile.exists()) {
				params.put("upload", uploadFile);
			}

			request(params, UserChildBean.class, new OnReqBackListener() {
				@Override
				public void onReqSuccess(int reqId, ResultBean result) {
					hasSub = true;
					UserChildBean bean = (UserChildBean) result;
					List<UserChild> data = bean.getData();
					// If there is no current baby, the new child becomes babyInfo and is also
					// added to children. Otherwise it is only appended. The whole user object is
					// then saved as JSON. If the response holds no child, hasSub is still true but
					// the activity stays open.
					if (data != null && data.size() > 0) {
						UserChild child = data.get(0);
						if (Config.userInfo.babyInfo == null){
							Config.userInfo.babyInfo = child;
							Config.userInfo.getChildren().add(child);
						}
						else {
							Config.userInfo.getChildren().add(child);
						}
						UserInfoUtils.saveLoginfo(mAct, JSON.toJSONString(Config.userInfo));
						
					
						sendJoinGroupBroadCast();
						finish();
					}
				}
			});
		}
	}
	
	private void sendJoinGroupBroadCast(){
		Intent intent = new Intent();
		// The broadcast carries no extras, only the action string.
		intent.setAction("com.lornedor.ibaby.JOIN_GROUP_BROADCAST");
		sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When there is no photo helper, or its onAResult returns 2, this activity handles request
		// 30005 and calls super. For any other return value, the result is left to the helper.
		if (photoGetter == null || photoGetter.onAResult(requestCode, data) == 2) {
			switch (requestCode) {

			case 30005:

				// Request 30005 adopts the temporary file set in selAvatar as the upload and shows
				// it as a thumbnail.
				if (photoGetter != null && photoGetter.mTmpFile.exists()) {
					uploadFile = photoGetter.mTmpFile;
					ViewUtils.setImageSmallFile(mView.ivAvatar, uploadFile.toString());
				}
				break;

			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
