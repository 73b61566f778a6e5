/*
 * Shows the about screen. onCreate tints the status bar on Lollipop and later, installs the
 * layout's toolbar as the action bar with an up button, then fills in or hides each optional view
 * of the about layout. Every lookup is null-checked, so a layout lacking any of these ids still
 * opens. Pressing up closes the screen, and onStart logs a screen view to Analytics each time the
 * activity starts.
 */
package com.mivorio.dev380672.app382592;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

// Let the window draw the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// Change the color of status bar.
            int statusBarColor = ThemeHelper.resolveColor(this, R.attr.colorPrimaryDark);
            window.setStatusBarColor(statusBarColor);
        }

        // The layout must be set before the findViewById calls below, because until then they find
        // nothing.
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        // The action bar can still be null if no toolbar was found and the theme supplies none, so
        // every call on it is guarded.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml lets the version format string carry markup, and VersionHelper
            // supplies the version name it is filled with.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            String developerName = "sample_developer";
            // The name is wrapped in bold tags before Html.fromHtml parses the whole string, so it
            // renders in bold.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + developerName + "</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.3.20/2.0"));
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2020"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // Without preferences analytics counts as disabled.
            boolean analytics = false;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (sp != null) {
                // A missing key counts as true, as it does in MivorioApplication.onCreate, so
                // analytics is on until the setting is turned off.
                analytics = sp.getBoolean("enable_analytics_fa", true);
            }
            // The notice also shows when Consent reports availability, so it can stay visible with
            // analytics turned off.
            analyticsNotice.setVisibility(analytics || Consent.isAvailable() ? View.VISIBLE : View.GONE);
        }

        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // These views, and the two after them, are always hidden, whatever the layout sets.
        View about = findViewById(R.id.about_mivorio);
        if (about != null) {
            about.setVisibility(View.GONE);
        }

        View logo = findViewById(R.id.mivorio_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }

        View banner = findViewById(R.id.mivorio_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity instead of navigating to a parent, and the item still goes to
        // super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because logging happens in onStart, coming back to this screen from another one logs the
        // view again.
        Analytics.logScreen(this, "About App");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
