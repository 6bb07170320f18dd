/*
 * Caches class-zone posts as BabyRecord rows in a SQLite table through DbTable. Nested user,
 * picture, comment, praise and video data is stored as fastjson text, and an info_type column lets
 * the feed be filtered. Rows are keyed on item id: findNotice queries by it and, when a row
 * exists, overwrites it, so addData and addAllData insert only on a miss, and the public updateRec
 * and deleteRec act on the same key. findAll reads the newest 15 posts, optionally of one type,
 * and readCursor rebuilds each post with its display time and the deletable flags for the post,
 * its comments and its praises.
 */
package com.lornedor.aibaby.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lornedor.aibaby.database.base.DbTable;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.BabyRecord;
import com.lornedor.aibaby.model.bean.BabyRecordsBean.Comment;
import com.lornedor.aibaby.model.bean.Picture;
import com.lornedor.aibaby.model.bean.UserInfo;

import fwork.net008.base.BaseBean;
import fwork.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 班级圈缓存
 */
public class CacheClassZoneTable extends DbTable {

    public static final String DATA_ID = "data_id";
    public static final String DATA_ITEM_ID = "item_id";
    public static final String DATA_CONTENT = "content";
    public static final String DATA_CREATE_TIME = "createTime";
    public static final String DATA_CREATE_USER = "createUser";
    public static final String DATA_PICS = "pics";
    public static final String DATA_COMMENTS = "comments";
    public static final String DATA_PRAISES = "praises";
    /**
     * Post type stored with each row. findAll filters on it when its argument is not 0.
     */
    public static final String DATA_LIST_TYPE = "info_type";
    public static final String DATA_VIDEO = "video";

   
    /**分享来源相关字段**/
    public static final String shareFromType="shareFromType";
    public static final String shareFromUrl="shareFromUrl";
    public static final String shareFromImgUrl="shareFromImgUrl";
    public static final String shareFromDesc="shareFromDesc";
    

    /**
     * Column list handed to the DbTable constructor. Only the final DATA_CONTENT entry lacks a
     * trailing comma, so new columns belong above it.
     */
    public static String COLUMNS = "";
    static {
        COLUMNS += DATA_ID + " int IDENTITY (1,1) PRIMARY KEY" + ",";
        COLUMNS += DATA_ITEM_ID + " text" + ",";
        COLUMNS += DATA_CREATE_TIME + " text" + ",";
        COLUMNS += DATA_CREATE_USER + " text" + ",";
        COLUMNS += DATA_LIST_TYPE + " int" + ",";
        COLUMNS += DATA_PICS + " text" + ",";
        COLUMNS += DATA_COMMENTS + " text" + ",";
        COLUMNS += DATA_PRAISES + " text" + ",";
        COLUMNS += DATA_VIDEO + " text" + ",";
        COLUMNS += shareFromType+" int" + ",";
        COLUMNS += shareFromUrl+" text" + ",";
        COLUMNS += shareFromImgUrl+" text" + ",";
        COLUMNS += shareFromDesc+" text" + ",";
        COLUMNS += DATA_CONTENT + " text";
    }

    public CacheClassZoneTable(Context context) {
        super(context, COLUMNS);
    }

