/*
 * Tests NueroFleetUtil's three jobs: loading candidate templates from the database by centre code
 * or centre id, loading them from a folder of files, and turning a bitmap into one grayscale byte
 * per pixel. The first test chains them with UareUBiomericWrapper, turning a noisy capture into an
 * FMD and expecting it to pick the enrolled candidate. Template lists are compared through ids, a
 * sorted set, so their order does not matter.
 */
package com.dalsato.neurotecfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalsato.ExamData;
import com.dalsato.FingerImages;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.DbFileManager;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NueroFleetUtilTest {

	private static String ids(List<CandidateFingerScore> list) {
		// A TreeSet sorts the ids and drops duplicates, so "[4, 5]" means exactly those two
		// candidates in any order.
		TreeSet<String> ids = new TreeSet<String>();
		for (CandidateFingerScore c : list) {
			ids.add(c.get_id());
		}
		return ids.toString();
	}

	@Test
	public void centreTemplatesFromDatabaseIdentifyACapture() throws Exception {
		ExamData.seed(); // candidates 1 and 2 of centre 10 and 3 of centre 20 have no template
		// This finger is enrolled for both candidate 5 at the first centre and candidate 7 at the
		// second, so the centre filter alone decides which one the probe meets.
		Bitmap finger = FingerImages.finger(2, 256, 360);
		ExamData.addCandidate(4, "4123456004", "Chi Eze", ExamData.CENTRE_ID, ExamData.CENTRE_CODE,
				FingerImages.ansi(FingerImages.finger(1, 256, 360)));
		ExamData.addCandidate(5, "4123456005", "Dayo Ojo", ExamData.CENTRE_ID, ExamData.CENTRE_CODE,
				FingerImages.ansi(finger));
		// Candidate 6's three bytes are not a valid template, and the candidate is expected to be
		// left out.
		ExamData.addCandidate(6, "4123456006", "Efe Uko", ExamData.CENTRE_ID, ExamData.CENTRE_CODE, new byte[] { 1, 2, 3 });
		ExamData.addCandidate(7, "4654321007", "Femi Ali", ExamData.CENTRE2_ID, ExamData.CENTRE2_CODE,
				FingerImages.ansi(finger));

		List<CandidateFingerScore> byCode = NueroFleetUtil.getFingerTemplates(ExamData.CENTRE_CODE);
		// By centre code only 4 and 5 come back. Seeded candidates without a template and
		// candidate 6 drop out, and 7 belongs to the other centre.
		assertEquals("[4, 5]", ids(byCode));
		assertEquals("[7]", ids(NueroFleetUtil.getFingerTemplatesByCenterID(ExamData.CENTRE2_ID)));
		assertEquals("[]", ids(NueroFleetUtil.getFingerTemplatesByCenterID("99")));

		Bitmap capture = FingerImages.noisy(finger, 9);
		// The buffer holds one byte per pixel, 256 × 360 = 92160, matching the generated finger.
		// toGrayscale fills it, and the engine builds the FMD from those bytes.
		ByteBuffer buffer = ByteBuffer.allocate(256 * 360);
		Bitmap gray = NueroFleetUtil.toGrayscale(capture, buffer);
		Fmd probe = UareUGlobal.GetEngine().CreateFmd(buffer.array(), gray.getWidth(), gray.getHeight(), 500, 5, 18,
				Fmd.Format.ANSI_378_2004);
		CandidateFingerScore match = new UareUBiomericWrapper().fingerMatcher(byCode, probe);
		// Candidate 4 was enrolled with a different finger, so candidate 5 must win.
		assertEquals("5", match.get_id());
	}

	@Test
	public void folderGivesOneTemplatePerReadableFileNamedWithoutExtension() throws Exception {
		File folder = new File(DbFileManager.getFingerTemplateFolder(1), ExamData.CENTRE_ID);
		// Before any file is written, the folder yields no templates.
		assertEquals("[]", ids(NueroFleetUtil.getFingerTemplates(folder)));
		assertTrue(new File(folder, "sub").mkdirs());
		write(new File(folder, "4123456001.ansi"), FingerImages.ansi(FingerImages.finger(1, 256, 360)));
		write(new File(folder, "broken.ansi"), new byte[] { 'x' });
		write(new File(folder, "empty"), new byte[0]);
		// Only the readable ANSI file counts; the subfolder, the one-byte file and the empty file
		// are skipped. The id is the file name with ".ansi" removed.
		assertEquals("[4123456001]", ids(NueroFleetUtil.getFingerTemplates(folder)));
	}

	private static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	@Test
	public void toGrayscaleKeepsSizeAndFillsOneLuminanceBytePerPixelRowByRow() {
		int[] px = { Color.RED, Color.WHITE, Color.BLACK, Color.rgb(10, 200, 30), Color.BLUE, Color.GREEN };
		Bitmap bmp = Bitmap.createBitmap(px, 3, 2, Bitmap.Config.ARGB_8888);
		ByteBuffer buffer = ByteBuffer.allocate(6);
		Bitmap gray = NueroFleetUtil.toGrayscale(bmp, buffer);
		// The expected bytes equal 0.299R + 0.587G + 0.114B rounded down. Red gives 76.2 → 76,
		// green 149.7 → 149 and blue 29.1 → 29, while rgb(10, 200, 30) gives 123.8 → 123.
		byte[] expected = { 76, (byte) 255, 0, (byte) 123, 29, (byte) 149 };
		for (int i = 0; i < 6; i++) {
			assertEquals(expected[i], buffer.array()[i]);
			int v = expected[i] & 0xff;
			// Index i maps to column i % 3 and row i / 3, so buffer bytes run row by row from the
			// top left. The bitmap repeats the same value in all three colour channels.
			assertEquals(Color.rgb(v, v, v), gray.getPixel(i % 3, i / 3));
		}
		assertEquals(3, gray.getWidth());
		assertEquals(2, gray.getHeight());
	}
}
