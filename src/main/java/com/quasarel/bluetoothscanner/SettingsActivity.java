/*
 * Hosts the preference screen in an activity. onCreate applies the portrait lock if the stored
 * setting asks for it and inflates the layout through view binding. It then installs the binding's
 * toolbar as the action bar with an up arrow and, on a first creation only, places a fragment that
 * inflates the preference XML into the content frame.
 */
package com.quasarel.bluetoothscanner;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import app.finddevice.ActivityUtils;
import app.ui.binding.SettingsActivityBinding;

import com.quasarel.bluetoothscanner.preferences.AppPreferences;

/**
 * Settings screen: the preferences that AppPreferences reads, shown in the content frame under a
 * toolbar with up navigation.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before setContentView, so the orientation lock is requested before the layout
        // is inflated and shown.
        if (new AppPreferences(this).isForcePortraitMode()) {
            ActivityUtils.lockPortrait(this);
        }
        SettingsActivityBinding binding = SettingsActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        setTitle(R.string.main_menu_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen opened settings, rather than to a fixed parent.
        // Returning true marks the up press as handled.
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
