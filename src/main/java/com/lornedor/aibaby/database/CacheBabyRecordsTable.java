/*
 * Caches baby records in a local SQLite table through the DbTable base. Each record bean becomes
 * one row, with the creator, pictures, comments, praises and videos stored as fastjson text, and
 * readCursor rebuilds the bean from that row. Writes are keyed on the record's item id, not the
 * data_id column. findNotice looks a record up and, when it finds one, overwrites the stored row
 * as a side effect, so addData, addAllData and updateRecord only insert when that lookup misses.
 * find returns the newest 15 rows.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 宝宝记录的缓存表
 */
public class CacheBabyRecordsTable extends DbTable {

    public static final String DATA_ID          = "data_id";
    public static final String DATA_ITEM_ID     = "item_id";
    public static final String DATA_CONTENT     = "content";
    public static final String DATA_CREATE_TIME = "createTime";
    public static final String DATA_CREATE_USER = "createUser";
    public static final String DATA_PICS        = "pics";
    public static final String DATA_COMMENTS    = "comments";
    public static final String DATA_PRAISES     = "praises";
    public static final String DATA_VIDEO     = "video";
    
    /**分享来源相关字段**/
    public static final String shareFromType="shareFromType";
    public static final String shareFromUrl="shareFromUrl";
    public static final String shareFromImgUrl="shareFromImgUrl";
    public static final String shareFromDesc="shareFromDesc";
    

    /**
     * Column definitions passed to the DbTable constructor. Every entry but the last ends in a
     * comma, so a new column must go before DATA_CONTENT, or DATA_CONTENT must gain a trailing
     * comma.
     */
    public static String COLUMNS ="";
    static{
        COLUMNS+=DATA_ID+" int IDENTITY (1,1) PRIMARY KEY" + ",";
        COLUMNS+=DATA_ITEM_ID+" text" + ",";
        COLUMNS+=DATA_CREATE_TIME+" text" + ",";
        COLUMNS+=DATA_CREATE_USER+" text" + ",";
        COLUMNS+=DATA_PICS+" text" + ",";
        COLUMNS+=DATA_COMMENTS+" text" + ",";
        COLUMNS+=DATA_PRAISES+" text" + ",";
        COLUMNS+=DATA_VIDEO+" text" + ",";
        COLUMNS+=shareFromType+" int" + ",";
        COLUMNS+=shareFromUrl+" text" + ",";
        COLUMNS+=shareFromImgUrl+" text" + ",";
        COLUMNS+=shareFromDesc+" text" + ",";
        COLUMNS+=DATA_CONTENT+" text";
    }

    public CacheBabyRecordsTable(Context context) {
        super(context, COLUMNS);
    }

