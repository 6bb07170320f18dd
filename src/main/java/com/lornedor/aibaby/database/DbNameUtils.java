/*
 * Builds the per-user cache database file name, caches_<phone>.db, from the phone stored under
 * user_phone.
 */
package com.lornedor.aibaby.database;

import android.content.Context;

import fwork.Prefer;

public class DbNameUtils {

    public static String getDbName(Context context){
        Prefer mPref = Prefer.getInstense(context);
        String userPhone = mPref.getString("user_phone", "");
        String dbName = "caches_"+userPhone+".db";
        return dbName;
    }
}
