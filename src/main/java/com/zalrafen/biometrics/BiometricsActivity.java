package com.zalrafen.biometrics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

/**
 * Base screen for apps that use the device's fingerprint scanner. It makes a BiometricsManager in
 * onCreate, connects it to the device's biometrics service, and lets it go in onDestroy.
 * Subclasses call grabFingerprint() and receive each reply in onFingerprintGrabbed.
 */
public class BiometricsActivity extends Activity {
    private static final String TAG = BiometricsActivity.class.getSimpleName();

    private BiometricsManager biometricsManager;

    private final Biometrics.OnFingerprintGrabbedListener fingerprintGrabbedListener =
            new Biometrics.OnFingerprintGrabbedListener() {
                @Override
                public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                                 String filepath, String hint) {
                    BiometricsActivity.this.onFingerprintGrabbed(resultCode, bitmap, iso, filepath, hint);
                }

                @Override
                public void onCloseFingerprintReader(Biometrics.ResultCode resultCode,
                                                     Biometrics.CloseReasonCode closeReasonCode) {
                    Log.d(TAG, "fingerprint reader closed: " + resultCode + ", " + closeReasonCode);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        biometricsManager = new BiometricsManager(this);
        biometricsManager.initializeBiometrics(new Biometrics.OnInitializedListener() {
            @Override
            public void onInitialized(Biometrics.ResultCode resultCode, String sdkVersion, String requiredVersion) {
                if (resultCode == Biometrics.ResultCode.OK) {
                    Log.i(TAG, "biometrics service " + sdkVersion + " ready");
                } else {
                    Log.w(TAG, "biometrics service " + sdkVersion + " is older than the required " + requiredVersion);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (biometricsManager != null) {
            biometricsManager.finalizeBiometrics(false);
        }
        super.onDestroy();
    }

    /**
     * Asks the scanner for one finger. The reply, and any later one for the same grab, goes to
     * onFingerprintGrabbed on the main thread.
     */
    public void grabFingerprint() {
        biometricsManager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, fingerprintGrabbedListener);
    }

    /**
     * Receives the grab result: the image, its ISO 19794-2 template, the file it was saved to and
     * the scanner's hint. Does nothing here; screens override it.
     */
    public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bitmap, byte[] iso, String filepath,
                                     String hint) {
    }
}
