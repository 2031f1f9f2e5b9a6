package com.callavia.android;

import android.app.Application;
import android.content.Context;

/** The app's Application: keeps the application context for Prefs, UserProfile and DbUtil. */
public class CallaviaApp extends Application {

    /**
     * Null until onCreate runs, and Prefs and DbUtil need it, so the app must be created first.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
