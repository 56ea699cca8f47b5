package com.dalsato.crossmatch;

import android.util.Log;

import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.List;

/** 1:N identification of a probe template among candidates' templates with the U.are.U engine. */
public class UareUBiomericWrapper {
	private static final String TAG = UareUBiomericWrapper.class.getSimpleName();

	/**
	 * A comparison matches when its dissimilarity is below this: a false match rate of 1 in
	 * 100,000.
	 */
	public static final int THRESHOLD = Engine.PROBABILITY_ONE / 100000;

	private final Engine engine = UareUGlobal.GetEngine();

	/**
	 * Returns the candidate least dissimilar to the probe (the first one on a tie) when that
	 * dissimilarity is below THRESHOLD; null otherwise, or when the probe is null or the list
	 * empty. Candidates without a template, or whose comparison fails, are passed over.
	 */
	public CandidateFingerScore fingerMatcher(List<CandidateFingerScore> candidates, Fmd probe) {
		if (probe == null || candidates == null) {
			return null;
		}
		CandidateFingerScore best = null;
		int bestScore = THRESHOLD;
		for (CandidateFingerScore candidate : candidates) {
			if (candidate == null || candidate.getFmd() == null) {
				continue;
			}
			try {
				int score = engine.Compare(probe, 0, candidate.getFmd(), 0);
				if (score < bestScore) {
					bestScore = score;
					best = candidate;
				}
			} catch (UareUException e) {
				Log.w(TAG, "Compare failed for candidate " + candidate.get_id() + ": " + e.getMessage());
			}
		}
		return best;
	}
}
