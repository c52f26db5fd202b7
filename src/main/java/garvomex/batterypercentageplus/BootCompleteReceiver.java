/*
 * Starts the battery notification service when this receiver fires, but only if the saved service
 * state is on, so a service switched off in the app stays off. On API 26+ it uses a foreground
 * start, which the service answers by calling startForeground during setup.
 */
package garvomex.batterypercentageplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean serviceState = Preferences.get().getBoolean(Application.context.getString(R.string.service_state), false);

        Intent serviceIntent = new Intent(context, BatteryNotificationService.class);
        if (serviceState) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
