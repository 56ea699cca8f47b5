package com.dalsato.dbcontoller;

import android.os.Environment;

import java.io.File;

/**
 * Where the exam database and its side files live on the device: the folder CredenceFleetApp in
 * external storage, holding CredenceFleet.db and each centre's or custodian's <id>_passport.db.
 */
public class DbFileManager {

	public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
	public static final String DATABASE_NAME = "CredenceFleet.db";

	/** The application folder, created if missing. */
	public static File getDatabaseFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), APPLICATION_DATABASE_FOLDER);
		folder.mkdirs();
		return folder;
	}

	public static File dyanamicDbfile() {
		return new File(getDatabaseFolder(), DATABASE_NAME);
	}

	public static File getPassportFolder() {
		return new File(getDatabaseFolder(), "StudentPassport");
	}

	public static File getFingerTemplateFolder() {
		return new File(getDatabaseFolder(), "FingerTempale");
	}

	/** Matching type 1 (crossmatch) keeps ANSI templates in their own folder. */
	public static File getFingerTemplateFolder(int matchingType) {
		if (matchingType == 1) {
			return new File(getDatabaseFolder(), "FingerTemplateANSI");
		}
		return getFingerTemplateFolder();
	}

	static File passportDbFile(String id) {
		return new File(getDatabaseFolder(), id + "_passport.db");
	}
}
