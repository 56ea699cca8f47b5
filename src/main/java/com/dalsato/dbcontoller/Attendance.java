/*
 * Holds one row of the attendance table as readAttendance rebuilds it, plus a matching type that
 * no column stores. Serializable, so the whole record can be passed on as one object.
 */
package com.dalsato.dbcontoller;

import java.io.Serializable;
import java.util.ArrayList;

/** An attendance record; also carries the chosen state, subject, paper and centre to the verification screens. */
public class Attendance implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String stateid;
	private String subjectCode;
	private String paperCode;
	private String examnumber;
	private String logdate;
	/**
	 * 0 while unsynched and 1 once markAttendanceSynched has run; these are the values the synch
	 * list queries filter on.
	 */
	private int synch;
	private String centercode;
	private int matchingType;

	public Attendance(Long id, String stateid, String subjectCode, String examnumber, String logdate, int synch,
			String centercode) {
		// paperCode and matchingType are not parameters: paperCode stays null until setPaperCode
		// is called, as readAttendance does, and matchingType stays 0 until set.
		this.id = id;
		this.stateid = stateid;
		this.subjectCode = subjectCode;
		this.examnumber = examnumber;
		this.logdate = logdate;
		this.synch = synch;
		this.centercode = centercode;
	}

	public Long getId() {
		return id;
	}

	public String getStateid() {
		return stateid;
	}

	public String getSubjectCode() {
		return subjectCode;
	}

	public String getExamnumber() {
		return examnumber;
	}

	public void setExamnumber(String examnumber) {
		this.examnumber = examnumber;
	}

	public String getCentercode() {
		return centercode;
	}

	public String getLogdate() {
		return logdate;
	}

	public int getSynch() {
		return synch;
	}

	public int getMatchingType() {
		return matchingType;
	}

	public void setMatchingType(int matchingType) {
		this.matchingType = matchingType;
	}

	public String getPaperCode() {
		return paperCode;
	}

	public void setPaperCode(String paperCode) {
		this.paperCode = paperCode;
	}

	/** True when one of the subjects has the given code. */
	public boolean isSubjectRegistered(ArrayList<Subject> subjects, String code) {
		// A null list or null code gives false; the comparison calls equals on code, so a subject
		// whose code is null never matches.
		if (subjects == null || code == null)
			return false;
		for (Subject subject : subjects) {
			if (code.equals(subject.getSubjectCode()))
				return true;
		}
		return false;
	}
}
