/*
 * Runs LaunchActivity with the HYF, Credence and attendance export services bound. It points the
 * app's preferences at an ExamSyncServer on a local port. The report item and the two sync items
 * of the menu are clicked, and results are checked in the dialog, the toast, the records the
 * server received and each row's synch column. A sync finishes in the background, so tests poll
 * the main looper until its closing toast appears, and tearDown stops the server after each test.
 */
package com.dalsato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalsato.ExamData;
import com.dalsato.activities.LaunchActivity;
import com.dalsato.activities.R;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.Malpractice;
import com.dalsato.examserver.ExamSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

/** LaunchActivity's menu, the bound AttendanceExportService and the exam-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceSyncTest {
	private ExamSyncServer server;
	private LaunchActivity activity;

	@Before
	public void setUp() throws Exception {
		ExamData.seed();
		// Port 0 lets the system pick a free port; getPort supplies the real one for the
		// sync_server_url preference.
		server = new ExamSyncServer(0);
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("sync_server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
		// Services are registered before the activity is built, so its bindService calls receive
		// these binders.
		bind(app, FleetBioForHYFService.class);
		bind(app, FleetBioForCredenceService.class);
		bind(app, AttendanceExportService.class);
		activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Idling the main looper delivers the service connections and any posted startup work
		// before a test begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void bind(Application app, Class<? extends Service> service) {
		// Any bindService with an Intent for this class gets the binder that onBind returns from a
		// service set up through Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
				new ComponentName(app, service), Robolectric.setupService(service).onBind(null));
	}

	private static long attendance(String examnumber, int synch) {
		ExamData.sql("INSERT INTO attendance(stateid, subjectcode, papercode, examnumber, centercode, logdate, synch)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?)", ExamData.STATE_ID, ExamData.ENGLISH, ExamData.ENGLISH_PAPER1, examnumber,
				ExamData.CENTRE_CODE, "2024-05-02 09:00:00", synch);
		// max(id) is the row just inserted. Tests use that id later to read its synch flag.
		return Long.parseLong(ExamData.query("SELECT max(id) FROM attendance"));
	}

	private static String synch(String table, long id) {
		// The table name is written into the SQL text because it cannot be bound; only
		// "attendance" and "malpractice" are passed.
		return ExamData.query("SELECT synch FROM " + table + " WHERE id = ?", String.valueOf(id));
	}

	/** Clicks a menu item and waits (bounded) for the sync's closing toast. */
	private String clickAndAwaitSync(int itemId) throws InterruptedException {
		shadowOf(activity).clickMenuItem(itemId);
		// Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
		// toasts posted from the background appear. A toast containing "synch" marks the end,
		// whether success or failure.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && toast.contains("synch")) {
				return toast;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("sync did not finish");
	}

	@Test
	public void attendanceReportShowsTotalSynchedAndUnsynched() {
		attendance(ExamData.EXAM1, 1);
		attendance(ExamData.EXAM2, 1);
		attendance(ExamData.EXAM3, 0);

		shadowOf(activity).clickMenuItem(R.id.cand_data);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		String message = shadowOf(dialog).getMessage().toString();
		// Three rows make the total: two with synch 1 and one with 0.
		assertTrue(message, message.contains("Total number of Candidates: 3"));
		assertTrue(message, message.contains("Unsynched Records: 1"));
		assertTrue(message, message.contains("Synched Records: 2"));
	}

	@Test
	public void syncAttendanceSendsUnsynchedAndMarksOnlyAccepted() throws Exception {
		long sent = attendance(ExamData.EXAM1, 0);
		// Only unsynched rows are sent: old already has synch 1 and is neither sent nor changed.
		// Of the two unsynched rows, the server accepts only the one with an exam number, hence "1
		// of 2".
		long refused = attendance(null, 0); // no exam number: the server refuses it
		long old = attendance(ExamData.EXAM2, 1);

		assertEquals("1 of 2 attendance records synched", clickAndAwaitSync(R.id.synchAttendance));

		List<String[]> got = server.records(ExamSyncServer.ATTENDANCE);
		assertEquals(1, got.size());
		// Received fields follow the row layout: id at 0, exam number at 4, centre code at 5, log
		// date at 6.
		assertEquals(String.valueOf(sent), got.get(0)[0]);
		assertEquals(ExamData.EXAM1, got.get(0)[4]);
		assertEquals(ExamData.CENTRE_CODE, got.get(0)[5]);
		assertEquals("2024-05-02 09:00:00", got.get(0)[6]);
		assertEquals("1", synch("attendance", sent));
		// A refused record keeps synch 0, so it stays in the unsynched set for the next sync.
		assertEquals("0", synch("attendance", refused));
		assertEquals("1", synch("attendance", old));
	}

	@Test
	public void syncMalpracticeSendsRecordsAndMarksThemSynched() throws Exception {
		long id = new CredenceFleetOpenHelper(ExamData.dbFile().getAbsolutePath()).insertMalpractice(new Malpractice(
				null, ExamData.EXAM2, ExamData.CENTRE_CODE, "Notes found\tin pocket", "2024-05-02 10:00:00", 0));

		assertEquals("1 of 1 malpractice records synched", clickAndAwaitSync(R.id.syncMalpractice));

		List<String[]> got = server.records(ExamSyncServer.MALPRACTICE);
		assertEquals(1, got.size());
		assertEquals(ExamData.EXAM2, got.get(0)[1]);
		assertEquals("Notes found\tin pocket", got.get(0)[3]);
		assertEquals("1", synch("malpractice", id));
	}

	@Test
	public void serverDownLeavesEverythingUnsynched() throws Exception {
		long a = attendance(ExamData.EXAM1, 0);
		ServerSocket socket = new ServerSocket(0); // a port nobody listens on once closed
		socket.close();
		// The URL is changed after setUp, so the sync must read the preference when it runs.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("sync_server_url", "http://127.0.0.1:" + socket.getLocalPort()).commit();

		assertTrue(clickAndAwaitSync(R.id.synchAttendance).startsWith("Attendance synch failed"));
		// A failed connection leaves the row unsynched.
		assertEquals("0", synch("attendance", a));
	}
}
