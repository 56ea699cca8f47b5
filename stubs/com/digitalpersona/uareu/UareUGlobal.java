/*
 * Stand-in for com.digitalpersona.uareu.UareUGlobal of DigitalPersona's U.are.U SDK (not
 * available to this build). The engine and importer hand the work to SourceAFIS
 * (com.machinezoo.sourceafis): extraction from grayscale pixels, export and import of ANSI-378 /
 * ISO 19794-2 templates, and matching. SourceAFIS scores similarity on a scale where a score s
 * means a false match rate of 10^(-s/10) (40 = 0.01%); Compare returns that rate times
 * Engine.PROBABILITY_ONE, the dissimilarity the U.are.U API speaks in.
 */
package com.digitalpersona.uareu;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

public final class UareUGlobal {
	private static final SourceAfisEngine ENGINE = new SourceAfisEngine();

	private UareUGlobal() {
	}

	public static Engine GetEngine() {
		return ENGINE;
	}

	public static Importer GetImporter() {
		return ENGINE;
	}

	private static final class SourceAfisEngine implements Engine, Importer {
		@Override
		public Fmd CreateFmd(byte[] pixels, int width, int height, int resolution, int finger_position,
				int cbeff_id, Fmd.Format format) throws UareUException {
			if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height || resolution <= 0) {
				throw new UareUException("Invalid image", null);
			}
			try {
				FingerprintImage image = new FingerprintImage(width, height, pixels,
						new FingerprintImageOptions().dpi(resolution));
				FingerprintTemplate extracted = new FingerprintTemplate(image);
				return read(FingerprintCompatibility.exportTemplates(TemplateFormat.valueOf(format.name()), extracted),
						format);
			} catch (RuntimeException e) {
				throw new UareUException("Feature extraction failed: " + e.getMessage(), e);
			}
		}

		@Override
		public int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws UareUException {
			if (fmd1 == null || fmd2 == null || view1 != 0 || view2 != 0) {
				throw new UareUException("Invalid template or view", null);
			}
			double similarity = fmd1.matcher().match(fmd2.template);
			return (int) (PROBABILITY_ONE * Math.pow(10, -similarity / 10));
		}

		@Override
		public Fmd ImportFmd(byte[] data, Fmd.Format inFormat, Fmd.Format outFormat) throws UareUException {
			if (data == null || inFormat == null || outFormat == null) {
				throw new UareUException("Invalid template data", null);
			}
			Fmd fmd = read(data.clone(), inFormat);
			return inFormat == outFormat ? fmd
					: read(FingerprintCompatibility.exportTemplates(TemplateFormat.valueOf(outFormat.name()), fmd.template),
							outFormat);
		}

		private static Fmd read(byte[] data, Fmd.Format format) throws UareUException {
			try {
				if (TemplateFormat.identify(data) != TemplateFormat.valueOf(format.name())) {
					throw new IllegalArgumentException("not " + format);
				}
				return new Fmd(data, format, FingerprintCompatibility.importTemplate(data));
			} catch (RuntimeException e) {
				throw new UareUException("Invalid template: " + e.getMessage(), e);
			}
		}
	}
}
