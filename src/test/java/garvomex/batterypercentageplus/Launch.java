/*
 * Runs the app end to end to look at its output rather than to assert: the launched screen's
 * service request is fed to a built service, one battery broadcast is processed, and the resulting
 * notification is printed and rendered beside the main screen.
 */
package garvomex.batterypercentageplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for the phone. Launches MainActivity, starts the service it asks
 * for, sends one battery broadcast (-Dlevel, -Dscale, -Dstatus, -Dhealth, -Dvoltage,
 * -Dtemperature), prints the notification's texts and writes target/main-screen.png and
 * target/notification.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent comes from the activity's own start request, so this works only when
        // launching switches the notification on, as the first launch with empty preferences does.
        Robolectric.buildService(BatteryNotificationService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);

        // Integer.getInteger reads each value from a system property and falls back to the given
        // default when the property is unset or not a number.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", Integer.getInteger("level", 47))
                .putExtra("scale", Integer.getInteger("scale", 50))
                .putExtra("status", Integer.getInteger("status", 2))
                .putExtra("health", Integer.getInteger("health", 2))
                .putExtra("voltage", Integer.getInteger("voltage", 3850))
                .putExtra("temperature", Integer.getInteger("temperature", 315)));
        // Runs the queued broadcast so the service has updated the notification before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View notification = shadowOf(manager).getNotification(117).contentView.apply(app, null);
        for (int id : new int[] {R.id.txt_noti_perc, R.id.txt_noti_status, R.id.txt_health, R.id.txt_volt, R.id.txt_temp}) {
            System.out.println(app.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) notification.findViewById(id)).getText());
        }
        // The inflated notification has no size of its own: it is measured at 360 pixels wide with
        // free height and then laid out, otherwise its width and height stay 0 and the bitmap in
        // save() cannot be created.
        notification.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        notification.layout(0, 0, 360, notification.getMeasuredHeight());
        save(notification, "target/notification.png");
        save(activity.getWindow().getDecorView(), "target/main-screen.png");
    }

    private static void save(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap starts transparent; filling it white keeps the saved image readable
        // where views draw no background.
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
