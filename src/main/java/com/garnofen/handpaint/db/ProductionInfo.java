/*
 * Sugar ORM entity for one production: a unique pid, a title, create and modify times, a
 * Base64-encoded image and a delete flag. Besides plain accessors it formats the two times as
 * yyyy/MM/dd text and decodes imageStr back into a Bitmap.
 */
package com.garnofen.handpaint.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductionInfo extends SugarRecord {
    @Unique
    private String pid;
    private String title;
    /**
     * Epoch milliseconds, since getCreateDateStr hands it to new Date(long); modifyDate is read
     * the same way.
     */
    private long createDate;
    private long modifyDate;
    private String imageStr;
    private boolean isDelete;

    public long getCreateDate() {
        return createDate;
    }

    public String getCreateDateStr() {
        // Formats in the device's default time zone, e.g. 0 gives 1970/01/01 in UTC but 1969/12/31
        // in zones west of it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(new Date(getCreateDate()));
    }

    public Bitmap getImage() {
        Bitmap bitmap = null;
        // Null or empty imageStr gives null; Base64.decode throws IllegalArgumentException on
        // malformed text, and decodeByteArray returns null when the bytes are not an image.
        if (null != imageStr && imageStr.length() != 0) {
            byte[] decode = Base64.decode(imageStr, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        }

        return bitmap;
    }

    public String getImageStr() {
        return imageStr;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public String getModifyDateStr() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(new Date(getModifyDate()));
    }

    public String getPid() {
        return pid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public void setImageStr(String imageStr) {
        this.imageStr = imageStr;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
