/*
 * Provides the settings screen that switches the battery notification service on or off and picks
 * the temperature unit. It also shows a banner ad and starts a flexible update check. The enable
 * checkbox and the saved service state are kept in step through setServiceState, which writes the
 * flag the boot receiver reads and then starts or stops the service. A unit change is saved to
 * preferences and then starts the service again, and the service's start handler rereads the unit.
 */
package garvomex.batterypercentageplus;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.sanojpunchihewa.updatemanager.UpdateManager;
import com.sanojpunchihewa.updatemanager.UpdateManagerConstant;

public class MainActivity extends AppCompatActivity {

    private RadioGroup tempUnitGroup;
    private String tempUnit;

    private CheckBox enableCheckBox;
    private int appOpenCount = 0;

    private AdView adView;
    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.top_bar));

        ImageView rightButton2 = findViewById(R.id.top_bar_right_btn_2);
        rightButton2.setVisibility(View.VISIBLE);
        rightButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog();
            }
        });

        ImageView rightButton1 = findViewById(R.id.top_bar_right_btn_1);
        rightButton1.setVisibility(View.VISIBLE);
        rightButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button always switches the service on and saves that state. An unchecked
                // checkbox is checked, and its listener does that and enables the unit choices.
                if (enableCheckBox.isChecked())
                    setServiceState(MainActivity.this, true);
                else
                    enableCheckBox.setChecked(true);
            }
        });

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The count is read before it is incremented. The very first launch therefore sees 0 and
        // switches the service on, and the rate dialog appears on the launch that finds 30 earlier
        // opens, the 31st.
        appOpenCount = Preferences.get().getInt(Application.context.getString(R.string.app_open_count), 0);

        if (appOpenCount == 0)
            setServiceState(this, true);

        SharedPreferences.Editor sharedPref = Preferences.get().edit();
        sharedPref.putInt(Application.context.getString(R.string.app_open_count), appOpenCount + 1);
        sharedPref.commit();

        if (appOpenCount == 30)
            showRateDialog();

        tempUnit = Preferences.get().getString(Application.context.getString(R.string.temp_unit), "C");
        tempUnitGroup = findViewById(R.id.radio_group);
        // The saved unit is restored before the group's listener is attached, so loading the
        // screen neither saves the unit again nor restarts the service.
        if(tempUnit.equals("C"))
            tempUnitGroup.check(R.id.radio_btn_c);
        else
            tempUnitGroup.check(R.id.radio_btn_f);

        enableCheckBox = findViewById(R.id.checkBox_enable_noti);
        // Restored before its listener is attached, so loading the screen does not call
        // setServiceState; on the first launch the write just above has already stored true, so
        // the box starts checked.
        enableCheckBox.setChecked(Preferences.get().getBoolean(Application.context.getString(R.string.service_state), false));
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setServiceState(MainActivity.this,isChecked);
                // Unit choices are only editable while the service is switched on.
                for (int i = 0; i < tempUnitGroup.getChildCount(); i++) {
                    tempUnitGroup.getChildAt(i).setEnabled(isChecked);
                }
            }
        });

        for (int i = 0; i < tempUnitGroup.getChildCount(); i++) {
            tempUnitGroup.getChildAt(i).setEnabled(enableCheckBox.isChecked());
        }
        tempUnitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.radio_btn_c)
                    tempUnit = "C";
                else
                    tempUnit = "F";

                SharedPreferences.Editor sharedPref = Preferences.get().edit();
                sharedPref.putString(Application.context.getString(R.string.temp_unit), tempUnit);
                sharedPref.commit();

                // Starting the service reruns its setup, which rereads the unit; commit is
                // synchronous, so the new value is stored before the start request.
                setServiceState(MainActivity.this, true);
            }
        });

        // Flexible mode lets an available update download while the app stays usable.
        updateManager = UpdateManager.Builder(this).mode(UpdateManagerConstant.FLEXIBLE);
        updateManager.start();
    }

    /**
     * Commits the flag before starting or stopping, so the stored state the boot receiver reads
     * matches the last request. The context argument only builds the intent; the start and stop
     * calls go through this activity.
     */
    private void setServiceState(Context context, boolean running) {

        SharedPreferences.Editor sharedPref = Preferences.get().edit();
        sharedPref.putBoolean(Application.context.getString(R.string.service_state), running);
        sharedPref.commit();

        Intent serviceIntent = new Intent(context, BatteryNotificationService.class);
        if (running) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else {
            stopService(serviceIntent);
        }
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Rate our App");
        builder.setMessage("If you feel Happy with this App, take a moment to rate it. Thank you !");
        builder.setPositiveButton("Give 5 stars", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Opens the rating link from resources in whatever app handles a view intent for
                // it.
                android.net.Uri uri = Uri.parse(getResources().getString(R.string.url_rate_app));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
