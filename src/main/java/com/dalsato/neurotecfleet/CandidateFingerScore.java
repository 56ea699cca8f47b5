package com.dalsato.neurotecfleet;

import com.digitalpersona.uareu.Fmd;

/**
 * A candidate's id (CandidateDetail.getId(), or a template file's name) with the candidate's
 * finger template.
 */
public class CandidateFingerScore {
	private final String id;
	private final Fmd fmd;

	public CandidateFingerScore(String id, Fmd fmd) {
		this.id = id;
		this.fmd = fmd;
	}

	public String get_id() {
		return id;
	}

	public Fmd getFmd() {
		return fmd;
	}
}
