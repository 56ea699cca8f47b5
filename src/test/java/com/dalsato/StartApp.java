/*
 * Runs the whole app once in Robolectric as a device would host it. Every service the app or the
 * biometrics code binds is registered before any screen exists, so bindService returns a live
 * binder while the splash and menu start. The device name is set first, since screens choose their
 * path from it. The screen the splash hands over to is rebuilt from the splash's own intent, then
 * its texts are printed and its laid-out view is drawn to a PNG.
 */
package com.dalsato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsato.activities.SplashScreenActivity;
import com.dalsato.services.AttendanceExportService;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.FleetBioForHYFService;
import com.zalrafen.service.DeviceBiometricsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric (README: the start command). It does the host's part:
 * serves the app's three services and the device's biometrics services, names the device
 * (-Ddevice.manufacturer, -Ddevice.model), launches SplashScreenActivity, follows it to the main
 * menu, prints what that screen shows and saves it as target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The defaults equal Screens.HYF_MAKER and HYF_MODEL, the name the screen tests give the
		// HYF device.
		ShadowBuild.setManufacturer(System.getProperty("device.manufacturer", "alps"));
		ShadowBuild.setModel(System.getProperty("device.model", "vericheck"));
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> cls : java.util.Arrays.asList(FleetBioForHYFService.class,
				FleetBioForCredenceService.class, AttendanceExportService.class)) {
			// Binding an intent that names cls now yields that service's binder.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
					new ComponentName(app, cls), Robolectric.setupService(cls).onBind(null));
		}
		IBinder device = Robolectric.setupService(DeviceBiometricsService.class).onBind(null);
		// One DeviceBiometricsService binder answers the "<pkg>.SERVICE" intents of both packages.
		for (String pkg : new String[] { "com.zalrafen.service", "com.zalrafen.algorithms" }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(pkg + ".SERVICE")
					.setPackage(pkg), new ComponentName(pkg, pkg + ".SERVICE"), device);
		}

		Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		// Runs what the splash queued on the main looper so that its start of the next screen is
		// recorded; if it started nothing, next is null and the following line throws.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The class comes from the intent, so whatever screen the splash picked is the one built,
		// and passing that intent lets its extras reach it.
		Activity menu = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		System.out.println("Screen: " + menu.getClass().getSimpleName());
		View root = menu.findViewById(android.R.id.content);
		print(root);

		// An exact 480 by 800 measure and layout fix the size of the picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// A white fill so areas no view paints come out white.
		shot.eraseColor(0xFFFFFFFF);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory; target must already exist or the stream
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/main-menu.png");
	}

	private static void print(View view) {
		// Only TextViews are printed, which include buttons and edit fields; groups are walked
		// depth first and any other view prints nothing.
		if (view instanceof TextView) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
