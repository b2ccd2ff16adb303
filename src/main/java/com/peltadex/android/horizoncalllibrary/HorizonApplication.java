/*
 * Application subclass whose onCreate stores the application context in Session, the context that
 * AppSettings and the contact lookups read.
 */
package com.peltadex.android.horizoncalllibrary;

import android.app.Application;

/**
 * Started by Android before any screen or service, so Session has its context even when a push
 * wakes the app with no screen open.
 */
public class HorizonApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Session.setContext(this);
    }
}
