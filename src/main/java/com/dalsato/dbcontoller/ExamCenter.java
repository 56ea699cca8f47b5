/*
 * One row of the centres table, or the spinner placeholder, whose id is "-1" and whose code and
 * custodian id are null.
 */
package com.dalsato.dbcontoller;

public class ExamCenter {

	private String _id;
	private String centreCode;
	private String centreName;
	/**
	 * The custodian point this centre belongs to; getCenter filters on this column.
	 */
	private String custid;

	public ExamCenter(String id, String centreCode, String centreName, String custid) {
		this._id = id;
		this.centreCode = centreCode;
		this.centreName = centreName;
		this.custid = custid;
	}

	public String get_id() {
		return _id;
	}

	public String getCentreCode() {
		return centreCode;
	}

	public String getCustid() {
		return custid;
	}

	/** "code - name"; just the name for the placeholder, which has no code. */
	@Override
	public String toString() {
		return centreCode == null ? centreName : centreCode + " - " + centreName;
	}
}
