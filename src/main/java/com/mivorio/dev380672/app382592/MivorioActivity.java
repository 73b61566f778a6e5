/*
 * Base activity for the app's pages. Subclasses supply the layout through setContentView and
 * override hooks for the toolbar, Up behaviour, status bar colour and parent class names. onCreate
 * applies the colour, layout, toolbar and Up arrow, onPostCreate reports the toolbar colour,
 * onStart logs the screen, and the menu handlers route Up, About and Settings.
 */
package com.mivorio.dev380672.app382592;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's layout and toolbar, adds About and Settings to the
 * menu, leads Up to the parent page and logs the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a page's parent can be reached with Up: the first of its parent class names
     * must be an activity of this app. The style names the page's navigation style.
     */
    public static class ActivityChecker {
        /**
         * True only for a MivorioActivity whose first parent class name is declared as an activity
         * of this app; the style argument is not read by the check.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a class that is not a declared
                // activity, so a wrong name yields false instead of a failed start at Up.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the page's layout; called from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * By default Up shows no arrow and is not handled. A subclass returning true must also return
     * at least one parent class name, since onOptionsItemSelected reads element 0.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * A detail page shows the Up arrow, and Up just finishes it, returning to whatever page
     * started it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True when this page wants its status bar drawn in the theme's colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the pages above this one; the first is where Up leads. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" in the logged screen name.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the theme's
        // colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeHelper.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // The layout must be set before findViewById, or the toolbar lookup returns null and no
        // action bar is installed.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a subclass turning the toolbar off, keeps the theme's
        // own action bar.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The page's views exist now; its colours follow the toolbar's background colour, or -1
        // (none) when the toolbar has no plain colour.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable background gives a colour, so a gradient, for example,
            // gives -1; the second colour is always -1 here.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    /** Called once the toolbar colours are known; -1 means no colour. */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called when ads become ready after the page was created; pages load their ads again. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so returning to a page logs it again, as "<class name>:
        // <title>".
        Analytics.logScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The system menu always gets the common entries; subclasses can call the overload with
        // false to leave them out.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /** Adds the common entries (About, Settings) when asked to. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        if (addCommonItems) {
            inflater.inflate(R.menu.mivorio_common_menu, menu);
        }
        // The superclass result decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is handled only for detail pages or reachable parents; otherwise it falls through to
        // the superclass.
        if (id == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent up = new Intent();
                up.setClassName(this, getParentClassNamesArray()[0]);
                // With CLEAR_TOP and SINGLE_TOP an existing parent instance is brought forward,
                // the pages above it are closed and the intent goes to its onNewIntent instead of
                // recreating it; without one a new parent starts.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                // Finishing also removes this page when the parent was not below it in the task.
                finish();
                return true;
            }
        } else if (id == R.id.mivorio_about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        } else if (id == R.id.mivorio_settings) {
            startActivity(new Intent(this, MivorioPreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
