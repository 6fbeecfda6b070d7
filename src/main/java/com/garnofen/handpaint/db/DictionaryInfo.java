/*
 * Only the value can be read back, and only key and value can be set; lookups go by the key
 * column, as in a find with "Key=?".
 */
package com.garnofen.handpaint.db;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * SugarRecord entity holding one setting as a key and its text value. The key is unique, so saving
 * a record with a key already stored replaces that row.
 */
public class DictionaryInfo extends SugarRecord {
    @Unique
    private String key;
    private String value;

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
