package com.dalsato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Spinner;

import com.dalsato.services.FleetBioForCredenceService;
import com.zalrafen.service.DeviceBiometricsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Host-side helpers for the screen tests: device name, bound services, looper, waits. */
final class Screens {
	static final String HYF_MAKER = "alps", HYF_MODEL = "vericheck";

	private Screens() {
	}

	static void device(String manufacturer, String model) {
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setModel(model);
	}

	/** Creates the service and hands its binder to whoever binds it, as the system would. */
	static <T extends Service> T bindable(Class<T> cls) {
		T service = Robolectric.setupService(cls);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
				new ComponentName(app, cls), service.onBind(null));
		return service;
	}

	/**
	 * For the screens built on BiometricsActivity: the device's biometrics and algorithms services
	 * (one stand-in) and the app's Credence service.
	 */
	static void deviceServices() {
		bindable(FleetBioForCredenceService.class);
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.setupService(DeviceBiometricsService.class).onBind(null);
		for (String pkg : new String[] { "com.zalrafen.service", "com.zalrafen.algorithms" }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(pkg + ".SERVICE").setPackage(pkg), new ComponentName(pkg, pkg + ".SERVICE"), binder);
		}
	}

	/** Writes a sensor file under external storage "sensor/". */
	static void sensor(String name, byte[] bytes) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "sensor/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Idles the main looper until the condition holds (background work included), at most 30 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	static void select(Spinner spinner, int position) {
		spinner.setSelection(position, false);
		idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The next activity started by the given one, checked against the expected class. */
	static Intent started(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}
}
