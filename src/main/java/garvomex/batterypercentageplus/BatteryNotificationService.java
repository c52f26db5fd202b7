/*
 * Keeps an ongoing foreground notification showing battery charge, status, health, voltage and
 * temperature. Setup creates the channel, the builder and a placeholder custom view, and posts
 * them through startForeground. After that, each battery broadcast reaching the inner receiver
 * becomes a percentage and display strings. The update method takes those values, rebuilds the
 * view and small icon, and re-posts under the same id. Setup fills the builder, the view and the
 * temperature unit as fields, and updates reuse them, so setup must run before the receiver is
 * registered.
 */
package garvomex.batterypercentageplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.util.Objects;

public class BatteryNotificationService extends Service {

    /**
     * Replaced with a fresh instance on every update, so the one built in setup only carries the
     * initial placeholder values.
     */
    private RemoteViews remoteViews;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    /**
     * Read from preferences only in setup, so a changed unit takes effect when the service is
     * started again and onStartCommand reruns setup.
     */
    private String tempUnit;

    private BroadcastReceiver batteryReceiver =
            new BroadcastReceiver() {

                // Maps the broadcast's integer extras to display strings; any status or health
                // value not listed falls back to Unknown.
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    if (Objects.equals(action, Intent.ACTION_BATTERY_CHANGED)) {

                        int rawlevel = intent.getIntExtra("level", -1);
                        int scale = intent.getIntExtra("scale", -1);
                        int statusInt = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                        final String status;
                        String health;
                        String voltage;

                        if (statusInt == BatteryManager.BATTERY_STATUS_UNKNOWN)
                            status = "Unknown";
                        else if (statusInt == BatteryManager.BATTERY_STATUS_CHARGING)
                            status = "Charging";
                        else if (statusInt == BatteryManager.BATTERY_STATUS_DISCHARGING)
                            status = "Dis-charging";
                        else if (statusInt == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                            status = "Not charging";
                        else if (statusInt == BatteryManager.BATTERY_STATUS_FULL)
                            status = "Full";
                        else
                            status = "Unknown";

                        int healthInt = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                        if (healthInt == BatteryManager.BATTERY_HEALTH_GOOD)
                            health = "Good";
                        else if (healthInt == BatteryManager.BATTERY_HEALTH_OVERHEAT)
                            health = "Over Heat";
                        else if (healthInt == BatteryManager.BATTERY_HEALTH_DEAD)
                            health = "Dead";
                        else if (healthInt == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
                            health = "Over Voltage";
                        else if (healthInt == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
                            health = "Unspecified Failure";
                        else
                            health = "Unknown";

                        int voltageInt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                        // The extra is in millivolts, e.g. 4123 becomes "4.123 V"; a missing extra
                        // gives "0.0 V".
                        voltage = voltageInt / 1000.0 + " V";

                        // reported in tenths of a degree Celsius
                        int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                        // Level stays -1 unless both extras are present and scale is positive, so
                        // a missing extra skips the update instead of dividing by zero. Example:
                        // raw 45 with scale 50 gives 4500 / 50 = 90.
                        int level = -1;
                        if (rawlevel >= 0 && scale > 0) {
                            level = (rawlevel * 100) / scale;
                        }
                        // Keeping level within 0..100 also keeps it a valid index into the
                        // 101-entry icon table.
                        if (level >= 0 && level <= 100) {
                            updateNotification(level, status, health, voltage, temp);
                        }
                    }
                }
            };

    @Override
    public void onCreate() {

        super.onCreate();
        // Setup comes first so the builder, view and unit exist before registration lets any
        // battery broadcast reach the update method.
        setupNotification();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void setupNotification() {

        tempUnit = Preferences.get().getString(Application.context.getString(R.string.temp_unit), "C");

        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
        remoteViews.setProgressBar(R.id.noti_progress, 100, 0, false);
        remoteViews.setTextViewText(R.id.txt_noti_perc, "0");
        remoteViews.setTextViewText(R.id.txt_noti_status, "Initializing");

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel; this one is low importance with its sound
        // cleared, so repeated updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    "garvomex_bpp",
                    "GarvoMex Battery Plus Noti Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);

            notificationBuilder = new Notification.Builder(getApplication(), "garvomex_bpp");
        } else {
            notificationBuilder = new Notification.Builder(getApplication());
        }

        // From API 23 the small icon is drawn from the percentage text; older versions use the
        // prebuilt drawable for that percentage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Icon icon = Icon.createWithBitmap(createTextBitmap("0"));
            notificationBuilder.setSmallIcon(icon);
        } else {
            notificationBuilder.setSmallIcon(batteryIcons[0]);
        }


        notificationBuilder.setContent(remoteViews);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);

        // Uses the same id as the notify call in updates, so each update replaces this foreground
        // notification instead of adding another; on API 26+ this call also answers the
        // startForegroundService request.
        startForeground(117, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {

        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        // Clears the notifications this app has posted, including the foreground one.
        if (notificationManager != null)
            notificationManager.cancelAll();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start request reruns setup, which is how a temperature unit saved by the activity
        // reaches this service.
        setupNotification();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Renders text into an alpha-only bitmap for the status-bar icon, where only the alpha channel
     * shapes the glyph. The three-digit "100" gets a smaller size so it fits the 85-pixel width.
     * The height equals the text's measured bounds, and the text is drawn centred at x 35 with its
     * baseline on the bottom edge, so the digits fill the bitmap from top to bottom.
     */
    private Bitmap createTextBitmap(String text) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(ResourcesCompat.getFont(getApplication(), R.font.roboto));
        paint.setTextSize(text.equals("100") ? 60 : 65);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int height = bounds.height();

        Bitmap bmp = Bitmap.createBitmap(85, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bmp);
        canvas.drawText(text, 35, height, paint);
        return bmp;
    }

    /**
     * temp is in tenths of a degree Celsius. For 305, Celsius shows "30.5 C", while Fahrenheit
     * computes 305 × 9 / 50 + 32 = 86.9, the same as 30.5 × 9/5 + 32, and shows "86.9 F".
     */
    private void updateNotification(int level, String status, String health,
                                    String voltage, double temp) {

        String percentage = (String.valueOf(level));
        String temperature;

        if (tempUnit.equals("C"))
            temperature = (temp / 10.0) + " C";
        else
            temperature = (temp * 9.0 / 50.0 + 32.0) + " F";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Icon icon = Icon.createWithBitmap(createTextBitmap(percentage));
            notificationBuilder.setSmallIcon(icon);
        } else {
            notificationBuilder.setSmallIcon(batteryIcons[level]);
        }

        // A new RemoteViews per update keeps earlier set actions from accumulating on one
        // instance; it is attached to the builder before the build at the end.
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
        notificationBuilder.setContent(remoteViews);

        remoteViews.setTextViewText(R.id.txt_noti_perc, percentage);
        remoteViews.setProgressBar(R.id.noti_progress, 100, level, false);

        remoteViews.setTextViewText(R.id.txt_health, health);
        remoteViews.setTextViewText(R.id.txt_volt, voltage);
        remoteViews.setTextViewText(R.id.txt_temp, temperature);

        remoteViews.setTextViewText(R.id.txt_noti_status, status);

        // These checks depend on the exact strings produced in the receiver; Unknown and Charging
        // both fall through to the charging image.
        if (status.equals("Dis-charging") || status.equals("Not charging"))
            remoteViews.setImageViewResource(R.id.status_icon, R.drawable.discharging);
        else if (status.equals("Full"))
            remoteViews.setImageViewResource(R.id.status_icon, R.drawable.full);
        else
            remoteViews.setImageViewResource(R.id.status_icon, R.drawable.charging);


        // Same id as startForeground, so the foreground notification is updated in place.
        notificationManager.notify(117, notificationBuilder.build());
    }

    /**
     * Indexed by percentage: entry n is the icon for n percent, with 101 entries covering 0 to
     * 100.
     */
    private int batteryIcons[] = {R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four, R.drawable.five,
            R.drawable.six, R.drawable.seven, R.drawable.eight, R.drawable.nine, R.drawable.one_zero, R.drawable.one_one,
            R.drawable.one_two, R.drawable.one_three, R.drawable.one_four, R.drawable.one_five, R.drawable.one_six, R.drawable.one_seven,
            R.drawable.one_eight, R.drawable.one_nine, R.drawable.two_zero, R.drawable.two_one, R.drawable.two_two, R.drawable.two_three,
            R.drawable.two_four, R.drawable.two_five, R.drawable.two_six, R.drawable.two_seven, R.drawable.two_eight, R.drawable.two_nine,
            R.drawable.three_zero, R.drawable.three_one, R.drawable.three_two, R.drawable.three_three, R.drawable.three_four, R.drawable.three_five,
            R.drawable.three_six, R.drawable.three_seven, R.drawable.three_eight, R.drawable.three_nine, R.drawable.four_zero, R.drawable.four_one,
            R.drawable.four_two, R.drawable.four_three, R.drawable.four_four, R.drawable.four_five, R.drawable.four_six, R.drawable.four_seven,
            R.drawable.four_eight, R.drawable.four_nine, R.drawable.five_zero, R.drawable.five_one, R.drawable.five_two, R.drawable.five_three,
            R.drawable.five_four, R.drawable.five_five, R.drawable.five_six, R.drawable.five_seven, R.drawable.five_eight, R.drawable.five_nine,
            R.drawable.six_zero, R.drawable.six_one, R.drawable.six_two, R.drawable.six_three, R.drawable.six_four, R.drawable.six_five,
            R.drawable.six_six, R.drawable.six_seven, R.drawable.six_eight, R.drawable.six_nine, R.drawable.seven_zero, R.drawable.seven_one,
            R.drawable.seven_two, R.drawable.seven_three, R.drawable.seven_four, R.drawable.seven_five, R.drawable.seven_six, R.drawable.seven_seven,
            R.drawable.seven_eight, R.drawable.seven_nine, R.drawable.eight_zero, R.drawable.eight_one, R.drawable.eight_two, R.drawable.eight_three,
            R.drawable.eight_four, R.drawable.eight_five, R.drawable.eight_six, R.drawable.eight_seven, R.drawable.eight_eight, R.drawable.eight_nine,
            R.drawable.nine_zero, R.drawable.nine_one, R.drawable.nine_two, R.drawable.nine_three, R.drawable.nine_four, R.drawable.nine_five,
            R.drawable.nine_six, R.drawable.nine_seven, R.drawable.nine_eight, R.drawable.nine_nine, R.drawable.hundred
    };
}
