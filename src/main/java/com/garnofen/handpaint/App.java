package com.garnofen.handpaint;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        com.orm.SugarContext.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        com.orm.SugarContext.terminate();
    }
}
