package com.zalrafen.biometrics;

/** Quality measures of an iris image, as the device's algorithms service sends them. */
public class IrisQuality {
    private final int[] values;

    private IrisQuality(int[] values) {
        this.values = values;
    }

    public static IrisQuality fromArray(int[] values) {
        return new IrisQuality(values.clone());
    }
}
