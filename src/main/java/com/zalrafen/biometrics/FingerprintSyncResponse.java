package com.zalrafen.biometrics;

import android.graphics.Bitmap;

/**
 * The outcome of BiometricsManager.grabFingerprintSync: the image, its raw grayscale bytes (one
 * byte per pixel, row by row), the result and a status text. The manager rewrites resultCode and
 * status after the reply, so those two are not final.
 */
public class FingerprintSyncResponse {
    public final Bitmap bitmap;
    public final byte[] rawImage;
    public Biometrics.ResultCode resultCode;
    public String status;

    public FingerprintSyncResponse(Bitmap bitmap, byte[] rawImage, Biometrics.ResultCode resultCode, String status) {
        this.bitmap = bitmap;
        this.rawImage = rawImage;
        this.resultCode = resultCode;
        this.status = status;
    }
}
