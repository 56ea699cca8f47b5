package com.dalsato;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;

import java.io.File;

/**
 * Test fixture: a small exam in the database file of DbFileManager.dyanamicDbfile() (schema made by
 * CredenceFleetOpenHelper, rows by plain parameterised SQL). seed() writes:
 * - state_detail: the device serves state "1" Lagos; settings: countryid 1 (Nigeria layout).
 * - states "1" Lagos, "2" Kano; custodian points "100" Ikeja Custodian (state 1), "200" Kano Custodian (state 2).
 * - centres: id "10" code "4123456" Lagos Model College (custodian "100");
 *            id "20" code "4654321" Kano Grammar School (custodian "200").
 * - subjects "101" English, "102" Mathematics; papers "1011" English Paper 1 and "1012" English Paper 2
 *   (subject 101), "1021" Mathematics Paper 1 (subject 102).
 * - candidates (candid = id, no finger template): 1 "4123456001" Ada Obi (centre 10; 101, 102),
 *   2 "4123456002" Bola Ade (centre 10; 101), 3 "4654321001" Musa Bello (centre 20; 102).
 * No attendance, malpractice, device tracker or passport rows: add them with the methods below.
 */
public class ExamData {

	public static final String STATE_ID = "1", STATE_NAME = "Lagos", STATE2_ID = "2";
	public static final String CUST_ID = "100", CUST2_ID = "200";
	public static final String CENTRE_ID = "10", CENTRE_CODE = "4123456";
	public static final String CENTRE2_ID = "20", CENTRE2_CODE = "4654321";
	public static final String ENGLISH = "101", MATHS = "102";
	public static final String ENGLISH_PAPER1 = "1011", ENGLISH_PAPER2 = "1012", MATHS_PAPER1 = "1021";
	public static final String EXAM1 = "4123456001", EXAM2 = "4123456002", EXAM3 = "4654321001";

	/** The main database file; the schema exists once this returns. */
	public static File dbFile() {
		File file = DbFileManager.dyanamicDbfile();
		new CredenceFleetOpenHelper(file.getAbsolutePath()).getDeviceTracker(); // opening creates the schema
		return file;
	}

	public static void seed() {
		sql("INSERT INTO state_detail(stateid, statename) VALUES (?, ?)", STATE_ID, STATE_NAME);
		sql("INSERT INTO settings(countryid) VALUES (?)", 1);
		sql("INSERT INTO states(stateid, statename) VALUES (?, ?)", STATE_ID, STATE_NAME);
		sql("INSERT INTO states(stateid, statename) VALUES (?, ?)", STATE2_ID, "Kano");
		sql("INSERT INTO custodian_points(custid, custname, stateid) VALUES (?, ?, ?)", CUST_ID, "Ikeja Custodian", STATE_ID);
		sql("INSERT INTO custodian_points(custid, custname, stateid) VALUES (?, ?, ?)", CUST2_ID, "Kano Custodian", STATE2_ID);
		sql("INSERT INTO centres(centreid, centrecode, centrename, custid) VALUES (?, ?, ?, ?)", CENTRE_ID, CENTRE_CODE,
				"Lagos Model College", CUST_ID);
		sql("INSERT INTO centres(centreid, centrecode, centrename, custid) VALUES (?, ?, ?, ?)", CENTRE2_ID, CENTRE2_CODE,
				"Kano Grammar School", CUST2_ID);
		sql("INSERT INTO subjects(subjectcode, subjectname) VALUES (?, ?)", ENGLISH, "English");
		sql("INSERT INTO subjects(subjectcode, subjectname) VALUES (?, ?)", MATHS, "Mathematics");
		sql("INSERT INTO papers(papercode, papername, subjectcode) VALUES (?, ?, ?)", ENGLISH_PAPER1, "English Paper 1", ENGLISH);
		sql("INSERT INTO papers(papercode, papername, subjectcode) VALUES (?, ?, ?)", ENGLISH_PAPER2, "English Paper 2", ENGLISH);
		sql("INSERT INTO papers(papercode, papername, subjectcode) VALUES (?, ?, ?)", MATHS_PAPER1, "Mathematics Paper 1", MATHS);
		addCandidate(1, EXAM1, "Ada Obi", CENTRE_ID, CENTRE_CODE, null, ENGLISH, MATHS);
		addCandidate(2, EXAM2, "Bola Ade", CENTRE_ID, CENTRE_CODE, null, ENGLISH);
		addCandidate(3, EXAM3, "Musa Bello", CENTRE2_ID, CENTRE2_CODE, null, MATHS);
	}

	/** A candidate (candid = id, dob "2005-01-15", gender "F") registered for the given subjects; returns id. */
	public static long addCandidate(long id, String examnumber, String name, String centreId, String centreCode,
			byte[] rightFinger, String... subjectCodes) {
		sql("INSERT INTO candidates(id, candid, examnumber, name, dob, gender, centreid, centrecode, rightfinger)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, id, examnumber, name, "2005-01-15", "F", centreId, centreCode,
				rightFinger);
		for (String code : subjectCodes) {
			sql("INSERT INTO candidate_subjects(examnumber, subjectcode) VALUES (?, ?)", examnumber, code);
		}
		return id;
	}

	/** Stores a passport image in the passport database of a centre or custodian id. */
	public static void addPassport(String dbId, int candid, byte[] image) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				new File(DbFileManager.getDatabaseFolder(), dbId + "_passport.db"), null);
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS passport(candid INTEGER PRIMARY KEY, image BLOB)");
			ContentValues values = new ContentValues();
			values.put("candid", candid);
			values.put("image", image);
			db.insertOrThrow("passport", null, values);
		} finally {
			db.close();
		}
	}

	public static void addDeviceTracker(String deviceid, String serialNo, String appversion) {
		sql("INSERT INTO device_tracker(deviceid, deviceserialno, appversion, isappinstalled, appinstalleddate)"
				+ " VALUES (?, ?, ?, ?, ?)", deviceid, serialNo, appversion, 1, "2024-01-01 08:00:00:000");
	}

	/** Runs one statement on the main database (schema made first). */
	public static void sql(String sql, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile(), null);
		try {
			db.execSQL(sql, args);
		} finally {
			db.close();
		}
	}

	/** First column of the first row as a String, or null when no row. */
	public static String query(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile(), null);
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
			db.close();
		}
	}
}
