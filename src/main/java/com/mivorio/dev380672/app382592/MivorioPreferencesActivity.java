/*
 * Shows the settings screen under a toolbar with an up arrow that closes it. The preferences
 * fragment is added only on a fresh start. After recreation the fragment manager restores the
 * existing fragment with its state, and replacing it again would throw that away.
 */
package com.mivorio.dev380672.app382592;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Settings screen: hosts MivorioPreferencesFragment under a toolbar.
 */
public class MivorioPreferencesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.preferences_container, new MivorioPreferencesFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home, and finishing returns to the screen
        // that started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
