/*
 * Counts started activities and notifies the static foregroundListener when the count goes from 0
 * to 1 and back to 0. onCreate registers those lifecycle callbacks, stores the resources and the
 * application context in statics, initialises Sdk and AdManager, then applies the saved analytics
 * setting through updateAnalytics. getAppContext returns null until onCreate has run.
 */
package com.mivorio.dev380672.app382592;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.ads.consent.ConsentForm;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MivorioApplication extends AirBopApplication {
	private final String fallback = "null";
	public static ForegroundListener foregroundListener = null;

	public interface ForegroundListener {
		void onForegroundChanged(boolean foreground);
	}

	private static Context appContext = null;
	public static Context getAppContext() {
		return appContext;
	}
	/**
	 * Passing true revokes consent and saves the setting as false, so it holds on later launches.
	 * Passing false initialises Consent and sets the Analytics instance from appContext, so it
	 * needs onCreate to have set that context first.
	 */
	static void updateAnalytics(boolean disabled) {
		if (disabled) {
			Consent.revoke();
			if (appContext != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
				if (sp != null) {
					SharedPreferences.Editor edit = sp.edit();
					edit.putBoolean("enable_analytics_fa", false);
					edit.apply();
				}
			}
		} else {
			Consent.init(MivorioApplication.appContext);
			Analytics.instance = FirebaseAnalytics.getInstance(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install goes in attachBaseContext so the extra dex files are loaded before
		// onCreate and the rest of the app code run.
		MultiDex.install(this);
	}

	private static Resources resources = null;

	public int startedActivityCount = 0;
	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// An activity that starts another one stops after the new one starts, so moving
				// between this app's activities never brings the count to zero and fires no event.
				++startedActivityCount;
				if (startedActivityCount ==  1 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(true);
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				--startedActivityCount;
				if (startedActivityCount == 0 && foregroundListener != null) {
					foregroundListener.onForegroundChanged(false);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
		resources = getResources();
		appContext = getApplicationContext();
		Sdk.init();
		AdManager.init();
		// Analytics starts as the settings leave it; true means it is turned off.
		updateAnalytics(!PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("enable_analytics_fa", true));
	}

    ConsentForm consentForm;
    boolean personalizedAds;

}
