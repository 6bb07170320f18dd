/*
 * Shows one child's profile and lets the user change its avatar, sex, birthday, nickname and name.
 * The child comes from the intent extra, or else from the current baby in Config.userInfo, and
 * fillData copies its fields into a BabyInfoDetailView. Sex, birthday and avatar changes go to the
 * server through saveSexInfo. On success it writes the updated child back into Config.userInfo and
 * persists the whole login info as JSON. Nickname and name are edited in a separate activity, and
 * its result is applied in onActivityResult.
 */
package com.lornedor.aibaby.ui.act.baby;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.R;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.StringBean;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.ui.MyBaseActivity;
import com.lornedor.aibaby.ui.view.BabyInfoDetailView;
import com.lornedor.aibaby.utils.MyViewUtils;
import com.lornedor.aibaby.utils.UserInfoUtils;

import fwork.net008.bean.ResultBean;
import fwork.utils.FileUtils;
import fwork.utils.PhotoUtilsFinal;
import fwork.utils.StrUtils;
import fwork.utils.ViewUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <ul>
 * <li>宝宝的详细信息</li>
 * <li>可编辑</li>
 * <li>可修改保存</li>
 * </ul>
 *
 */
public class BabyDetailInfoActivity extends MyBaseActivity{

    /**
     * Child being shown and edited; every save request reads its current fields and every
     * successful response mutates it.
     */
    private UserChild mUserChild;
    /**
     * Request code shared by the nickname and name editors; the returned "t" extra tells the two
     * apart.
     */
    private static final int REQ_EDIT_NICK = 2001;
    /**
     * Created lazily on the first avatar pick and kept, so onActivityResult can hand it every
     * later result.
     */
    private PhotoUtilsFinal photoGetter;
    private File uploadFile;
    private BabyInfoDetailView mView;

    /**
     * When true, opening the edit screen also closes this one.
     */
    private boolean isMain = false;

    @Override
    public void initView(Bundle savedInstanceState) {
        mView = new BabyInfoDetailView(mAct);
        setContentView(mView.view);

        topManager.init("宝宝信息");
        try {
            // Missing extras make getExtras() null; the catch keeps the default false.
            isMain = getIntent().getExtras().getBoolean("isMain", false);
        } catch (Exception e) {
        }

        try {
            mUserChild = (UserChild) getIntent().getSerializableExtra("BASE_INTENT_DATA");
        } catch (Exception e) {
        }
        // Without a child in the intent, the logged-in user's current baby is shown.
        if(mUserChild == null)
            mUserChild = Config.userInfo.babyInfo;

        // Sex 1 is the default when there is no child at all.
        MyViewUtils.setChildAvatar(mView.ivAvatar,
                mUserChild == null ? 1 : mUserChild.getSex());
        fillViewData();
    }

    private void fillViewData() {
        // With no current baby in the login info nothing is filled and the view gets VISIBLE;
        // otherwise the child is filled and the view gets GONE.
        if (Config.userInfo.babyInfo == null)
            mView.setVisibility(View.VISIBLE);
        else {
            fillData(mUserChild);
            mView.setVisibility(View.GONE);
        }
    }

