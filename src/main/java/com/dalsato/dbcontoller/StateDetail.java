package com.dalsato.dbcontoller;

/** The state this device serves (the state_detail row of the exam database). */
public class StateDetail {

	private String _id;
	private String _name;

	public StateDetail(String id, String name) {
		this._id = id;
		this._name = name;
	}

	/** Never null: id and name are null when the database holds no state detail. */
	public static StateDetail getStateDetail() {
		return new CredenceFleetOpenHelper(DbFileManager.dyanamicDbfile().getAbsolutePath()).readStateDetail();
	}

	public String get_id() {
		return _id;
	}

	public String get_name() {
		return _name;
	}
}
