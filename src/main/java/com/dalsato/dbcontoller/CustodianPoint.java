/*
 * A custodian point for a spinner: toString gives the shown name, and id "-1" marks the
 * placeholder.
 */
package com.dalsato.dbcontoller;

public class CustodianPoint {

	private String _id;
	private String _name;

	public CustodianPoint(String id, String name) {
		this._id = id;
		this._name = name;
	}

	public String get_id() {
		return _id;
	}

	@Override
	public String toString() {
		return _name;
	}
}
