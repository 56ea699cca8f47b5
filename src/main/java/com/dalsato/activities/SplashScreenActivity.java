package com.dalsato.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.dalsato.dbcontoller.DeviceTracker;

/**
 * The launcher. It records this device's id, serial number and app version in devTrack, which
 * MainMenuActivity compares with the stored device tracker, then opens the main menu.
 */
public class SplashScreenActivity extends Activity {

	static DeviceTracker devTrack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceTracker tracker = new DeviceTracker();
		tracker.setDeviceid(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		tracker.setDeviceSerialNo(serialNumber());
		tracker.setAppversion(getAppverison(this));
		devTrack = tracker;

		startActivity(new Intent(this, MainMenuActivity.class));
		finish();
	}

	/** Build.getSerial needs a permission from Android 8 on; without it the old field is used. */
	@SuppressWarnings("deprecation")
	private static String serialNumber() {
		try {
			return Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
		} catch (SecurityException e) {
			return Build.SERIAL;
		}
	}

	/** The manifest's versionName, or the app_version string when the manifest has none. */
	static String getAppverison(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (name != null) {
				return name;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// fall through to the string resource
		}
		return context.getString(R.string.app_version);
	}
}
