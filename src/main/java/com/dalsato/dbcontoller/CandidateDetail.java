package com.dalsato.dbcontoller;

import java.util.ArrayList;

/** A candidate row; an id of "0" stands for "no match". */
public class CandidateDetail {

	private String id;
	private String candid;
	private String name;
	private String examNum;
	private String dob;
	private String gender;
	private String centreID;
	private byte[] rightFinger;
	private ArrayList<Subject> registeredSubjectDetails = new ArrayList<Subject>();

	public CandidateDetail() {
	}

	CandidateDetail(String id, String candid, String examNum, String name, String dob, String gender, String centreID,
			byte[] rightFinger) {
		this.id = id;
		this.candid = candid;
		this.examNum = examNum;
		this.name = name;
		this.dob = dob;
		this.gender = gender;
		this.centreID = centreID;
		this.rightFinger = rightFinger;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The candidate number (numeric) that keys the passport image. */
	public String getCandid() {
		return candid;
	}

	public String getName() {
		return name;
	}

	public String getExamNum() {
		return examNum;
	}

	public String getDob() {
		return dob;
	}

	public String getGender() {
		return gender;
	}

	public String getCentreID() {
		return centreID;
	}

	/** ANSI-378 template bytes of the right finger. */
	public byte[] getRightFinger() {
		return rightFinger;
	}

	/** Filled by single-candidate look-ups; empty in the centre lists. */
	public ArrayList<Subject> getRegisteredSubjectDetails() {
		return registeredSubjectDetails;
	}

	void setRegisteredSubjectDetails(ArrayList<Subject> subjects) {
		this.registeredSubjectDetails = subjects;
	}
}
