package com.dalsato.neurotecfleet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fingerprint helpers: the grayscale image the engine reads, and the candidates' ANSI-378
 * templates loaded for matching.
 */
public final class NueroFleetUtil {
	private static final String TAG = NueroFleetUtil.class.getSimpleName();

	private NueroFleetUtil() {
	}

	/**
	 * Returns a grayscale copy of bmp (same size) and puts one luminance byte per pixel, row by
	 * row, into buffer from index 0. The buffer must hold width * height bytes.
	 */
	public static Bitmap toGrayscale(Bitmap bmp, ByteBuffer buffer) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			buffer.put(i, (byte) lum);
			px[i] = Color.rgb(lum, lum, lum);
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	/** Templates of the candidates of the centre with this centre code. */
	public static List<CandidateFingerScore> getFingerTemplates(String centreCode) {
		return templatesOf(new CredenceFleetOpenHelper(DbFileManager.dyanamicDbfile().getAbsolutePath())
				.getCandidates(centreCode));
	}

	/** Templates of the candidates of the centre with this centre id. */
	public static List<CandidateFingerScore> getFingerTemplatesByCenterID(String centreId) {
		return templatesOf(new CredenceFleetOpenHelper(DbFileManager.dyanamicDbfile().getAbsolutePath())
				.getCandidatesByCentreId(centreId));
	}

	/** One template per file of the folder (sorted by name); the id is the file name less its extension. */
	public static List<CandidateFingerScore> getFingerTemplates(File folder) {
		List<CandidateFingerScore> list = new ArrayList<CandidateFingerScore>();
		File[] files = folder.listFiles();
		if (files == null) {
			return list;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			try {
				add(list, dot > 0 ? name.substring(0, dot) : name, Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				Log.w(TAG, "Unreadable template file " + file, e);
			}
		}
		return list;
	}

	private static List<CandidateFingerScore> templatesOf(List<CandidateDetail> candidates) {
		List<CandidateFingerScore> list = new ArrayList<CandidateFingerScore>();
		for (CandidateDetail candidate : candidates) {
			add(list, candidate.getId(), candidate.getRightFinger());
		}
		return list;
	}

	/** Adds the template unless it is missing or unreadable. */
	private static void add(List<CandidateFingerScore> list, String id, byte[] ansi) {
		if (ansi == null || ansi.length == 0) {
			return;
		}
		try {
			Fmd fmd = UareUGlobal.GetImporter().ImportFmd(ansi, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
			list.add(new CandidateFingerScore(id, fmd));
		} catch (UareUException e) {
			Log.w(TAG, "Skipping unreadable template of " + id + ": " + e.getMessage());
		}
	}
}
