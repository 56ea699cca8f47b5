/*
 * Checks UareUBiomericWrapper.fingerMatcher on candidates A, B and C enrolled from generated
 * fingers. A noisy capture must pick its own candidate, while an unenrolled finger, a null probe,
 * an empty list or missing templates must give null. The raw engine dissimilarities must sit on
 * either side of THRESHOLD. The fingers and their FMDs are built once into static fields and
 * shared by every test.
 */
package com.dalsato.crossmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalsato.FingerImages;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UareUBiomericWrapperTest {
	private static Bitmap[] fingers;
	private static List<CandidateFingerScore> candidates;

	/** Candidates "A", "B", "C" enrolled with fingers of seeds 11, 12, 13 (made once). */
	private static List<CandidateFingerScore> candidates() {
		// Built on the first call only and reused afterwards. fingers[i] stays aligned with
		// candidates.get(i), which the tests rely on.
		if (candidates == null) {
			fingers = new Bitmap[3];
			candidates = new ArrayList<CandidateFingerScore>();
			for (int i = 0; i < 3; i++) {
				fingers[i] = FingerImages.finger(11 + i, 256, 360);
				candidates.add(new CandidateFingerScore(String.valueOf((char) ('A' + i)), FingerImages.fmd(fingers[i])));
			}
		}
		return candidates;
	}

	@Test
	public void noisyCaptureOfAnEnrolledFingerPicksThatCandidateAmongSeveral() {
		List<CandidateFingerScore> list = candidates();
		for (int i = 0; i < 3; i++) {
			// Noise seeds 40, 41 and 42 differ per finger, so each probe is a distinct capture of
			// an enrolled finger.
			Fmd probe = FingerImages.fmd(FingerImages.noisy(fingers[i], 40 + i));
			assertEquals(list.get(i).get_id(), new UareUBiomericWrapper().fingerMatcher(list, probe).get_id());
		}
	}

	@Test
	public void fingerOfNobodyEnrolledMatchesNoCandidate() {
		Fmd stranger = FingerImages.fmd(FingerImages.finger(14, 256, 360));
		assertNull(new UareUBiomericWrapper().fingerMatcher(candidates(), stranger));
	}

	@Test
	public void thresholdSeparatesGenuineFromImpostorDissimilarity() throws Exception {
		Engine engine = UareUGlobal.GetEngine();
		Fmd probe = FingerImages.fmd(FingerImages.noisy(fingers(0), 7));
		// Compare returns a dissimilarity, where lower means closer. The genuine pair must fall
		// below THRESHOLD and both impostors must exceed ten times it, leaving a wide margin on
		// both sides.
		int genuine = engine.Compare(probe, 0, candidates().get(0).getFmd(), 0);
		int impostor1 = engine.Compare(probe, 0, candidates().get(1).getFmd(), 0);
		int impostor2 = engine.Compare(probe, 0, candidates().get(2).getFmd(), 0);
		System.out.println("dissimilarity genuine " + genuine + ", impostors " + impostor1 + ", " + impostor2
				+ ", threshold " + UareUBiomericWrapper.THRESHOLD);
		assertTrue(genuine < UareUBiomericWrapper.THRESHOLD);
		assertTrue(Math.min(impostor1, impostor2) > 10 * UareUBiomericWrapper.THRESHOLD);
	}

	private static Bitmap fingers(int i) {
		// Calls candidates() first so fingers is filled even when this test runs before the
		// others.
		candidates();
		return fingers[i];
	}

	@Test
	public void nullProbeEmptyListAndCandidatesWithoutTemplateGiveNull() {
		Fmd probe = candidates().get(0).getFmd();
		UareUBiomericWrapper wrapper = new UareUBiomericWrapper();
		assertNull(wrapper.fingerMatcher(candidates(), null));
		assertNull(wrapper.fingerMatcher(new ArrayList<CandidateFingerScore>(), probe));
		// A candidate whose FMD is null is skipped rather than matched or failing. With a valid
		// candidate after it, "A" is still found.
		assertNull(wrapper.fingerMatcher(Arrays.asList(new CandidateFingerScore("A", null)), probe));
		assertEquals("A", wrapper.fingerMatcher(Arrays.asList(new CandidateFingerScore("X", null), candidates().get(0)),
				probe).get_id());
	}
}
