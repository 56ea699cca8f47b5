package com.zalrafen.biometrics;

/** Quality measures of a face image, as the device's algorithms service sends them. */
public class FaceQuality {
    private final double[] values;

    private FaceQuality(double[] values) {
        this.values = values;
    }

    public static FaceQuality fromArray(double[] values) {
        return new FaceQuality(values.clone());
    }
}
