package com.zalrafen.biometrics;

/**
 * Quality of a fingerprint image: a score from 0 (no usable ridges) to 100. The device service
 * sends it either as an int or as a string array whose first element is the score.
 */
public class FingerQuality {
    private int qualityScore;

    public static FingerQuality fromArray(String[] values) {
        FingerQuality quality = new FingerQuality();
        if (values.length > 0) {
            try {
                quality.qualityScore = Integer.parseInt(values[0].trim());
            } catch (NumberFormatException e) {
                quality.qualityScore = -1;
            }
        }
        return quality;
    }

    public int getQualityScore() {
        return qualityScore;
    }

    public void setQualityScore(int qualityScore) {
        this.qualityScore = qualityScore;
    }
}