    /**
     * Returns 1 when the item id already exists or is empty, otherwise the row id from insert.
     * insert itself returns -1 if SQLite rejects the row.
     */
    @Override
    public long addData(BaseBean data) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        BabyRecord bri = (BabyRecord) data;
        // On a hit this call has already rewritten the stored row, so no separate update is needed
        // below.
        boolean isIn = findNotice(db, bri);
        long ret = -1;
        if (!isIn) {
            ContentValues values = getTableValues(data);
            ret = db.insert(TABLE_NAME, null, values);
        }
        if (isIn) {
            ret = 1;
        }
        return ret;
    }

    @Override
    public long addAllData(List<? extends BaseBean> datalist) {
        // Only new rows add to size. Records whose id exists are updated in place, and records
        // with an empty id are skipped. An exception ends the loop, and size then counts only the
        // inserts made before it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int size = 0;
        try {
            for (BaseBean data : datalist) {
                BabyRecord bri = (BabyRecord) data;
                boolean isIn = findNotice(db, bri);
                if (!isIn) {
                    ContentValues values = getTableValues(bri);
                    db.insert(TABLE_NAME, null, values);
                    size++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(db);
        }
        return size;
    }

    /** 已存在时更新该记录；没有条目 id 的记录视为已存在 **/
    private boolean findNotice(SQLiteDatabase db, BabyRecord bri) {
        boolean isIn = true;
        if (!TextUtils.isEmpty(bri.getItemId())) {
            Cursor cursor = db.query(TABLE_NAME, new String[] { DATA_ITEM_ID }, DATA_ITEM_ID + "=?",
                    new String[] { bri.getItemId() }, null, null, null);
            // A match rewrites the whole row from the bean before returning true, so a lookup is
            // also an update.
            if (cursor != null && cursor.moveToNext()) {
                updateRec(db, bri);
                isIn = true;
            } else {
                isIn = false;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return isIn;
    }

    @Override
    public int delData(String dataId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes by item id, so dataId must be the record's item id and not its data_id value.
        // Returns the number of rows removed.
        int ret = db.delete(TABLE_NAME, DATA_ITEM_ID + "=?", new String[] { dataId });
        close(db);
        return ret;
    }

    /** 更新宝宝记录 **/
    public void updateRecord(BabyRecord br) {
        // When findNotice misses, addData queries the same id again before inserting, so a new
        // record costs two lookups. An empty item id writes nothing.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isIn = findNotice(db, br);
        if (!isIn) {
            addData(br);
        }
    }

    /**
     * Rewrites every cached column of the rows with this item id, including item_id itself with
     * the same value. Returns the affected row count, or 0 for a null bean.
     */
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
     * Returns null for any bean that is not a BabyRecord. Null or empty picture, comment and
     * praise lists are stored as an empty string, which notNull treats as absent on read. The
     * creator and videos are serialized unconditionally.
     */
    private ContentValues getTableValues(BaseBean data) {
        ContentValues values = null;
        if (data instanceof BabyRecord) {
            BabyRecord bean = (BabyRecord) data;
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
            values = new ContentValues();
            values.put(DATA_ITEM_ID, bean.getItemId());
            values.put(DATA_CONTENT, bean.getItemContent());
            values.put(DATA_CREATE_TIME, bean.getItemCreateTime());
            values.put(DATA_CREATE_USER, user);
            values.put(DATA_PICS, pics);
            values.put(DATA_COMMENTS, comments);
            values.put(DATA_PRAISES, praises);
            values.put(DATA_VIDEO,JSON.toJSONString(bean.videos));
            values.put(shareFromDesc,bean.shareFromDesc);
            values.put(shareFromImgUrl, bean.shareFromImgUrl);
            values.put(shareFromUrl, bean.shareFromUrl);
            values.put(shareFromType, bean.shareFromType);
        }
        return values;
    }

    @Override
    public List<BabyRecord> find() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The limit "0,15" means offset 0, count 15. createTime is declared text, so the DESC
        // order compares strings; this matches numeric order only while the timestamps have the
        // same number of digits.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, DATA_CREATE_TIME
                + " DESC", 0 + "," + 15);
        List<BabyRecord> infos = readListCursor(cursor);
        close(db, cursor);
        return infos;
    }

    private List<BabyRecord> readListCursor(Cursor cursor) {
        List<BabyRecord> infos = new ArrayList<BabyRecord>();
        // A null cursor yields an empty list.
        while (cursor != null && cursor.moveToNext()) {
            BabyRecord r = readCursor(cursor);
            infos.add(r);
        }
        return infos;
    }
    
    /**
     * Falls back to "" when the cursor has no such column: getColumnIndex then gives -1 and the
     * read throws. A column that holds SQL NULL still returns null.
     */
    public String getStringValue(Cursor cursor,String tag){
        String result="";
        try{
            result= cursor.getString(cursor.getColumnIndex(tag));
        }catch(Exception e){
        }
        return result;
    }

    /**
     * Same fallback for integer columns, with 0 as the default, for example for shareFromType.
     */
    public int getIntValue(Cursor cursor,String tag){
        int result=0;
        try{
            result= cursor.getInt(cursor.getColumnIndex(tag));
        }catch(Exception e){
        }
        return result;
    }
    
    private BabyRecord readCursor(Cursor cursor) {
        // Core columns are read directly, while the video and share columns go through the
        // fallback readers, so a row without them still loads.
        String id = cursor.getString(cursor.getColumnIndex(DATA_ITEM_ID));
        String content = cursor.getString(cursor.getColumnIndex(DATA_CONTENT));
        String user = cursor.getString(cursor.getColumnIndex(DATA_CREATE_USER));
        String time = cursor.getString(cursor.getColumnIndex(DATA_CREATE_TIME));
        String pics = cursor.getString(cursor.getColumnIndex(DATA_PICS));
        String comments = cursor.getString(cursor.getColumnIndex(DATA_COMMENTS));
        String praises = cursor.getString(cursor.getColumnIndex(DATA_PRAISES));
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
        
        r.setItemId(id);
        r.setItemContent(content);
        r.setItemCreateTime(Long.parseLong(time));
        ArrayList<Picture> lv = (ArrayList<Picture>) JSON.parseArray(video_str, Picture.class);
        r.videos = lv;
        if (notNull(user)) {
            UserInfo ui = JSON.parseObject(user, UserInfo.class);
            r.setCreateUser(ui);
            
            // Only a creator whose display name is exactly 我 makes the record deletable.
            if("我".equals(ui.getDisplayName()))
            {
                r.canDelete =true;
            }
            
            else{
                r.canDelete =false;
            }
            
            
        }

        if (notNull(pics)) {
            try {
                // Each array element is turned back into a string and parsed on its own. Any
                // failure drops the whole picture list, because setPics is only reached after the
                // loop.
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
                    // Each comment gets its own deletable flag from its user's display name, by
                    // the same rule as the record.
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
                JSONArray jarr = new JSONArray(praises);
                // Praises are rebuilt as Comment objects, so they share the comment type and its
                // deletable flag.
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
     * Rejects the markers that serializing a null or empty value can leave behind: an empty
     * string, null in any letter case, two quote marks, [] and {}.
     */
    private boolean notNull(String m) {
        if (!TextUtils.isEmpty(m) && !"null".equalsIgnoreCase(m) && !"\"\"".equals(m)
                && !"[]".equals(m) && !"{}".equals(m)) {
            return true;
        }
        return false;
    }

}
