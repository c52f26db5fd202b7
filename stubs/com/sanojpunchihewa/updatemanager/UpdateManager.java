package com.sanojpunchihewa.updatemanager;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the in-app update library: it asks no app store and so never finds an update. */
public class UpdateManager {

    private static UpdateManager instance;

    private UpdateManager(Activity activity) {
    }

    public static UpdateManager Builder(Activity activity) {
        if (instance == null) {
            instance = new UpdateManager(activity);
        }
        Log.d("InAppUpdateManager", "Instance created");
        return instance;
    }

    public UpdateManager mode(int mode) {
        return this;
    }

    public void start() {
    }
}
