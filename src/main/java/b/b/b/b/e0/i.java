package b.b.b.b.e0;

import android.content.Context;
import android.content.SharedPreferences;

import garvomex.batterypercentageplus.Application;

/**
 * The app's one preference store, shared by MainActivity, BatteryNotificationService and
 * BootCompleteReceiver.
 */
public class i {

    public static SharedPreferences b() {
        return Application.context.getSharedPreferences(Application.context.getPackageName(), Context.MODE_PRIVATE);
    }
}
