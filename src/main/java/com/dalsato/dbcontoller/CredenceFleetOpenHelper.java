/*
 * Maps the exam database's tables to the model classes and back, and separately serves the per-id
 * passport image databases. Every public method calls open(), which runs the CREATE TABLE IF NOT
 * EXISTS statements, then queries or writes and closes the handle in a finally block, so no
 * connection outlives a call and a helper holds only a path. Spinner lists put a "-1" placeholder
 * ahead of the rows, candidate look-ups join in registered subjects, and attendance and
 * malpractice rows start with synch 0 until markSynched sets it to 1.
 */
package com.dalsato.dbcontoller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes the exam database. Each call opens the file (creating missing tables), does
 * its work and closes it again, so callers make one helper per query.
 */
public class CredenceFleetOpenHelper {

	/**
	 * Run on every open of the exam database, so a new or partly filled file gains any missing
	 * table and the reads below find empty tables instead of failing. The attendance and
	 * malpractice ids are AUTOINCREMENT; the insert methods return them and markSynched keys on
	 * them.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE IF NOT EXISTS state_detail(stateid TEXT, statename TEXT)",
			"CREATE TABLE IF NOT EXISTS settings(countryid INTEGER)",
			"CREATE TABLE IF NOT EXISTS states(stateid TEXT, statename TEXT)",
			"CREATE TABLE IF NOT EXISTS custodian_points(custid TEXT, custname TEXT, stateid TEXT)",
			"CREATE TABLE IF NOT EXISTS centres(centreid TEXT, centrecode TEXT, centrename TEXT, custid TEXT)",
			"CREATE TABLE IF NOT EXISTS subjects(subjectcode TEXT, subjectname TEXT)",
			"CREATE TABLE IF NOT EXISTS papers(papercode TEXT, papername TEXT, subjectcode TEXT)",
			"CREATE TABLE IF NOT EXISTS candidates(id INTEGER PRIMARY KEY, candid INTEGER, examnumber TEXT, name TEXT,"
					+ " dob TEXT, gender TEXT, centreid TEXT, centrecode TEXT, rightfinger BLOB)",
			"CREATE TABLE IF NOT EXISTS candidate_subjects(examnumber TEXT, subjectcode TEXT)",
			"CREATE TABLE IF NOT EXISTS attendance(id INTEGER PRIMARY KEY AUTOINCREMENT, stateid TEXT, subjectcode TEXT,"
					+ " papercode TEXT, examnumber TEXT, centercode TEXT, logdate TEXT, synch INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS malpractice(id INTEGER PRIMARY KEY AUTOINCREMENT, examnumber TEXT, centrecode TEXT,"
					+ " remark TEXT, logdate TEXT, synch INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS device_tracker(deviceid TEXT, deviceserialno TEXT, appversion TEXT,"
					+ " isappinstalled INTEGER, appinstalleddate TEXT)" };

	/**
	 * The only table a passport database gets; candid is its primary key, so there is at most one
	 * image per candidate number.
	 */
	private static final String PASSPORT_SCHEMA = "CREATE TABLE IF NOT EXISTS passport(candid INTEGER PRIMARY KEY, image BLOB)";

	/**
	 * Column order matches the CandidateDetail constructor's arguments, and readCandidates reads
	 * them by position 0 to 7, so a change here must change both.
	 */
	private static final String CANDIDATE_COLUMNS = "SELECT id, candid, examnumber, name, dob, gender, centreid, rightfinger"
			+ " FROM candidates";

	/**
	 * papercode sits at position 3 although the Attendance constructor has no paper argument;
	 * readAttendance skips index 3 in the constructor and sets it through setPaperCode.
	 */
	private static final String ATTENDANCE_COLUMNS = "SELECT id, stateid, subjectcode, papercode, examnumber, logdate, synch,"
			+ " centercode FROM attendance";

	private final String dbPath;
	/**
	 * Set once per helper; it chooses which schema open() creates and therefore which kind of
	 * database this helper reads.
	 */
	private final boolean passport;

	/** The exam database at this path. */
	public CredenceFleetOpenHelper(String dbPath) {
		this.dbPath = dbPath;
		this.passport = false;
	}

	/** The passport-image database of a centre or custodian id. */
	public CredenceFleetOpenHelper(String id, int unused) {
		// The int only selects this constructor; its value is not read. The file is
		// <id>_passport.db in the application folder.
		this.dbPath = DbFileManager.passportDbFile(id).getAbsolutePath();
		this.passport = true;
	}

