/*
 * A subject, used both for the spinner (code "-1" is the placeholder) and for a candidate's
 * registered subjects, which isSubjectRegistered matches by code.
 */
package com.dalsato.dbcontoller;

public class Subject {

	private String subjectCode;
	private String subjectName;

	public Subject(String subjectCode, String subjectName) {
		this.subjectCode = subjectCode;
		this.subjectName = subjectName;
	}

	public String getSubjectCode() {
		return subjectCode;
	}

	public String getSubjectName() {
		return subjectName;
	}

	@Override
	public String toString() {
		return subjectName;
	}
}
