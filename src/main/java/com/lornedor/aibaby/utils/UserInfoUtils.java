/*
 * Keeps the signed-in user's state in two places: the static Config.userInfo for the running app,
 * and Prefer storage so it outlasts a restart. onLoginSuccess fills both after a login reply.
 * onLogout clears them, stops the IMXmppService and cancels all notifications, and logout also
 * finishes every activity that AcManager tracks before opening LoginActivity. Some values pass
 * through DataUtils.desen on save and DataUtils.desde on read (savePrefers/readPrefers). Others
 * are stored as given (savePrefer/readPrefer), so each key must always be read with the pair it
 * was written with.
 */
package com.lornedor.aibaby.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.engine.IMXmppService;
import com.lornedor.aibaby.model.Config;
import com.lornedor.aibaby.model.bean.LoginBean;
import com.lornedor.aibaby.model.bean.UserChild;
import com.lornedor.aibaby.model.bean.UserInfo;
import com.lornedor.aibaby.ui.act.LoginActivity;
import com.lornedor.aibaby.ui.act.baby.AskLeaveListActivity;

import fwork.AcManager;
import fwork.Prefer;
import fwork.net008.bean.ResultBean;
import fwork.utils.DataUtils;

import java.util.List;

public class UserInfoUtils {
    public static AskLeaveListActivity askLeaveListActivity;

    public static void onLoginSuccess(
            Context context, ResultBean result, String user, String pass) {
        // The cast assumes the login call returned a LoginBean; any other ResultBean subtype
        // throws ClassCastException here.
        LoginBean bean = (LoginBean) result;
        UserInfo userInfo = bean.getBean();
        Config.userInfo = userInfo;
        List<UserChild> children = bean.getBean().getChildren();
        // Only the first child becomes the current baby; with no children the baby and class id
        // keys are left as they were.
        if (children != null && children.size() > 0) {
            Config.userInfo.setBabyInfo(children.get(0));
            Prefer.getInstense(context).putString("user_info_baby_id",
                    Config.userInfo.babyInfo.getId());
            Prefer.getInstense(context).putString("user_info_class_id",
                    Config.userInfo.babyInfo.getClassId());
        }
        Prefer.getInstense(context).putString("user_phone", user);
        Log.e("onLoginSuccess===USER_PHONE", user);
        // The XMPP username comes from the server reply, while the password is the one the user
        // typed; both go through savePrefers, so they must be read back with readPrefers.
        UserInfoUtils.savePrefers(context, "xmpp_username", bean.getBean().getUsername());
        UserInfoUtils.savePrefers(context, "xmpp_password", pass);
        // The user info is saved as JSON with every space removed, including spaces inside field
        // values, and goes through the same savePrefers path under the user_info key.
        saveLoginfo(context, JSON.toJSONString(userInfo).replaceAll(" ", ""));
    }

    public static void logout(Context mAct) {
        // Stored state is cleared before the activities are finished; LoginActivity is started
        // after the stack is emptied, so it is not among the activities finished here.
        onLogout(mAct);
        AcManager.clearAndFinsh();
        Intent intent = new Intent(mAct, LoginActivity.class);
        mAct.startActivity(intent);
    }

    public static void onLogout(Context mAct) {
        // user_phone is not removed here, so it stays stored after logout.
        Prefer.getInstense(mAct).remove("user_info");
        Prefer.getInstense(mAct).remove("user_info_baby_id");
        Prefer.getInstense(mAct).remove("user_info_class_id");
        Prefer.getInstense(mAct).remove("jsessionId");
        Prefer.getInstense(mAct).remove("xmpp_username");
        Prefer.getInstense(mAct).remove("xmpp_password");
        // Nulling the shared field means any code that reads Config.userInfo after logout gets
        // null.
        Config.userInfo = null;
        // xmpp退出
        Intent intent = new Intent(mAct, IMXmppService.class);
        mAct.stopService(intent);

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) mAct.getSystemService(ns);
        mNotificationManager.cancelAll();
    }

    public static void saveLoginfo(Context context, String info) {
        savePrefers(context, "user_info", info);
    }

    public static String readLoginfo(Context context) {
        return readPrefers(context, "user_info");
    }

    public static void savePrefer(Context con, String key, String value) {
        Prefer.getInstense(con).putString(key, value);
    }

    public static String readPrefer(Context con, String key) {
        // Plain read; a missing key gives "" rather than null.
        String value = Prefer.getInstense(con).getString(key, "");
        return value;
    }

    public static void savePrefers(Context con, String key, String value) {
        String s = DataUtils.desen(value);
        Prefer.getInstense(con).putString(key, s);
    }

    public static String readPrefers(Context con, String key) {
        String value = Prefer.getInstense(con).getString(key, "");
        // A missing or empty stored value returns null without calling DataUtils.desde.
        if (TextUtils.isEmpty(value))
            return null;
        String s = "";
        try {
            // If DataUtils.desde throws, the exception is swallowed and "" is returned. Callers
            // therefore see null for "not stored" and "" for "stored but unreadable".
            s = DataUtils.desde(value);
        } catch (Exception e) {
        }
        return s;
    }
}