	private SQLiteDatabase open() {
		// openOrCreateDatabase creates the file when it is missing, which is why
		// getCandidatixFromDb checks for the file first.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		if (passport) {
			db.execSQL(PASSPORT_SCHEMA);
		} else {
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
		}
		return db;
	}

	// *************************************
	// Spinner lists: position 0 is a placeholder whose id or code is "-1"
	// *************************************

	public List<State> getAllStates() {
		List<State> list = new ArrayList<State>();
		// Added before the query so the placeholder stays at index 0; the rows follow sorted by
		// name.
		list.add(new State("-1", "Select State"));
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT stateid, statename FROM states ORDER BY statename", null);
			while (c.moveToNext()) {
				list.add(new State(c.getString(0), c.getString(1)));
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	public List<CustodianPoint> getCenterCustodiansByStateId(String stateId) {
		List<CustodianPoint> list = new ArrayList<CustodianPoint>();
		list.add(new CustodianPoint("-1", "Select Custodian Point"));
		SQLiteDatabase db = open();
		try {
			// The state id is bound as an argument, so it is matched literally; an unknown id
			// yields a list holding only the placeholder.
			Cursor c = db.rawQuery("SELECT custid, custname FROM custodian_points WHERE stateid = ? ORDER BY custname",
					new String[] { stateId });
			while (c.moveToNext()) {
				list.add(new CustodianPoint(c.getString(0), c.getString(1)));
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	/** The centres of a custodian point. */
	public List<ExamCenter> getCenter(String custId) {
		List<ExamCenter> list = new ArrayList<ExamCenter>();
		list.add(new ExamCenter("-1", null, "Select Centre", null));
		// With no centre under this custodian id the list holds only the placeholder.
		return readCentres(list, " WHERE custid = ?", new String[] { custId });
	}

	/** Adds the placeholder and every centre to the list and returns it. */
	public List<ExamCenter> InitializeCenter(List<ExamCenter> list) {
		list.add(new ExamCenter("-1", null, "Select Centre", null));
		// Appends to the caller's list rather than a new one, so calling twice with the same list
		// gives two placeholders and two copies of each centre.
		return readCentres(list, "", null);
	}

	private List<ExamCenter> readCentres(List<ExamCenter> list, String where, String[] args) {
		SQLiteDatabase db = open();
		try {
			// The where text comes only from this class's callers and values go through args. Rows
			// are sorted by centrecode and land after whatever the list already holds.
			Cursor c = db.rawQuery("SELECT centreid, centrecode, centrename, custid FROM centres" + where
					+ " ORDER BY centrecode", args);
			while (c.moveToNext()) {
				list.add(new ExamCenter(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	public List<Subject> getSubjects() {
		List<Subject> list = new ArrayList<Subject>();
		list.add(new Subject("-1", "Select Subject"));
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT subjectcode, subjectname FROM subjects ORDER BY subjectname", null);
			while (c.moveToNext()) {
				list.add(new Subject(c.getString(0), c.getString(1)));
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	public List<Paper> getPapersBySubject(String subjectCode) {
		return readPapers(new ArrayList<Paper>(), " WHERE subjectcode = ?", new String[] { subjectCode });
	}

	/** Adds the placeholder and every paper to the list and returns it. */
	public List<Paper> InitializePaper(List<Paper> list) {
		return readPapers(list, "", null);
	}

	private List<Paper> readPapers(List<Paper> list, String where, String[] args) {
		// Every caller gets the placeholder here, getPapersBySubject included; the rows follow
		// sorted by papercode.
		list.add(new Paper("-1", "Select Paper"));
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT papercode, papername FROM papers" + where + " ORDER BY papercode", args);
			while (c.moveToNext()) {
				list.add(new Paper(c.getString(0), c.getString(1)));
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	// *************************************
	// Candidates
	// *************************************

	/** The candidate with this exam number and its registered subjects, or null. */
	public CandidateDetail getCandidateDetailByExamnumber(String examNumber) {
		return readCandidate(" WHERE examnumber = ?", examNumber);
	}

	/** The candidate with this candidates.id and its registered subjects, or null. */
	public CandidateDetail getCandidateDetail(String id) {
		return readCandidate(" WHERE id = ?", id);
	}

	private CandidateDetail readCandidate(String where, String arg) {
		SQLiteDatabase db = open();
		try {
			// One handle serves both queries; when several rows match, the lowest id wins because
			// readCandidates orders by id.
			List<CandidateDetail> found = readCandidates(db, where, arg);
			if (found.isEmpty())
				return null;
			CandidateDetail candidate = found.get(0);
			ArrayList<Subject> subjects = new ArrayList<Subject>();
			// Inner join: a candidate_subjects code with no subjects row is dropped. It is keyed
			// on the found row's exam number even for an id look-up, so getCandidateDetail("7")
			// lists the subjects of row 7's exam number.
			Cursor c = db.rawQuery("SELECT s.subjectcode, s.subjectname FROM candidate_subjects cs"
					+ " JOIN subjects s ON s.subjectcode = cs.subjectcode WHERE cs.examnumber = ? ORDER BY s.subjectcode",
					new String[] { candidate.getExamNum() });
			while (c.moveToNext()) {
				subjects.add(new Subject(c.getString(0), c.getString(1)));
			}
			c.close();
			candidate.setRegisteredSubjectDetails(subjects);
			// Returned inside try; the finally block still closes db after the value is computed.
			return candidate;
		} finally {
			db.close();
		}
	}

	/** The candidates of a centre code (without their subjects). */
	public List<CandidateDetail> getCandidates(String centreCode) {
		return readCandidateList(" WHERE centrecode = ?", centreCode);
	}

	/** The candidates of a centre id (without their subjects). */
	public List<CandidateDetail> getCandidatesByCentreId(String centreId) {
		return readCandidateList(" WHERE centreid = ?", centreId);
	}

	private List<CandidateDetail> readCandidateList(String where, String arg) {
		SQLiteDatabase db = open();
		try {
			return readCandidates(db, where, arg);
		} finally {
			db.close();
		}
	}

	private List<CandidateDetail> readCandidates(SQLiteDatabase db, String where, String arg) {
		List<CandidateDetail> list = new ArrayList<CandidateDetail>();
		// The single argument binds to the one ? in where. A NULL rightfinger gives a null
		// template, and candid, an INTEGER column, is read as text, so 1042 becomes "1042".
		Cursor c = db.rawQuery(CANDIDATE_COLUMNS + where + " ORDER BY id", new String[] { arg });
		while (c.moveToNext()) {
			list.add(new CandidateDetail(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
					c.getString(5), c.getString(6), c.getBlob(7)));
		}
		c.close();
		return list;
	}

	/** The centre whose centre code is this number, or null. */
	public ExamCenter getCustid(String centreNumber) {
		// Starts from an empty list, so there is no placeholder: an empty result means no centre
		// has this code, and when several match the first row returned is used.
		List<ExamCenter> centres = readCentres(new ArrayList<ExamCenter>(), " WHERE centrecode = ?",
				new String[] { centreNumber });
		return centres.isEmpty() ? null : centres.get(0);
	}

	/** The passport image of a candidate from this id's passport database, or null. */
	public byte[] getCandidatixFromDb(int candid) {
		// Checked before open(), which would otherwise create an empty passport database for an id
		// that has none.
		if (!new File(dbPath).exists())
			return null;
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT image FROM passport WHERE candid = ?", new String[] { String.valueOf(candid) });
			// moveToFirst is false when the candidate has no image row; candid is the key, so at
			// most one row matches.
			byte[] image = c.moveToFirst() ? c.getBlob(0) : null;
			c.close();
			return image;
		} finally {
			db.close();
		}
	}

	// *************************************
	// Attendance
	// *************************************

	/** Stores the attendance of a matched candidate, logged now and unsynched; returns its id. */
	public long markAttendanceAttendanceRecord(Attendance attn, ArrayList<Subject> registeredSubjects,
			String subjectCode) {
		// The subject code comes from the argument, not from attn; logdate is always the current
		// time and synch is always 0, whatever attn holds.
		ContentValues values = new ContentValues();
		values.put("stateid", attn.getStateid());
		values.put("subjectcode", subjectCode);
		values.put("papercode", attn.getPaperCode());
		values.put("examnumber", attn.getExamnumber());
		values.put("centercode", attn.getCentercode());
		values.put("logdate", now());
		values.put("synch", 0);
		SQLiteDatabase db = open();
		try {
			// insertOrThrow raises SQLException on failure instead of returning -1; the value
			// returned is the new AUTOINCREMENT id.
			return db.insertOrThrow("attendance", null, values);
		} finally {
			db.close();
		}
	}

	public List<Attendance> getAttendanceList() {
		return readAttendance("", null);
	}

	public List<Attendance> getAttendanceSynchList() {
		// Rows reach synch 1 only through markAttendanceSynched; new rows are inserted with 0.
		return readAttendance(" WHERE synch = 1", null);
	}

	public List<Attendance> getAttendanceNonSynchList() {
		return readAttendance(" WHERE synch = 0", null);
	}

	private List<Attendance> readAttendance(String where, String[] args) {
		List<Attendance> list = new ArrayList<Attendance>();
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery(ATTENDANCE_COLUMNS + where + " ORDER BY id", args);
			while (c.moveToNext()) {
				// Indexes follow ATTENDANCE_COLUMNS: 0 id, 1 stateid, 2 subjectcode, 4 examnumber,
				// 5 logdate, 6 synch, 7 centercode; papercode at index 3 is set next.
				Attendance attn = new Attendance(c.getLong(0), c.getString(1), c.getString(2), c.getString(4),
						c.getString(5), c.getInt(6), c.getString(7));
				attn.setPaperCode(c.getString(3));
				list.add(attn);
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	public void markAttendanceSynched(long id) {
		markSynched("attendance", id);
	}

	// *************************************
	// Malpractice
	// *************************************

	/** Stores a malpractice case as given; returns its id. */
	public long insertMalpractice(Malpractice m) {
		// The id is never put, so the database assigns it whatever m.getId() holds; synch is taken
		// from m, and CaptureMalpracticeActivity passes 0.
		ContentValues values = new ContentValues();
		values.put("examnumber", m.getExamnumber());
		values.put("centrecode", m.getCentrecode());
		values.put("remark", m.getRemark());
		values.put("logdate", m.getLogdate());
		values.put("synch", m.getSynch());
		SQLiteDatabase db = open();
		try {
			// An SQLException from insertOrThrow reaches the caller; CaptureMalpracticeActivity
			// catches it and asks the user to try again.
			return db.insertOrThrow("malpractice", null, values);
		} finally {
			db.close();
		}
	}

	public List<Malpractice> getMalpracticeNonSynchList() {
		List<Malpractice> list = new ArrayList<Malpractice>();
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT id, examnumber, centrecode, remark, logdate, synch FROM malpractice"
					+ " WHERE synch = 0 ORDER BY id", null);
			while (c.moveToNext()) {
				list.add(new Malpractice(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
						c.getInt(5)));
			}
			c.close();
		} finally {
			db.close();
		}
		return list;
	}

	public void markMalpracticeSynched(long id) {
		markSynched("malpractice", id);
	}

	private void markSynched(String table, long id) {
		ContentValues values = new ContentValues();
		values.put("synch", 1);
		SQLiteDatabase db = open();
		try {
			// Sets synch to 1 on the row with this id; an id with no row changes nothing and is
			// not reported.
			db.update(table, values, "id = ?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}

	// *************************************
	// Device tracker, state detail, settings
	// *************************************

	/** The device tracker row, or null when there is none. */
	public DeviceTracker getDeviceTracker() {
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT deviceid, deviceserialno, appversion, isappinstalled, appinstalleddate"
					+ " FROM device_tracker LIMIT 1", null);
			DeviceTracker tracker = null;
			if (c.moveToFirst()) {
				tracker = new DeviceTracker();
				tracker.setDeviceid(c.getString(0));
				tracker.setDeviceSerialNo(c.getString(1));
				tracker.setAppversion(c.getString(2));
				// getLong would give 0 for NULL, so isNull keeps an unset column as null in the
				// boxed field.
				tracker.setIsAppInstalled(c.isNull(3) ? null : c.getLong(3));
				tracker.setAppInstalledDate(c.getString(4));
			}
			c.close();
			return tracker;
		} finally {
			db.close();
		}
	}

	/** Writes the tracker over the single device tracker row. */
	public void updateDeviceTracker(DeviceTracker tracker) {
		ContentValues values = new ContentValues();
		values.put("deviceid", tracker.getDeviceid());
		values.put("deviceserialno", tracker.getDeviceSerialNo());
		values.put("appversion", tracker.getAppversion());
		values.put("isappinstalled", tracker.getIsAppInstalled());
		values.put("appinstalleddate", tracker.getAppInstalledDate());
		SQLiteDatabase db = open();
		try {
			// With no where clause every device_tracker row is overwritten; update inserts
			// nothing, so an empty table stays empty.
			db.update("device_tracker", values, null, null);
		} finally {
			db.close();
		}
	}

	StateDetail readStateDetail() {
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT stateid, statename FROM state_detail LIMIT 1", null);
			// Falls back to an object with null fields rather than null, which is what lets
			// StateDetail.getStateDetail never return null.
			StateDetail detail = c.moveToFirst() ? new StateDetail(c.getString(0), c.getString(1))
					: new StateDetail(null, null);
			c.close();
			return detail;
		} finally {
			db.close();
		}
	}

	SettingsDetail readSettings() {
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT countryid FROM settings LIMIT 1", null);
			// Null when the settings table has no row, and Global.getSetting passes that null on.
			SettingsDetail settings = c.moveToFirst() ? new SettingsDetail(c.getInt(0)) : null;
			c.close();
			return settings;
		} finally {
			db.close();
		}
	}

	private static String now() {
		// Locale.US keeps ASCII digits whatever the device locale is, and this fixed-width pattern
		// sorts as text in time order; CaptureMalpracticeActivity uses the same pattern for
		// malpractice log dates.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
