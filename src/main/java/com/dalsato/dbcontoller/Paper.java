/*
 * A paper of a subject for the paper spinner: toString gives the shown name, and code "-1" marks
 * the placeholder.
 */
package com.dalsato.dbcontoller;

public class Paper {

	private String paperCode;
	private String paperName;

	public Paper(String paperCode, String paperName) {
		this.paperCode = paperCode;
		this.paperName = paperName;
	}

	public String getPaperCode() {
		return paperCode;
	}

	public String getPaperName() {
		return paperName;
	}

	@Override
	public String toString() {
		return paperName;
	}
}
