/*
 * Exercises CredenceFleetOpenHelper and the database model classes over the exam database that
 * ExamData seeds. It covers the spinner lists with their "-1" placeholder and the lookups of
 * state, settings, centres, candidates and passports. It also covers the synch flags on attendance
 * and malpractice rows. Each test opens a new helper on the database file through db() and
 * compares results as comma-joined ids, so the expected order is the order the helper returns.
 * Tests that skip ExamData.seed see no rows but the ones they insert.
 */
package com.dalsato.dbcontoller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalsato.ExamData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExamDatabaseTest {

	private CredenceFleetOpenHelper db() {
		// A new helper per call, on the same file ExamData writes, so queries see rows inserted
		// through ExamData directly.
		return new CredenceFleetOpenHelper(ExamData.dbFile().getAbsolutePath());
	}

	private static String ids(List<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items) {
			// The id is picked by runtime type. Anything not a State, CustodianPoint, ExamCenter
			// or Subject is cast to Paper, so passing another type throws ClassCastException.
			String id = o instanceof State ? ((State) o).getStateID()
					: o instanceof CustodianPoint ? ((CustodianPoint) o).get_id()
					: o instanceof ExamCenter ? ((ExamCenter) o).get_id()
					: o instanceof Subject ? ((Subject) o).getSubjectCode() : ((Paper) o).getPaperCode();
			// The comma is added only once the builder holds something, so an empty list gives ""
			// and one item gives just its id.
			sb.append(sb.length() == 0 ? "" : ",").append(id);
		}
		return sb.toString();
	}

	@Test
	public void spinnerListsStartWithPlaceholderAndNarrowByChoice() {
		ExamData.seed();
		// Every list begins with the "-1" placeholder, whose toString is the "Select" prompt. The
		// rest follows the helper's order, here state 2 before state 1.
		assertEquals("-1,2,1", ids(db().getAllStates()));
		assertEquals("Select State", db().getAllStates().get(0).toString());
		assertEquals("-1,100", ids(db().getCenterCustodiansByStateId(ExamData.STATE_ID)));
		assertEquals("-1,20", ids(db().getCenter(ExamData.CUST2_ID)));
		assertEquals("4654321 - Kano Grammar School", db().getCenter(ExamData.CUST2_ID).get(1).toString());
		assertEquals("-1,101,102", ids(db().getSubjects()));
		assertEquals("-1,1011,1012", ids(db().getPapersBySubject(ExamData.ENGLISH)));
		// An unknown subject still yields the placeholder, so a spinner built from it is never
		// empty.
		assertEquals("-1", ids(db().getPapersBySubject("999")));
	}

	@Test
	public void initializeFillsTheGivenListWithEverything() {
		ExamData.seed();
		List<ExamCenter> centres = new ArrayList<ExamCenter>();
		// The identity check proves the Initialize methods fill and return the list passed in.
		// Unlike the filtered lookups, they return every centre and every paper, 1021 included.
		assertTrue(centres == db().InitializeCenter(centres));
		assertEquals("-1,10,20", ids(centres));
		List<Paper> papers = new ArrayList<Paper>();
		assertTrue(papers == db().InitializePaper(papers));
		assertEquals("-1,1011,1012,1021", ids(papers));
	}

	@Test
	public void emptyDatabaseGivesNotFoundAnswers() {
		// Without seed, each single-row lookup gives null rather than throwing, and the state list
		// holds only the placeholder.
		assertNull(StateDetail.getStateDetail().get_id());
		assertNull(Global.getInstance().getSetting());
		assertNull(db().getDeviceTracker());
		assertNull(db().getCandidateDetailByExamnumber(ExamData.EXAM1));
		assertNull(db().getCustid(ExamData.CENTRE_CODE));
		assertNull(new CredenceFleetOpenHelper(ExamData.CENTRE_ID, 0).getCandidatixFromDb(1));
		assertEquals("-1", ids(db().getAllStates()));
	}

	@Test
	public void seededStateSettingsCentreAndPassportAreFound() {
		ExamData.seed();
		assertEquals("Lagos", StateDetail.getStateDetail().get_name());
		assertEquals(1, Global.getInstance().getSetting().getCountryID());
		// The centre is looked up by its code, and the custodian id is read from the ExamCenter
		// returned.
		ExamCenter centre = db().getCustid("4123456");
		assertEquals(ExamData.CENTRE_ID, centre.get_id());
		assertEquals(ExamData.CUST_ID, centre.getCustid());
		ExamData.addPassport(ExamData.CENTRE_ID, 2, new byte[] { 7, 8 });
		// Passports are read through the helper built from a centre id and 0. Candidate 2's bytes
		// come back unchanged, while candidate 1, given none, gives null.
		assertArrayEquals(new byte[] { 7, 8 }, new CredenceFleetOpenHelper(ExamData.CENTRE_ID, 0).getCandidatixFromDb(2));
		assertNull(new CredenceFleetOpenHelper(ExamData.CENTRE_ID, 0).getCandidatixFromDb(1));
	}

	@Test
	public void candidateLookupsCarrySubjectsAndTemplates() {
		ExamData.seed();
		ExamData.addCandidate(9, "4123456009", "Chi Eze", ExamData.CENTRE_ID, ExamData.CENTRE_CODE, new byte[] { 1, 2 },
				ExamData.MATHS);
		CandidateDetail ada = db().getCandidateDetailByExamnumber(ExamData.EXAM1);
		assertEquals("1", ada.getId());
		// Candidate 1 is registered for both subjects, so its list reads "101,102".
		assertEquals("101,102", ids(ada.getRegisteredSubjectDetails()));
		assertEquals("4123456009", db().getCandidateDetail("9").getExamNum());
		// Three candidates at the first centre: the two seeded ones plus candidate 9.
		assertEquals(3, db().getCandidates(ExamData.CENTRE_CODE).size());
		// Index 2 is candidate 9, the third at the centre, whose template bytes come back as
		// stored.
		assertArrayEquals(new byte[] { 1, 2 }, db().getCandidatesByCentreId(ExamData.CENTRE_ID).get(2).getRightFinger());
		assertNull(db().getCandidateDetail("42"));
	}

	@Test
	public void attendanceIsStoredUnsynchedAndSplitBySynch() {
		ExamData.seed();
		Attendance attn = new Attendance(0L, "1", "101", "4123456001", null, 0, "4123456");
		attn.setPaperCode(ExamData.ENGLISH_PAPER1);
		CandidateDetail ada = db().getCandidateDetailByExamnumber(ExamData.EXAM1);
		// The same Attendance is stored twice with only the exam number changed, giving two
		// unsynched rows. Only the first row id is then marked synched.
		long first = db().markAttendanceAttendanceRecord(attn, ada.getRegisteredSubjectDetails(), "101");
		attn.setExamnumber(ExamData.EXAM2);
		db().markAttendanceAttendanceRecord(attn, ada.getRegisteredSubjectDetails(), "101");

		db().markAttendanceSynched(first);
		assertEquals(2, db().getAttendanceList().size());
		List<Attendance> synched = db().getAttendanceSynchList();
		List<Attendance> unsynched = db().getAttendanceNonSynchList();
		assertEquals(ExamData.EXAM1, synched.get(0).getExamnumber());
		assertEquals(1, synched.get(0).getSynch());
		assertEquals(1, unsynched.size());
		assertEquals(ExamData.EXAM2, unsynched.get(0).getExamnumber());
		assertEquals(ExamData.ENGLISH_PAPER1, unsynched.get(0).getPaperCode());
		// Only the stored log date's yyyy-MM-dd HH:mm:ss shape is checked, not its value.
		assertTrue(unsynched.get(0).getLogdate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void subjectRegistrationIsByCode() {
		Attendance attn = new Attendance(0L, "1", "101", null, null, 0, "4123456");
		ArrayList<Subject> subs = new ArrayList<Subject>();
		subs.add(new Subject("102", "Mathematics"));
		// Registration is decided by subject code alone; names play no part.
		assertFalse(attn.isSubjectRegistered(subs, "101"));
		subs.add(new Subject("101", "English"));
		assertTrue(attn.isSubjectRegistered(subs, "101"));
	}

	@Test
	public void malpracticeLeavesTheUnsynchedListOnceSynched() {
		// Each insert returns its new row id, which markMalpracticeSynched takes to flag only that
		// record.
		long id = db().insertMalpractice(new Malpractice(null, ExamData.EXAM1, "4123456", "crib notes", "2024-05-01", 0));
		db().insertMalpractice(new Malpractice(null, ExamData.EXAM2, "4123456", "impersonation", "2024-05-01", 0));
		db().markMalpracticeSynched(id);
		List<Malpractice> left = db().getMalpracticeNonSynchList();
		assertEquals(1, left.size());
		assertEquals("impersonation", left.get(0).getRemark());
	}

	@Test
	public void deviceTrackerUpdateRewritesTheRow() {
		ExamData.addDeviceTracker("old-id", "SN1", "1.0");
		DeviceTracker tracker = db().getDeviceTracker();
		tracker.setDeviceid("new-id");
		tracker.setAppversion("2.0");
		db().updateDeviceTracker(tracker);
		DeviceTracker stored = db().getDeviceTracker();
		assertEquals("new-id", stored.getDeviceid());
		assertEquals("SN1", stored.getDeviceSerialNo());
		assertEquals("2.0", stored.getAppversion());
		// The update rewrites the single existing row, keeping its serial number, rather than
		// adding a second row.
		assertEquals("1", ExamData.query("SELECT count(*) FROM device_tracker"));
	}
}
