/*
 * Sugar ORM entity that stores one dataStr string per pid; the class only holds the two fields,
 * and @Unique puts a unique constraint on the pid column.
 */
package com.garnofen.handpaint.db;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class ProductionExt extends SugarRecord {
    @Unique
    private String pid;
    private String dataStr;

    public String getDataStr() {
        return dataStr;
    }

    public String getPid() {
        return pid;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
