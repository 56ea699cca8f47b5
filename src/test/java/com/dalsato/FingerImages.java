package com.dalsato;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.Random;

/**
 * Synthetic fingerprints for tests: random noise filtered a dozen times along a swirling
 * orientation field (a loop or whorl around a core and a delta) grows dark ridges, about 9 px
 * apart as at 500 dpi, with endings and bifurcations that differ from seed to seed.
 */
public final class FingerImages {
	private static final int BINS = 16, K = 5, S = 2 * K + 1;
	private static final float[][] KERNELS = new float[BINS][S * S];

	static {
		for (int b = 0; b < BINS; b++) {
			double a = Math.PI * b / BINS;
			for (int y = -K; y <= K; y++) {
				for (int x = -K; x <= K; x++) {
					double across = -x * Math.sin(a) + y * Math.cos(a);
					KERNELS[b][(y + K) * S + x + K] = (float) (Math.exp(-(x * x + y * y) / 24.5)
							* Math.cos(2 * Math.PI * across / 9));
				}
			}
		}
	}

	private FingerImages() {
	}

	public static Bitmap finger(long seed, int w, int h) {
		Random r = new Random(seed);
		double cx = w * (0.4 + 0.2 * r.nextDouble()), cy = h * (0.35 + 0.15 * r.nextDouble());
		double dx = cx + w * (r.nextDouble() - 0.5) * 0.5, dy = cy + h * (0.3 + 0.1 * r.nextDouble());
		double base = r.nextDouble() - 0.5, p1 = r.nextDouble() * 6, p2 = r.nextDouble() * 6;
		double amp = 0.2 + 0.4 * r.nextDouble(), fx = 25 + 40 * r.nextDouble(), fy = 25 + 40 * r.nextDouble();
		boolean whorl = r.nextBoolean();
		double ex = cx + (r.nextDouble() - 0.5) * 40, ey = cy + 15 + 20 * r.nextDouble();
		byte[] bin = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double t = 0.5 * (Math.atan2(y - cy, x - cx) - Math.atan2(y - dy, x - dx)) + base
						+ (whorl ? 0.5 * (Math.atan2(y - ey, x - ex) - Math.atan2(y - dy, x - dx + 60)) : 0)
						+ amp * Math.sin(x / fx + p1) * Math.cos(y / fy + p2);
				bin[y * w + x] = (byte) Math.floorMod((int) Math.floor(t / Math.PI * BINS), BINS);
			}
		}
		// the field lives in a frame K wide that stays 0, so the filter needs no bounds checks
		int pw = w + 2 * K;
		float[] f = new float[pw * (h + 2 * K)], g = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				f[(y + K) * pw + x + K] = (float) r.nextGaussian();
			}
		}
		for (int it = 0; it < 12; it++) {
			double var = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					float[] k = KERNELS[bin[y * w + x]];
					float s = 0;
					for (int j = 0, o = y * pw + x; j < S; j++, o += pw) {
						for (int i = 0; i < S; i++) {
							s += k[j * S + i] * f[o + i];
						}
					}
					g[y * w + x] = s;
					var += s * s;
				}
			}
			float scale = (float) (2 / Math.sqrt(var / g.length));
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					f[(y + K) * pw + x + K] = Math.max(-1, Math.min(1, g[y * w + x] * scale));
				}
			}
		}
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double ox = (x - w / 2.0) / (w * 0.46), oy = (y - h / 2.0) / (h * 0.47);
				int v = ox * ox + oy * oy > 1 ? 255 : (int) (127.5 - 110 * f[(y + K) * pw + x + K]);
				px[y * w + x] = Color.rgb(v, v, v);
			}
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	/** The same finger captured again: the image with gaussian noise (sd 30 grey levels). */
	public static Bitmap noisy(Bitmap src, long seed) {
		Random r = new Random(seed);
		int w = src.getWidth(), h = src.getHeight();
		byte[] gray = gray(src);
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			int v = Math.max(0, Math.min(255, (int) ((gray[i] & 0xff) + r.nextGaussian() * 30)));
			px[i] = Color.rgb(v, v, v);
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	/** One luminance byte per pixel, row by row. */
	public static byte[] gray(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		byte[] out = new byte[px.length];
		for (int i = 0; i < px.length; i++) {
			out[i] = (byte) ((Color.red(px[i]) * 299 + Color.green(px[i]) * 587 + Color.blue(px[i]) * 114) / 1000);
		}
		return out;
	}

	/** The ANSI-378 template of the image, as stored in the candidates table. */
	public static byte[] ansi(Bitmap bmp) {
		return fmd(bmp).getData();
	}

	/** The image's template made by the engine (500 dpi, ANSI-378), as the services make a probe. */
	public static Fmd fmd(Bitmap bmp) {
		try {
			return UareUGlobal.GetEngine().CreateFmd(gray(bmp), bmp.getWidth(), bmp.getHeight(), 500, 0, 0,
					Fmd.Format.ANSI_378_2004);
		} catch (UareUException e) {
			throw new IllegalStateException(e);
		}
	}
}
