package garvomex.batterypercentageplus;

import android.content.Context;

/**
 * The app's Application, named in the manifest: keeps the application context for the classes that
 * read resources and preferences outside a component of their own.
 */
public class Application extends android.app.Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
