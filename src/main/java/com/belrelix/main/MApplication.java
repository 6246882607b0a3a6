package com.belrelix.main;

import android.app.Application;
import android.content.Context;

/** The game's Application: keeps its context for the parts that have no activity at hand. */
public class MApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
