/*
 * Sugar ORM entity holding a title plus two string payloads, picData and fileData, for each sid;
 * it only stores and returns these four fields, and @Unique puts a unique constraint on the sid
 * column.
 */
package com.garnofen.handpaint.db;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * SugarRecord entity keyed by sid, which is not the record's own id.
 */
public class ShapeInfo extends SugarRecord {

    @Unique
    private String sid;
    private String title;
    private String picData;
    private String fileData;


    public String getFileData() {
        return fileData;
    }

    public String getPicData() {
        return picData;
    }

    public String getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }

    public void setPicData(String picData) {
        this.picData = picData;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
