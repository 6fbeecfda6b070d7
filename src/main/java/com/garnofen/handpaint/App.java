/*
 * Sets up the Sugar ORM database for the process and seeds the version rows that the update screen
 * reads, adding only keys that are missing so stored versions survive restarts.
 */
package com.garnofen.handpaint;

import android.app.Application;

import com.garnofen.handpaint.db.DictionaryInfo;
import com.orm.SugarContext;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the DictionaryInfo queries below.
        SugarContext.init(this);
        // ActVerUpdate reads these versions, so they start at 0 until an update is applied.
        for (String key : new String[]{"shapeVersion", "fontVersion"}) {
            if (DictionaryInfo.find(DictionaryInfo.class, "Key=?", key).isEmpty()) {
                DictionaryInfo item = new DictionaryInfo();
                item.setKey(key);
                item.setValue("0");
                DictionaryInfo.save(item);
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }
}
