/*
 * Shows two switches, one for the scanning service and one for notifications. Each starts from its
 * stored preference and writes the new state back through Utility whenever the user flips it.
 */
package com.fensaro.freewifi;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The scanning-service and notification switches, kept in the app's preferences.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Switch serviceSwitch = findViewById(R.id.service_switch);
        // The checked state is set before the listener is attached, so showing the stored value
        // does not trigger the toggle.
        serviceSwitch.setChecked(Utility.isServiceEnabled(this));
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is passed on as is; what the preference update starts or stops is
                // left to Utility.
                Utility.toggleServicePrefs(SettingsActivity.this, isChecked);
            }
        });
        Switch notificationSwitch = findViewById(R.id.notification_switch);
        notificationSwitch.setChecked(Utility.isNotifcationEnabled(this));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utility.toggleNotifactionPrefs(SettingsActivity.this, isChecked);
            }
        });
    }
}
