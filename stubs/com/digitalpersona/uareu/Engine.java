/*
 * Stand-in for com.digitalpersona.uareu.Engine of DigitalPersona's U.are.U SDK (not available to
 * this build): template extraction and comparison, done by SourceAFIS (see UareUGlobal).
 */
package com.digitalpersona.uareu;

public interface Engine {
	/** Dissimilarity scale: Compare returns the false match probability times this value. */
	int PROBABILITY_ONE = 0x7fffffff;

	/**
	 * Extracts a template from grayscale pixels (one byte per pixel, row by row, 0 = black, dark
	 * ridges) scanned at the given resolution in dpi.
	 */
	Fmd CreateFmd(byte[] pixels, int width, int height, int resolution, int finger_position, int cbeff_id,
			Fmd.Format format) throws UareUException;

	/** Dissimilarity of two templates: 0 = surely the same finger, PROBABILITY_ONE = no likeness. */
	int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws UareUException;
}
