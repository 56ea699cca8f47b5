/*
 * Calls FleetBioForCredenceService and FleetBioForHYFService directly with generated fingers for
 * seeded candidates 1 and 2. Every CandidateDetail they pass to the callback is collected in
 * results. A match yields that candidate and one new unsynched attendance row; no match yields id
 * "0" and no row. The Credence service takes the template list with each call. The HYF service
 * first loads its own templates in the background, then answers bitmap, FMD and ANSI inputs, and
 * writes the attendance table to a CSV file.
 */
package com.dalsato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dalsato.ExamData;
import com.dalsato.FingerImages;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** FleetBioForCredenceService and FleetBioForHYFService calls, with the no-match rule. */
@RunWith(RobolectricTestRunner.class)
public class FingerServicesTest {
	/**
	 * Two distinct generated fingers, seeds 21 and 22, enrolled in setUp as candidates 1 and 2.
	 */
	private final Bitmap ada = FingerImages.finger(21, 256, 360), bola = FingerImages.finger(22, 256, 360);
	private final List<CandidateDetail> results = new ArrayList<CandidateDetail>();
	/**
	 * Each callback result is appended in call order, so results.get(i) answers the i-th verify.
	 */
	private final ServiceCallback callback = results::add;

	@Before
	public void setUp() {
		ExamData.seed(); // candidates 1 (Ada) and 2 (Bola) sit in centre 10, code 4123456
		ExamData.sql("UPDATE candidates SET rightfinger = ? WHERE id = ?", FingerImages.ansi(ada), 1);
		ExamData.sql("UPDATE candidates SET rightfinger = ? WHERE id = ?", FingerImages.ansi(bola), 2);
	}

	private static Attendance attendance() {
		Attendance attn = new Attendance(0L, ExamData.STATE_ID, ExamData.ENGLISH, null, null, 0, ExamData.CENTRE_CODE);
		attn.setMatchingType(1);
		attn.setPaperCode(ExamData.ENGLISH_PAPER1);
		return attn;
	}

	private static String attendanceExams() {
		// Ordering by id lists exam numbers in the order rows were written, comma-joined.
		return ExamData.query("SELECT group_concat(examnumber, ',') FROM (SELECT examnumber FROM attendance ORDER BY id)");
	}

	private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of 20 ms, idling the main looper so posted work runs. The final idle
		// and check turn a timeout into a failed assertion instead of a hang.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("background work did not finish", done.call());
	}

	@Test
	public void credenceVerifyMatchesGivenTemplatesAndStoresAttendance() {
		FleetBioForCredenceService service = Robolectric.setupService(FleetBioForCredenceService.class);
		service.setCallbacks(callback);
		List<CandidateFingerScore> templates = NueroFleetUtil.getFingerTemplatesByCenterID(ExamData.CENTRE_ID);

		// There is no await, so the assertions rely on this Verify delivering its callback before
		// it returns.
		service.Verify(templates, FingerImages.noisy(bola, 5), attendance(), true);

		assertEquals(1, results.size());
		assertEquals("2", results.get(0).getId());
		assertEquals(ExamData.EXAM2, results.get(0).getExamNum());
		assertEquals(ExamData.EXAM2, attendanceExams());
		// The new row starts with synch 0, so it counts as unsynched.
		assertEquals("0", ExamData.query("SELECT synch FROM attendance"));
	}

	@Test
	public void credenceNoMatchCallsBackWithIdZeroAndStoresNothing() {
		FleetBioForCredenceService service = Robolectric.setupService(FleetBioForCredenceService.class);
		service.setCallbacks(callback);
		List<CandidateFingerScore> templates = NueroFleetUtil.getFingerTemplatesByCenterID(ExamData.CENTRE_ID);

		service.Verify(templates, FingerImages.finger(99, 256, 360), attendance(), true);
		// An empty template list also counts as no match and gives id "0" rather than an error.
		service.Verify(Collections.<CandidateFingerScore>emptyList(), FingerImages.noisy(ada, 6), attendance(), true);

		assertEquals(2, results.size());
		assertEquals("0", results.get(0).getId());
		assertEquals("0", results.get(1).getId());
		assertEquals("0", ExamData.query("SELECT count(*) FROM attendance"));
	}

	@Test
	public void hyfServiceLoadsVerifiesThreeWaysAndPublishesCsv() throws Exception {
		final FleetBioForHYFService service = Robolectric.setupService(FleetBioForHYFService.class);
		service.setCallbacks(callback);

		service.LoadFingers(ExamData.CENTRE_ID, 1, ExamData.CENTRE_CODE); // templates are found by centre code
		// Loading finishes when isFingerTemplatesLoaded turns true. The broadcast then carries the
		// count, 2 here because only candidates 1 and 2 have templates.
		await(service::isFingerTemplatesLoaded);
		Intent loaded = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED", loaded.getAction());
		assertEquals(2, loaded.getIntExtra("count", -1));

		service.Verify(FingerImages.noisy(ada, 7), attendance(), true);
		service.VerifyWithCM(FingerImages.fmd(FingerImages.noisy(bola, 8)), attendance(), true);
		// VerifyAnsiInput gets null where a bitmap would go and must match from the ANSI bytes
		// alone.
		service.VerifyAnsiInput(null, attendance(), true, FingerImages.ansi(FingerImages.noisy(ada, 9)));
		// An unenrolled finger: its result has id "0" and adds no row, leaving three rows from the
		// first three calls.
		service.Verify(FingerImages.finger(99, 256, 360), attendance(), true);

		assertEquals(4, results.size());
		assertEquals("1", results.get(0).getId());
		assertEquals("2", results.get(1).getId());
		assertEquals("1", results.get(2).getId());
		assertEquals("0", results.get(3).getId());
		assertEquals(ExamData.EXAM1 + "," + ExamData.EXAM2 + "," + ExamData.EXAM1, attendanceExams());

		final File csv = new File(DbFileManager.getDatabaseFolder(), "AttendanceList.csv");
		service.publishAttendance();
		await(() -> csv.exists() && Files.readAllLines(csv.toPath()).size() == 4);
		List<String> lines = Files.readAllLines(csv.toPath());
		assertTrue(lines.get(0), lines.get(0).contains("ExamNumber"));
		assertTrue(lines.get(2), lines.get(2).contains(ExamData.EXAM2) && lines.get(2).contains(ExamData.CENTRE_CODE));
	}
}
