package com.dalsato.dbcontoller;

public class Global {

	private static final Global instance = new Global();

	private Global() {
	}

	public static Global getInstance() {
		return instance;
	}

	/** The settings row of the exam database, read on each call; null when there is none. */
	public SettingsDetail getSetting() {
		return new CredenceFleetOpenHelper(DbFileManager.dyanamicDbfile().getAbsolutePath()).readSettings();
	}
}
