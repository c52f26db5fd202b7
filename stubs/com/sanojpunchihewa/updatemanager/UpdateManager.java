package com.sanojpunchihewa.updatemanager;

import android.app.Activity;

/** Stand-in for the in-app update library: it asks no app store and so never finds an update. */
public class UpdateManager {

    public static UpdateManager g;

    public UpdateManager(Activity activity) {
    }

    public UpdateManager a(int mode) {
        return this;
    }

    public void b() {
    }
}
