package com.dalsato.services;

import com.dalsato.dbcontoller.CandidateDetail;

/**
 * Implemented by the verification screens: a fingerprint service hands the matched candidate back
 * here, or a CandidateDetail with id "0" when nothing matched.
 */
public interface ServiceCallback {
	void onLoadCandidateData(CandidateDetail candidateDetail);
}
