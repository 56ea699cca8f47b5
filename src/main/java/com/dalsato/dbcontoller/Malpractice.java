/*
 * One malpractice case as stored in the malpractice table. CaptureMalpracticeActivity builds it
 * with a null id and synch 0, and getMalpracticeNonSynchList fills in the row id.
 */
package com.dalsato.dbcontoller;

public class Malpractice {

	private Long id;
	private String examnumber;
	private String centrecode;
	private String remark;
	private String logdate;
	/**
	 * Stays 0 until markMalpracticeSynched sets the row to 1.
	 */
	private int synch;

	public Malpractice(Long id, String examnumber, String centrecode, String remark, String logdate, int synch) {
		this.id = id;
		this.examnumber = examnumber;
		this.centrecode = centrecode;
		this.remark = remark;
		this.logdate = logdate;
		this.synch = synch;
	}

	public Long getId() {
		return id;
	}

	public String getExamnumber() {
		return examnumber;
	}

	public String getCentrecode() {
		return centrecode;
	}

	public String getRemark() {
		return remark;
	}

	public String getLogdate() {
		return logdate;
	}

	public int getSynch() {
		return synch;
	}
}
