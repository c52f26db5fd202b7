/*
 * Checks the battery notification service under Robolectric: each test starts the service,
 * delivers battery-changed broadcasts through the app, then reads notification 117 back from the
 * shadow notification manager and inflates its remote views to inspect texts, progress and icons.
 * The broadcast helper idles the main looper so the registered receiver has run before any
 * assertion. A test that needs a stored setting, such as the Fahrenheit unit or the boot switch,
 * writes it to the preferences before the service starts or the broadcast is sent. The last test
 * covers the boot receiver, which asks for a service start only when the stored switch is on.
 */
package garvomex.batterypercentageplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BatteryNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Inflated content of the last notification read by shown(); text() and statusIcon() look
     * views up in it, so shown() must run before them.
     */
    private View views;

    private ServiceController<BatteryNotificationService> start() {
        // Creates the service and delivers one start command with flags 0 and start id 1, which is
        // when it posts its foreground notification.
        return Robolectric.buildService(BatteryNotificationService.class).create().startCommand(0, 1);
    }

    /**
     * Voltage is fixed at 3850 and temperature at 315, which the service shows as 3.85 V and 31.5
     * C by dividing by 1000 and by 10.
     */
    private static Intent battery(int level, int scale, int status, int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
    }

    /** Notification 117 as it is now, its views applied in {@link #views}. */
    private Notification shown() {
        Notification notification = shadowOf(manager).getNotification(117);
        // Remote views hold no view tree; applying them inflates one, so findViewById can read
        // what the service set.
        views = notification.contentView.apply(app, null);
        return notification;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are queued on the main looper; without idling, the receiver would not yet
        // have run when the test reads the notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification send(Intent intent) {
        broadcast(intent);
        return shown();
    }

    /** Delivers the boot broadcast and returns the service start it asked for, or null. */
    private Intent boot() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // getNextStartedService takes the start off the shadow's queue, so each call to boot()
        // sees only the start that its own broadcast caused.
        return shadowOf(app).getNextStartedService();
    }

    private String text(int id) {
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    private int statusIcon() {
        // Reports which drawable resource the image view was given, so the test can compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) views.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap smallIcon(Notification notification) {
        return notification.getSmallIcon().getBitmap();
    }

    @Test
    public void startPostsForegroundNotificationOnQuietChannel() {
        BatteryNotificationService service = start().get();
        assertEquals(117, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shown();
        assertEquals("garvomex_bpp", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("garvomex_bpp").getImportance());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Before any battery broadcast the service shows zero percent and an initializing status.
        assertEquals("0", text(R.id.txt_noti_perc));
        assertEquals("Initializing", text(R.id.txt_noti_status));
        Bitmap icon = smallIcon(notification);
        // The small icon is built from an alpha-only bitmap with a real height.
        assertEquals(Bitmap.Config.ALPHA_8, icon.getConfig());
        assertTrue(icon.getHeight() > 0);
    }

    @Test
    public void broadcastFillsNotification() {
        start();
        // Level 47 on scale 50 gives 47 * 100 / 50 = 94 percent, shown both as text and as
        // progress out of 100.
        Bitmap icon = smallIcon(send(battery(47, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD)));
        assertEquals("94", text(R.id.txt_noti_perc));
        ProgressBar progress = views.findViewById(R.id.noti_progress);
        assertEquals(94, progress.getProgress());
        assertEquals(100, progress.getMax());
        assertEquals("Charging", text(R.id.txt_noti_status));
        assertEquals("Good", text(R.id.txt_health));
        assertEquals("3.85 V", text(R.id.txt_volt));
        assertEquals("31.5 C", text(R.id.txt_temp));
        assertEquals(R.drawable.charging, statusIcon());
        // Codes 2 and 2 are charging and good health; a different percentage must draw a different
        // icon bitmap.
        Bitmap ten = smallIcon(send(battery(10, 100, 2, 2)));
        assertFalse(ten.sameAs(icon));
        // At 100 percent the icon bitmap comes out shorter than at 10 percent.
        assertTrue(smallIcon(send(battery(100, 100, 2, 2))).getHeight() < ten.getHeight());
    }

    @Test
    public void statusTextAndIconFollowStatusCode() {
        start();
        // Not charging shares the discharging icon; both the unknown code and an unlisted code
        // such as 99 fall back to the Unknown text with the charging icon.
        Object[][] cases = {
                {BatteryManager.BATTERY_STATUS_DISCHARGING, "Dis-charging", R.drawable.discharging},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, "Not charging", R.drawable.discharging},
                {BatteryManager.BATTERY_STATUS_FULL, "Full", R.drawable.full},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, "Unknown", R.drawable.charging},
                {99, "Unknown", R.drawable.charging}};
        for (Object[] c : cases) {
            send(battery(50, 100, (int) c[0], BatteryManager.BATTERY_HEALTH_GOOD));
            assertEquals(c[1], text(R.id.txt_noti_status));
            assertEquals(c[2], statusIcon());
        }
    }

    @Test
    public void healthTextFollowsHealthCode() {
        start();
        // Cold has no text of its own and shows as Unknown.
        Object[][] cases = {
                {BatteryManager.BATTERY_HEALTH_OVERHEAT, "Over Heat"},
                {BatteryManager.BATTERY_HEALTH_DEAD, "Dead"},
                {BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, "Over Voltage"},
                {BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, "Unspecified Failure"},
                {BatteryManager.BATTERY_HEALTH_COLD, "Unknown"}};
        for (Object[] c : cases) {
            send(battery(50, 100, BatteryManager.BATTERY_STATUS_FULL, (int) c[0]));
            assertEquals(c[1], text(R.id.txt_health));
        }
    }

    @Test
    public void fahrenheitSavedBeforeSetupIsShown() {
        // The unit is saved before the service starts and is read from there: 31.5 C becomes 31.5
        // * 9 / 5 + 32 = 88.7 F.
        Preferences.get().edit().putString("temp_unit", "F").commit();
        start();
        send(battery(50, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_GOOD));
        assertEquals("88.7 F", text(R.id.txt_temp));
    }

    @Test
    public void broadcastWithoutLevelOrScaleChangesNothing() {
        start();
        Intent noLevel = battery(50, 100, 2, 2);
        noLevel.removeExtra("level");
        Intent noScale = battery(50, 100, 2, 2);
        noScale.removeExtra("scale");
        // A missing level, a missing scale and a scale of 0 are each ignored, so the notification
        // keeps its initial zero and Initializing.
        for (Intent intent : new Intent[] {noLevel, noScale, battery(50, 0, 2, 2)}) {
            send(intent);
            assertEquals("0", text(R.id.txt_noti_perc));
            assertEquals("Initializing", text(R.id.txt_noti_status));
        }
    }

    @Test
    public void stoppingRemovesNotificationAndStopsListening() {
        // Destroying the service removes the notification; the later broadcast must not bring it
        // back, which shows the receiver was unregistered.
        start().destroy();
        assertNull(shadowOf(manager).getNotification(117));
        broadcast(battery(47, 50, 2, 2));
        assertNull(shadowOf(manager).getNotification(117));
    }

    @Test
    public void bootStartsServiceOnlyWhenSwitchedOn() {
        // With nothing saved the switch counts as off, just as an explicit false does.
        assertNull(boot());
        Preferences.get().edit().putBoolean("service_state", false).commit();
        assertNull(boot());
        Preferences.get().edit().putBoolean("service_state", true).commit();
        assertEquals(BatteryNotificationService.class.getName(), boot().getComponent().getClassName());
    }
}
