/*
 * The country id from the settings row, as readSettings reads it.
 */
package com.dalsato.dbcontoller;

public class SettingsDetail {

	private int countryID;

	public SettingsDetail(int countryID) {
		this.countryID = countryID;
	}

	/** 1 = Nigeria. */
	public int getCountryID() {
		return countryID;
	}
}
