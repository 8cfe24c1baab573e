// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library;

import android.app.Application;

public class BaseApp extends Application {
    private static Application app;

    public static Application getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
