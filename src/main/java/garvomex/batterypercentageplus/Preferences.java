package garvomex.batterypercentageplus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store, shared by MainActivity, BatteryNotificationService and
 * BootCompleteReceiver.
 */
public class Preferences {

    public static SharedPreferences get() {
        return Application.context.getSharedPreferences(Application.context.getPackageName(), Context.MODE_PRIVATE);
    }
}
