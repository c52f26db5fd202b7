/*
 * Drives the main screen under Robolectric, checking how it reacts to a stored launch count,
 * switch and unit, and what each control writes back. launch() commits preferences before building
 * the activity, because the screen reads them while it is created. Tests then read the same
 * preference store, or the shadow application's queues of started and stopped services, to see the
 * effect. A stored count of 3 keeps most tests clear of first-launch and rate-dialog behaviour.
 */
package garvomex.batterypercentageplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** Launches the screen after a stored launch count, service state and unit (null: none saved). */
    private void launch(int count, boolean running, String unit) {
        // commit writes synchronously, so the values are in place when the activity reads them
        // during setup.
        SharedPreferences.Editor editor = Preferences.get().edit().putInt("app_open_count", count).putBoolean("service_state", running);
        if (unit != null) editor.putString("temp_unit", unit);
        editor.commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private boolean running() {
        // An unsaved switch reads as off.
        return Preferences.get().getBoolean("service_state", false);
    }

    /** The next service start the app asked for, or null. */
    private Intent started() {
        // Each call removes the start it returns from the queue, so a later start must be asked
        // for again to be seen.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    private void assertStartedService() {
        assertEquals(BatteryNotificationService.class.getName(), started().getComponent().getClassName());
    }

    private void assertUnitButtonsEnabled(boolean enabled) {
        RadioGroup group = view(R.id.radio_group);
        for (int n = 0; n < group.getChildCount(); n++) assertEquals(enabled, group.getChildAt(n).isEnabled());
    }

    private AlertDialog dialog() {
        // The dialog is shown through posted work, so idling lets it appear; getLatestDialog gives
        // null when none was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithToolbarSavedStateAndUnit() {
        launch(3, true, null);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, view(R.id.top_bar_right_btn_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.top_bar_right_btn_2).getVisibility());
        assertTrue(((CheckBox) view(R.id.checkBox_enable_noti)).isChecked());
        // With no unit saved, Celsius is selected.
        assertEquals(R.id.radio_btn_c, ((RadioGroup) view(R.id.radio_group)).getCheckedRadioButtonId());
        assertUnitButtonsEnabled(true);
    }

    @Test
    public void opensWithNotificationOffAndFahrenheit() {
        launch(3, false, "F");
        assertFalse(((CheckBox) view(R.id.checkBox_enable_noti)).isChecked());
        assertEquals(R.id.radio_btn_f, ((RadioGroup) view(R.id.radio_group)).getCheckedRadioButtonId());
        // Unit buttons follow the switch: with the notification off they are disabled.
        assertUnitButtonsEnabled(false);
    }

    @Test
    public void firstLaunchSwitchesNotificationOn() {
        // A stored count of 0 marks the first launch: the count becomes 1, the switch is saved on
        // and the service is started.
        launch(0, false, null);
        assertEquals(1, Preferences.get().getInt("app_open_count", -1));
        assertTrue(running());
        assertStartedService();
        assertTrue(((CheckBox) view(R.id.checkBox_enable_noti)).isChecked());
    }

    @Test
    public void laterLaunchCountsAndLeavesServiceAlone() {
        launch(5, false, null);
        assertEquals(6, Preferences.get().getInt("app_open_count", -1));
        assertFalse(running());
        assertNull(started());
    }

    @Test
    public void rateDialogOpensByItselfOnlyOnThe31stLaunch() {
        // The screen adds one to the stored count first, so 30 becomes 31 and the dialog shows,
        // while 29 and 31 become 30 and 32 and show none.
        launch(30, true, null);
        assertTrue(dialog().isShowing());
        for (int count : new int[] {29, 31}) {
            // Clears the dialog left by the previous launch, so a null result means this launch
            // showed nothing.
            ShadowDialog.reset();
            launch(count, true, null);
            assertNull(dialog());
        }
    }

    @Test
    public void checkboxSwitchesNotificationAndUnitButtons() {
        launch(3, true, null);
        CheckBox checkBox = view(R.id.checkBox_enable_noti);
        // Unchecking saves the switch off, asks for the service to stop and disables the unit
        // buttons; checking again reverses all three.
        checkBox.performClick();
        assertFalse(running());
        assertEquals(BatteryNotificationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertUnitButtonsEnabled(false);
        checkBox.performClick();
        assertTrue(running());
        assertStartedService();
        assertUnitButtonsEnabled(true);
    }

    @Test
    public void unitChoiceIsSavedAndRestartsService() {
        launch(3, true, null);
        // The switch is cleared directly in the store to show that picking a unit saves it on
        // again along with the unit.
        Preferences.get().edit().putBoolean("service_state", false).commit();
        view(R.id.radio_btn_f).performClick();
        assertEquals("F", Preferences.get().getString("temp_unit", null));
        assertTrue(running());
        assertStartedService();
        // Choosing the other unit saves it as well and asks for another service start.
        view(R.id.radio_btn_c).performClick();
        assertEquals("C", Preferences.get().getString("temp_unit", null));
        assertStartedService();
    }

    @Test
    public void onButtonSwitchesNotificationOnWhateverTheCheckbox() {
        launch(3, false, null);
        // This toolbar button saves the switch on and starts the service even though the checkbox
        // is unchecked.
        view(R.id.top_bar_right_btn_1).performClick();
        assertTrue(running());
        assertStartedService();
    }

    @Test
    public void rateButtonOpensDialogWhoseButtonsRateOrClose() {
        launch(3, true, null);
        view(R.id.top_bar_right_btn_2).performClick();
        AlertDialog dialog = dialog();
        assertEquals("Rate our App", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("If you feel Happy with this App, take a moment to rate it. Thank you !",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the store page for this package through a market URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=garvomex.batterypercentageplus"), rate.getData());

        view(R.id.top_bar_right_btn_2).performClick();
        dialog = dialog();
        // The negative button only closes the dialog and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
