package com.zalrafen.biometrics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.zalrafen.service.DeviceBiometricsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part for BiometricsManager under Robolectric: serves the device-service stand-in for
 * the two bind intents, places sensor files and waits for replies (main looper idled meanwhile).
 */
public final class DeviceHost {
    public static final ComponentName MAIN = new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE");
    public static final ComponentName ALGORITHMS =
            new ComponentName("com.zalrafen.algorithms", "com.zalrafen.algorithms.SERVICE");

    private DeviceHost() {
    }

    /** Creates the stand-in and serves it as both device services; destroy it after the test. */
    public static ServiceController<DeviceBiometricsService> install() {
        ServiceController<DeviceBiometricsService> device = Robolectric.buildService(DeviceBiometricsService.class).create();
        IBinder binder = device.get().onBind(new Intent());
        serve(binder, binder);
        return device;
    }

    /** Serves the given binders; with no algorithms binder, binding to that service fails. */
    public static void serve(IBinder main, IBinder algorithms) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(intent(MAIN), MAIN, main);
        if (algorithms != null) {
            app.setComponentNameAndServiceForBindServiceForIntent(intent(ALGORITHMS), ALGORITHMS, algorithms);
        } else {
            app.declareActionUnbindable(ALGORITHMS.getClassName());
        }
    }

    private static Intent intent(ComponentName service) {
        return new Intent(service.getClassName()).setPackage(service.getPackageName());
    }

    /** A manager on the application context, connected; its initialisation result goes to init. */
    public static BiometricsManager connect(AtomicReference<String> init) {
        BiometricsManager manager = new BiometricsManager(RuntimeEnvironment.getApplication());
        manager.initializeBiometrics((rc, version, minimum) -> init.set(rc + " " + version + " " + minimum));
        until(() -> init.get() != null);
        return manager;
    }

    /** external storage/sensor/NAME, the files the stand-in reads as its sensors. */
    public static File sensorFile(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), "sensor");
        folder.mkdirs();
        return new File(folder, name);
    }

    public static File save(Bitmap image, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** Puts a finger on the scanner: the image becomes sensor/finger.png, whole at once. */
    public static File placeFinger(Bitmap image) {
        File finger = sensorFile("finger.png");
        if (!save(image, sensorFile("finger.tmp")).renameTo(finger)) {
            throw new IllegalStateException("cannot place " + finger);
        }
        return finger;
    }

    public static void until(BooleanSupplier done) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        assertTrue("no reply in time", done.getAsBoolean());
    }

    public static <T> T await(AtomicReference<T> box) {
        until(() -> box.get() != null);
        return box.getAndSet(null);
    }
}