    /**
     * In every path, including a failed lookup or insert, the result is whatever the base
     * DbTable.addData returns for the same bean. In the found branch that call is evaluated before
     * the finally block closes the connection; otherwise it runs after.
     */
    @Override
    public long addData(BaseBean data) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            BabyRecord bri = (BabyRecord) data;
            boolean isIn = findNotice(db, bri);
            if (isIn) {
                return super.addData(data);
            } else {
                ContentValues values = getInsertValue(bri);
                // The second argument only matters for an empty ContentValues, which
                // getInsertValue never produces.
                db.insert(TABLE_NAME, "", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(db);
            } catch (Exception e) {
                
            }
        }
        return super.addData(data);
    }

    @Override
    public long addAllData(List<? extends BaseBean> datalist) {
        SQLiteDatabase db = null;
        int size = 0;
        try {
            db = dbHelper.getWritableDatabase();
            // One transaction wraps the whole batch, so lookups, updates of existing rows and
            // inserts commit together only if the loop finishes and setTransactionSuccessful runs.
            // After an exception, endTransaction rolls them all back, while size still holds the
            // inserts counted before the failure.
            db.beginTransaction();
            for (int i = 0; i < datalist.size(); i++) {
                BaseBean data = datalist.get(i);
                BabyRecord bri = (BabyRecord) data;
                boolean isIn = findNotice(db, bri);
                if (!isIn) {
                    ContentValues values = getInsertValue(bri);
                    db.insert(TABLE_NAME, "", values);
                    size++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If getWritableDatabase threw, db is null here, and the inner catch absorbs the
                // resulting exception.
                db.endTransaction();
                close(db);
            } catch (Exception e) {

            }
        }
        return size;
    }

    /**
     * Used only for inserts. It writes the video and share-source columns as well, matching
     * getTableValues.
     */
    public ContentValues getInsertValue(BabyRecord bean) {
        String user = JSON.toJSONString(bean.getCreateUser());
        String pics = "";
        if (null != bean.getPics() && bean.getPics().size() > 0) {
            pics = JSON.toJSONString(bean.getPics());
        }
        String comments = "";
        if (null != bean.getComments() && bean.getComments().size() > 0) {
            comments = JSON.toJSONString(bean.getComments());
        }
        String praises = "";
        if (null != bean.getPraises() && bean.getPraises().size() > 0) {
            praises = JSON.toJSONString(bean.getPraises());
        }
        ContentValues values = new ContentValues();
        values.put(DATA_ITEM_ID, bean.getItemId());
        values.put(DATA_CONTENT, bean.getItemContent());
        // createTime is a text column, so the timestamp is stored as its digit string and later
        // read back with Long.parseLong.
        values.put(DATA_CREATE_TIME, bean.getItemCreateTime());
        values.put(DATA_CREATE_USER, user);
        values.put(DATA_PICS, pics);
        values.put(DATA_VIDEO, JSON.toJSONString(bean.videos));
        values.put(DATA_COMMENTS, comments);
        values.put(DATA_PRAISES, praises);
        // Fills info_type, the column that findAll filters on.
        values.put(DATA_LIST_TYPE, bean.getItemType());
        values.put(shareFromDesc, bean.shareFromDesc);
        values.put(shareFromImgUrl, bean.shareFromImgUrl);
        values.put(shareFromUrl, bean.shareFromUrl);
        values.put(shareFromType, bean.shareFromType);
        return values;
    }

    /** 已存在时更新该记录 **/
    private boolean findNotice(SQLiteDatabase db, BabyRecord bri) {
        // There is no empty-id shortcut here: every bean is looked up by its item id.
        Cursor cursor = db.query(TABLE_NAME, new String[] { DATA_ITEM_ID }, DATA_ITEM_ID + "=?",
                new String[] { bri.getItemId() }, null, null, null);
        boolean isIn = true;
        // A hit overwrites the stored row before returning true, so callers never need a separate
        // update.
        if (cursor != null && cursor.moveToNext()) {
            updateRec(db, bri);
            isIn = true;
        } else {
            isIn = false;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isIn;
    }

    private int updateRec(SQLiteDatabase db, BabyRecord bri) {
        int ret = 0;
        if (null != bri) {
            ContentValues values = getTableValues(bri);
            ret = db.update(TABLE_NAME, values, DATA_ITEM_ID + "=?",
                    new String[] { bri.getItemId() });
        }
        return ret;
    }

    /**
     * Removes every row with the bean's item id and returns how many were removed. A null bean
     * touches nothing and returns 0.
     */
    public int deleteRec(BabyRecord bri) {
        int ret = 0;
        if (null != bri) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ret = db.delete(TABLE_NAME, DATA_ITEM_ID + "=?", new String[] { bri.getItemId() });
        }
        return ret;
    }

    /**
     * Overwrites the row with the bean's item id and returns the affected count. A database error
     * is swallowed and gives 0, and a missing row is not inserted.
     */
    public int updateRec(BabyRecord bri) {
        int ret = 0;
        if (null != bri) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = getTableValues(bri);
            try {
                ret = db.update(TABLE_NAME, values, DATA_ITEM_ID + "=?",
                        new String[] { bri.getItemId() });
            } catch (Exception e) {

            }

        }
        return ret;
    }

    /**
     * Builds the same column set as getInsertValue, with empty lists stored as an empty string so
     * notNull skips them on read.
     */
    private ContentValues getTableValues(BabyRecord bean) {
        String user = JSON.toJSONString(bean.getCreateUser());
        String pics = "";
        if (null != bean.getPics() && bean.getPics().size() > 0) {
            pics = JSON.toJSONString(bean.getPics());
        }
        String comments = "";
        if (null != bean.getComments() && bean.getComments().size() > 0) {
            comments = JSON.toJSONString(bean.getComments());
        }
        String praises = "";
        if (null != bean.getPraises() && bean.getPraises().size() > 0) {
            praises = JSON.toJSONString(bean.getPraises());
        }
        ContentValues values = new ContentValues();
        values.put(DATA_ITEM_ID, bean.getItemId());
        values.put(DATA_CONTENT, bean.getItemContent());
        values.put(DATA_CREATE_TIME, bean.getItemCreateTime());
        values.put(DATA_CREATE_USER, user);
        values.put(DATA_PICS, pics);
        values.put(DATA_VIDEO, JSON.toJSONString(bean.videos));
        values.put(DATA_COMMENTS, comments);
        values.put(DATA_PRAISES, praises);
        values.put(DATA_LIST_TYPE, bean.getItemType());
        values.put(shareFromDesc,bean.shareFromDesc);
        values.put(shareFromImgUrl, bean.shareFromImgUrl);
        values.put(shareFromUrl, bean.shareFromUrl);
        values.put(shareFromType, bean.shareFromType);
        return values;
    }


    /**
     * 读取数据
     * 
     * @param type
     *            0:全量；其他值按类型筛选
     */
    public List<BabyRecord> findAll(int type) {
        List<BabyRecord> infos = new ArrayList<BabyRecord>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();

            // 0 means all types. Any other value is bound as text against info_type. Both branches
            // take the newest 15 rows (offset 0, count 15), ordered on the text createTime column.
            if (type == 0) {
                cursor = db.query(TABLE_NAME, null, null, null, null, null, DATA_CREATE_TIME
                        + " DESC", 0 + "," + 15);
            } else {

                cursor = db.query(TABLE_NAME, null, DATA_LIST_TYPE + "=?", new String[] { type
                        + "" }, null, null, DATA_CREATE_TIME + " DESC", 0 + "," + 15);
            }
            // An exception while querying or reading is swallowed, leaving infos with only the
            // posts built so far.
            while (cursor != null && cursor.moveToNext()) {
                BabyRecord r = readCursor(cursor);
                infos.add(r);
            }

        } catch (Exception e) {

        }
        close(db, cursor);
        return infos;
    }
    
    public String getStringValue(Cursor cursor,String tag){
        String result="";
        try{
            result= cursor.getString(cursor.getColumnIndex(tag));
        }catch(Exception e){
        }
        return result;
    }

    public int getIntValue(Cursor cursor,String tag){
        int result=0;
        try{
            result= cursor.getInt(cursor.getColumnIndex(tag));
        }catch(Exception e){
        }
        return result;
    }
    
    private BabyRecord readCursor(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(DATA_ITEM_ID));
        String content = cursor.getString(cursor.getColumnIndex(DATA_CONTENT));
        String user = cursor.getString(cursor.getColumnIndex(DATA_CREATE_USER));
        String time = cursor.getString(cursor.getColumnIndex(DATA_CREATE_TIME));
        String pics = cursor.getString(cursor.getColumnIndex(DATA_PICS));
        String comments = cursor.getString(cursor.getColumnIndex(DATA_COMMENTS));
        String praises = cursor.getString(cursor.getColumnIndex(DATA_PRAISES));
        // info_type is read without the fallback, unlike the share and video columns.
        int type = cursor.getInt(cursor.getColumnIndex(DATA_LIST_TYPE));
        String shareFromDesc_str = getStringValue(cursor,shareFromDesc);
        String shareFromImgUrl_str = getStringValue(cursor, shareFromImgUrl);
        String shareFromUrl_str = getStringValue(cursor,shareFromUrl);
        String video_str = getStringValue(cursor,DATA_VIDEO);
        int shareFromType_str = getIntValue(cursor, shareFromType);
        
        BabyRecord r = new BabyRecord();
        r.shareFromDesc = shareFromDesc_str;
        r.shareFromImgUrl = shareFromImgUrl_str;
        r.shareFromType = shareFromType_str;
        r.shareFromUrl = shareFromUrl_str;
        
        r.setItemType(type);
        r.setItemId(id);
        r.setItemContent(content);
        r.setItemCreateTime(Long.parseLong(time));
        // Videos are parsed only when the text is non-empty; otherwise r.videos is not assigned.
        if(!TextUtils.isEmpty(video_str))
        {
            ArrayList<Picture> lv = (ArrayList<Picture>) JSON.parseArray(video_str, Picture.class);
            r.videos = lv;
        }
        // The show time comes from the same createTime through DateUtils.getShowTime. A failure
        // leaves it unset instead of dropping the post.
        try {
            long uu = Long.parseLong(time);
            String qqd = DateUtils.getShowTime(uu);
            r.setItemShowTime(qqd);
        } catch (Exception e) {

        }

        if (notNull(user)) {
            UserInfo ui = JSON.parseObject(user, UserInfo.class);
            
            // Only a creator display name of exactly 我 makes the post deletable.
            if("我".equals(ui.getDisplayName()))
            {
                r.canDelete =true;
            }
            
            else{
                r.canDelete =false;
            }
            r.setCreateUser(ui);
        }

        if (notNull(pics)) {
            try {
                // Each element is re-parsed from its own string. A bad element aborts the loop, so
                // setPics never runs and the post keeps no pictures.
                JSONArray jarr = new JSONArray(pics);
                ArrayList<Picture> list = new ArrayList<Picture>();
                for (int i = 0; i < jarr.length(); i++) {
                    String sarr = jarr.getString(i);
                    Picture p = JSON.parseObject(sarr, Picture.class);
                    list.add(p);
                }
                r.setPics(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notNull(comments)) {
            try {
                JSONArray jarr = new JSONArray(comments);
                ArrayList<Comment> list = new ArrayList<Comment>();
                for (int i = 0; i < jarr.length(); i++) {
                    String sarr = jarr.getString(i);
                    Comment p = JSON.parseObject(sarr, Comment.class);
                    
                    // A comment is deletable when its user's display name is 我. An exception here,
                    // such as a comment without a user, drops the whole comment list.
                    if(p.getUser().getDisplayName().equals("我"))
                    {
                        p.canDelete =true;
                    }
                    
                    else{
                        p.canDelete =false;
                    }
                    
                    list.add(p);
                }
                r.setComments(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notNull(praises)) {
            try {
                // Praises share the Comment type and the same deletable rule.
                JSONArray jarr = new JSONArray(praises);
                ArrayList<Comment> list = new ArrayList<Comment>();
                for (int i = 0; i < jarr.length(); i++) {
                    String sarr = jarr.getString(i);
                    Comment p = JSON.parseObject(sarr, Comment.class);
                    
                    if(p.getUser().getDisplayName().equals("我"))
                    {
                        p.canDelete =true;
                    }
                    
                    else{
                        p.canDelete =false;
                    }
                    
                    
                    
                    list.add(p);
                }
                r.setPraises(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    /**
     * Counts as absent the empty string, null in any letter case, two quote marks, [] and {},
     * which are the values left by serializing null or empty data.
     */
    private boolean notNull(String m) {
        if (!TextUtils.isEmpty(m) && !"null".equalsIgnoreCase(m) && !"\"\"".equals(m)
                && !"[]".equals(m) && !"{}".equals(m)) {
            return true;
        }
        return false;
    }

}