    private void fillData(UserChild bean) {
        if (bean != null) {
            // 头像
            Object obj = mView.ivAvatar.getTag();
            // The tag is set to 1 after a local photo is picked, so later refills from onRestart
            // do not replace that preview with the old remote image.
            if (obj == null) {
                if (!TextUtils.isEmpty(bean.getImgSmallUrl()))
                    ViewUtils.setImage(mView.ivAvatar, bean.getImgSmallUrl(),
                            bean.getImgUrl(), bean.getImgType());
                else
                    mView.ivAvatar.setImageResource(
                            bean.getSex() == 2 ? R.drawable.icon_avatar_girl_pic
                                    : R.drawable.icon_avatar_boy_pic
                    );
            }

            // 昵称
            ViewUtils.setText(mView.tvNick, "" + bean.getPetName1(), this);

            // 姓名
            ViewUtils.setText(mView.tvName, "" + bean.getChildrenName(), this);

            // 年龄
            String age = bean.getBirthday();
            // Only the date part is kept, e.g. "2010-08-02 00:00:00" becomes "2010-08-02".
            if (!StrUtils.isNull(age)) {
                try {
                    // 2010-08-02 00:00:00
                    age = age.split(" ")[0];
                    ViewUtils.setText(mView.tvAge, "" + age, this);
                } catch (Exception e) {
                }
            }

            // 性别
            ViewUtils.setText(mView.tvSex,
                    "" + (bean.getSex() == 1 ? "男" : "女"), this);

            // 地区
            ViewUtils.setText(mView.tvLoc, "" + bean.getAddress(), this);

            // 签名
            ViewUtils.setText(mView.tvSign, "", this);

            // 民族
            ViewUtils.setText(mView.tvNation, "" + bean.getNational(), this);

            // 学校
            ViewUtils.setText(mView.tvSchool, "" + bean.getOrgName(), this);

            // 年级
            ViewUtils.setText(mView.tvGrade, "" + bean.getGradeName(), this);

            // 班级
            ViewUtils.setText(mView.tvClass, "" + bean.getClassName(), this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refills from mUserChild, so nickname or name changes applied in onActivityResult stay
        // visible after returning.
        fillViewData();
    }

    @Override
    public void setListener() {
        super.setListener();
        setClicker(R.id.btnComplete, R.id.btnAdd, R.id.llNick, R.id.llName, R.id.llSex, R.id.llAge,
                R.id.llAvatar);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Bundle bun = null;
        switch (v.getId()) {
            case R.id.btnComplete:
            case R.id.btnAdd:
                Intent intent = new Intent(this, BabyDetailInfoEditActivity.class);
                jump(intent);
                if (isMain) {
                    finish();
                }
                break;

            case R.id.llAvatar:
                selectAvatar();
                break;

            // The default label sits before llNick, so any other registered id falls through to
            // the nickname editor.
            default:
            case R.id.llNick:
                bun = new Bundle();
                bun.putInt("t", 1);
                bun.putSerializable("BASE_INTENT_DATA", mUserChild);
                jumpResultData(BabyDetMsgEditAvtivity.class, REQ_EDIT_NICK, bun);
                break;

            case R.id.llName:
                bun = new Bundle();
                bun.putInt("t", 2);
                bun.putSerializable("BASE_INTENT_DATA", mUserChild);
                jumpResultData(BabyDetMsgEditAvtivity.class, REQ_EDIT_NICK, bun);
                break;

            case R.id.llSex:
                selectSex();
                break;

            case R.id.llAge:
                selectBirth();
                break;
        }
    }

    private void selectAvatar() {
        if (photoGetter == null)
            photoGetter = new PhotoUtilsFinal(mAct);
        // Unique temp path per pick, built from the current time in milliseconds; the request
        // 30005 branch reads the same file back.
        String sendImg = FileUtils.getTmpImgPath(mAct) + "/dat_"
                + System.currentTimeMillis() + ".pdat";
        photoGetter.mTmpFile = new File(sendImg);
        String[] items = new String[]{"相册", "相机"};
        new AlertDialog.Builder(mAct).setTitle("选择头像")
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case 0:
                                photoGetter.getPhotoFromGallery();
                                break;
                            case 1:
                                photoGetter.getPhotoFromCamera();
                                break;
                        }
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (photoGetter != null) {
            // Every result passes through the photo helper first; a return value other than 2 or 3
            // ends handling here, skipping the switch and the superclass call.
            int result = photoGetter.onAResult(requestCode, data);
            if (result != 3 && result != 2)
                return;
        }
        switch (requestCode) {
            case REQ_EDIT_NICK:
                if (resultCode == 200) {
                    // t is 1 for nickname and 2 for name, matching the bundles built in onClick.
                    // The child and the shown field change here; the editor saves the login info.
                    int t = data.getIntExtra("t", 0);
                    String v = data.getStringExtra("v");
                    switch (t) {
                        case 1:// 编辑昵称
                            mUserChild.setPetName1(v);
                            ViewUtils.setText(mView.tvNick, "" + v, this);
                            break;

                        case 2:// 编辑姓名
                            mUserChild.setChildrenName(v);
                            ViewUtils.setText(mView.tvName, "" + v, this);
                            break;

                        default:
                            break;
                    }
                }
                break;

            // The avatar is shown from the local file at once, then uploaded with request id 3.
            case 30005:
                if (photoGetter != null && photoGetter.mTmpFile.exists()) {
                    uploadFile = photoGetter.mTmpFile;
                    mView.ivAvatar.setTag(1);
                    ViewUtils.setImageSmallFile(mView.ivAvatar,
                            uploadFile.getAbsolutePath().toString());
                    saveSexInfo("upload", uploadFile, 3);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 生日
    private int year0, month0, day0;

    private void selectBirth() {
        if (year0 == 0) {
            String birthday = mUserChild.getBirthday();
            try {// 2010-05-12 00:00:00
                // "2010-05-12 00:00:00" gives 2010, 5 and 12; a null or malformed birthday falls
                // back to 2010-01-01.
                String arr[] = birthday.split(" ")[0].split("-");
                year0 = Integer.parseInt(arr[0]);
                month0 = Integer.parseInt(arr[1]);
                day0 = Integer.parseInt(arr[2]);
            } catch (Exception e) {
                year0 = 2010;
                month0 = 01;
                day0 = 01;
            }
        }
        // DatePicker months are zero-based, so month0 - 1 is passed in and 1 is added back in the
        // callback.
        DatePickerDialog dialog = new DatePickerDialog(mAct, R.style.datepicker_dialog_base_style, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view,
                                  int year, int monthOfYear,
                                  int dayOfMonth) {
                // Nothing is saved when the same date is confirmed again.
                if (year0 != year
                        || month0 != (monthOfYear + 1)
                        || day0 != dayOfMonth) {
                    year0 = year;
                    month0 = monthOfYear + 1;
                    day0 = dayOfMonth;
                    saveBirth();
                }
            }
        }, year0, month0 - 1, day0);
        dialog.show();
        ViewGroup vg = (ViewGroup) dialog.getWindow().getDecorView();
        findDatePicker(vg);
    }

    protected void saveBirth() {
        // Years before 2000 are rejected with a toast, and the fields keep the rejected date.
        if (year0 < 2000) {
            toast("生日请选择2000以后");
        } else {
            // Parts are not zero-padded: May 3, 2012 becomes "2012-5-3", and the server receives
            // "2012-5-3 00:00:00" as request id 2.
            String birthday = year0 + "-" + month0 + "-" + day0;
            ViewUtils.setText(mView.tvAge, birthday, this);
            saveSexInfo("birthday", birthday + " 00:00:00", 2);
        }
    }

    // 查找DatePicker
    private DatePicker findDatePicker(ViewGroup group) {
        // Depth-first search that returns the first DatePicker found among the group's
        // descendants, or null.
        if (group != null) {
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker) {
                    return (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }

    // 性别
    private void selectSex() {
        new AlertDialog.Builder(mAct).setTitle("选择性别")
                .setItems(new String[]{"男", "女"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // List position 0 sends "1" (男) and position 1 sends "2" (女); the label
                        // changes before the server answers.
                        saveSexInfo("sex", "" + (which + 1), 1);
                        ViewUtils.setText(mView.tvSex, "" + (which == 0 ? "男" : "女"), BabyDetailInfoActivity.this);
                    }
                }).show();
    }

    /**
     * Sends an update with the child's sex, birthday, pet name and name, with the entry for key
     * replaced by value. The request id picks the success handling: 1 for sex, 2 for birthday, 3
     * for avatar upload. For example, key "sex" with value "2" sends the stored birthday and names
     * unchanged. The key "upload" is not one of the four, so the file is added beside them.
     */
    protected void saveSexInfo(String key, final Object value, int reqId) {
        Map<String, Object> params = new HashMap<>();
        params.put("url_action", "/children/children!update.action");

        params.put("sex", mUserChild.getSex());// 此为性别
        params.put("birthday", mUserChild.getBirthday());
        params.put("petName1", mUserChild.getPetName1());
        params.put("childrenName", mUserChild.getChildrenName());

        // Drops the stored field so only the new value is sent under that key; childId is added on
        // every request.
        params.remove(key);
        params.put("childId", mUserChild.getId());
        params.put(key, value);

        request(reqId, true, params, StringBean.class, new OnReqBackListener() {
            @Override
            public void onReqSuccess(int reqId, ResultBean res) {

                switch (reqId) {
                    case 1:
                        try {
                            // The value is "1" or "2" here, so parsing yields the new sex code; a
                            // failure leaves the old sex.
                            mUserChild.setSex(Integer.parseInt(""+String.valueOf(value)));
                        } catch (Exception e) {
                        }
                        // 更新头像
                        if (key.equals("sex")) {
                            // The sex default avatar is only used when the child has no remote
                            // image; otherwise the remote image is shown again.
                            if (!TextUtils.isEmpty(mUserChild.getImgSmallUrl()))
                                ViewUtils.setImage(mView.ivAvatar,
                                        mUserChild.getImgSmallUrl(),
                                        mUserChild.getImgUrl(),
                                        mUserChild.getImgType());
                            else {
                                if(value.equals("1"))
                                    mView.ivAvatar.setImageResource(R.drawable.icon_avatar_boy_pic);
                                else
                                    mView.ivAvatar.setImageResource(R.drawable.icon_avatar_girl_pic);
                            }
                        }
                        break;

                    case 2:
                        // The stored birthday takes the full "y-m-d 00:00:00" string that was
                        // sent.
                        mUserChild.setBirthday("" + String.valueOf(value));
                        break;

                    case 3:// 返回头像
                        StringBean stringBean = (StringBean) res;
                        String datas = stringBean.getData();
                        try {
                            // The response data must be a JSON array whose first object carries
                            // imgType and imgUrl; imgSmallUrl may be absent and then stays empty.
                            // Any parse failure leaves the child's image fields unchanged.
                            JSONArray jarr = new JSONArray(datas);
                            JSONObject jobj = jarr.getJSONObject(0);
                            String imgSmallUrl = "";
                            if (jobj.has("imgSmallUrl"))
                                imgSmallUrl = jobj.getString("imgSmallUrl");
                            String imgType = jobj.getString("imgType");
                            String imgUrl = jobj.getString("imgUrl");
                            mUserChild.setImgSmallUrl(imgSmallUrl);
                            mUserChild.setImgType(imgType);
                            mUserChild.setImgUrl(imgUrl);
                        } catch (Exception e) {
                        }
                        break;
                }

                // 更新存档
                for (int i = 0; Config.userInfo.getChildren() != null && i < Config.userInfo.getChildren().size(); i++) {
                    if (Config.userInfo.getChildren().get(i).getId().equals(mUserChild.getId())) {
                        Config.userInfo.getChildren().remove(i);
                        Config.userInfo.getChildren().add(mUserChild);
                    }
                }

                // The current baby is replaced too, so fillViewData and other screens read the
                // updated child.
                if (Config.userInfo.babyInfo.getId().equals(mUserChild.getId())) {
                    Config.userInfo.babyInfo = mUserChild;
                }
                // Persists the whole login info as JSON after every successful request, whatever
                // its id.
                UserInfoUtils.saveLoginfo(mAct, JSON.toJSONString(Config.userInfo));

                toast("保存成功");
                Intent intent = new Intent();
                intent.putExtra("type2main", 1);
                // Result code 200 with type2main = 1 is set on every successful save, so the
                // caller is told of any change when this screen closes.
                setResult(200, intent);
            }
        });
    }

}
