/*
 * Shows the preference screen from R.xml.setting; PreferenceActivity saves changes to the default
 * shared preferences.
 */
package com.ixvelio.isbnmanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
}
