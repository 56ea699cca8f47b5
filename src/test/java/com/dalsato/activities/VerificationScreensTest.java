/*
 * Drives the HYF, HYF search and Credence verification screens under Robolectric against a seeded
 * exam database that gains candidate 4, enrolled from a generated finger. Each test launches a
 * screen with either an attendance Intent or the "search" extra, and waits for background work
 * through the await and idle helpers. It then checks the labels the screen fills, the latest
 * non-progress dialog, toasts and the attendance rows written. The HYF service obtained in setUp
 * is the one the screens use, so tests call its LoadFingers directly to make templates available
 * before pressing verify.
 */
package com.dalsato.activities;

import static com.dalsato.activities.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsato.ExamData;
import com.dalsato.FingerImages;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.services.FleetBioForHYFService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Fingerprint verification and exam-number search on the verification screens. */
@RunWith(RobolectricTestRunner.class)
public class VerificationScreensTest {
	/**
	 * EXAM4 is the exam number of the candidate added in setUp. LOADED is the broadcast action
	 * that tells the screens how many templates were loaded, as the last test shows.
	 */
	private static final String EXAM4 = "4123456004", LOADED = "com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED";
	private Bitmap finger;
	private FleetBioForHYFService hyf;

	@Before
	public void setUp() {
		ExamData.seed();
		// The finger with seed 7 is kept so tests can feed noisy copies of it to the scanner. Its
		// ANSI template is what candidate 4 is enrolled with, registered for English at the first
		// centre.
		finger = FingerImages.finger(7, 256, 360);
		ExamData.addCandidate(4, EXAM4, "Chidi Eze", ExamData.CENTRE_ID, ExamData.CENTRE_CODE, FingerImages.ansi(finger),
				ExamData.ENGLISH);
		hyf = bindable(FleetBioForHYFService.class);
		device(HYF_MAKER, HYF_MODEL);
	}

	/** What LaunchActivity hands the verification screens for English at the first centre. */
	private static Intent attendance(String centreId, String centreCode) {
		// The Attendance carries the state, the subject and the centre code. The extras add the
		// centre id, the code again and matching type 1 alongside it.
		Attendance attn = new Attendance(0L, ExamData.STATE_ID, ExamData.ENGLISH, null, null, 0, centreCode);
		attn.setMatchingType(1);
		attn.setPaperCode(ExamData.ENGLISH_PAPER1);
		return new Intent().putExtra("attendance", attn).putExtra("id", centreId).putExtra("MatchingType", 1)
				.putExtra("centreCode", centreCode);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The message of the latest dialog shown other than the progress dialog. */
	private static String dialogMessage() {
		// Scans from newest to oldest and skips ProgressDialog instances, so the spinner shown
		// during a grab never hides the result dialog. Any other dialog is cast to AlertDialog,
		// and "" comes back when none was shown.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!(shown.get(i) instanceof ProgressDialog)) {
				return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
			}
		}
		return "";
	}

	private static String attendanceTaken() {
		// group_concat joins every exam number marked present for English at the first centre. A
		// result of just EXAM4 therefore means exactly one row; a repeated or extra row would
		// change the string.
		return ExamData.query("SELECT group_concat(examnumber) FROM attendance WHERE subjectcode = ? AND centercode = ?",
				ExamData.ENGLISH, ExamData.CENTRE_CODE);
	}

	@Test
	public void hyfCaptureIsMatchedShownAndMarkedPresent() throws Exception {
		// The capture is the enrolled finger with noise seed 11, so it should score as a genuine
		// match.
		sensor("hyf.raw", FingerImages.gray(FingerImages.noisy(finger, 11)));
		final Activity screen = Robolectric.buildActivity(WaecVerificationSDKForHYFActivity.class,
				attendance(ExamData.CENTRE_ID, ExamData.CENTRE_CODE)).setup().get();
		hyf.LoadFingers(ExamData.CENTRE_ID, 1, ExamData.CENTRE_CODE);
		// Verify is pressed only once the templates are loaded and the screen reports the device
		// open, so the press does not race the background load.
		await(() -> hyf.isFingerTemplatesLoaded() && "Device open successful".equals(text(screen, R.id.lblmessage)));

		click(screen, R.id.btnverify);
		await(() -> screen.findViewById(R.id.cand_data).getVisibility() == View.VISIBLE);
		assertEquals("Chidi Eze", text(screen, R.id.lblCandidateName));
		assertEquals(EXAM4, text(screen, R.id.lblExamno));
		assertEquals("Verification Completed!\nCandidate registered for the subject.", dialogMessage());
		assertEquals(EXAM4, attendanceTaken());

		// A finger from seed 99 was never enrolled. The second press must show the no-match
		// dialog, hide the candidate panel again and leave the single attendance row unchanged.
		sensor("hyf.raw", FingerImages.gray(FingerImages.finger(99, 256, 360)));
		click(screen, R.id.btnverify);
		await(() -> dialogMessage().startsWith("No matching fingerprint found"));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.cand_data).getVisibility());
		assertEquals(EXAM4, attendanceTaken());
	}

	private static void search(Activity screen, String examnumber) {
		// The search dialog is found by its fragment tag. The exam number is typed into its field
		// and the search button clicked, then idle lets the lookup post its result.
		DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("SearchDialog");
		((EditText) dialog.getDialog().findViewById(R.id.txtSearchExamNo)).setText(examnumber);
		dialog.getDialog().findViewById(R.id.btnSearch).performClick();
		idle();
	}

	@Test
	public void searchByExamNumberShowsTheCandidateOnEachScreen() {
		deviceServices();
		// Each screen is launched with only the "search" extra and no attendance. The same exam
		// number must fill name, centre code, date of birth and gender alike on all three.
		for (Class<? extends Activity> cls : Arrays.asList(WaecVerificationSDKForHYFActivity.class,
				VerificationSearchForHYFActivity.class, WaecVerificationSDKForCredenceActivity.class)) {
			Activity screen = Robolectric.buildActivity(cls, new Intent().putExtra("search", true)).setup().get();
			idle();
			search(screen, ExamData.EXAM3);
			assertEquals(cls.getSimpleName(), "Musa Bello", text(screen, R.id.lblCandidateName));
			assertEquals(ExamData.CENTRE2_CODE, text(screen, R.id.lblCentreCode));
			assertEquals("2005-01-15", text(screen, R.id.lblDobt));
			assertEquals("F", text(screen, R.id.lblGender));

			shadowOf(screen).clickMenuItem(R.id.cand_data); // "Search" again
			idle();
			search(screen, "4123456999");
			// An unknown exam number gives a toast instead of filling the labels.
			assertEquals("Candidate not found", ShadowToast.getTextOfLatestToast());
		}
		// The Credence screen also remembers the candidate's custodian and centre.
		assertEquals(ExamData.CUST2_ID, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("custid", null));
	}

	@Test
	public void searchScreenVerifiesAFingerWhenLaunchedWithAnAttendance() throws Exception {
		deviceServices();
		// The Credence and search screens take their capture from finger.png, here noise seed 12
		// of the enrolled finger.
		sensor("finger.png", png(FingerImages.noisy(finger, 12)));
		final Activity screen = Robolectric.buildActivity(VerificationSearchForHYFActivity.class,
				attendance(ExamData.CENTRE_ID, ExamData.CENTRE_CODE)).setup().get();
		// Loading templates comes before waiting on the verify button, whose visibility follows
		// the load.
		hyf.LoadFingers(ExamData.CENTRE_ID, 1, ExamData.CENTRE_CODE);
		await(() -> screen.findViewById(R.id.btnverify).getVisibility() == View.VISIBLE);

		click(screen, R.id.btnverify);
		await(() -> "Chidi Eze".equals(text(screen, R.id.lblCandidateName)));
		assertEquals(EXAM4, attendanceTaken());
	}

	@Test
	public void credenceGrabIsMatchedShownAndMarkedPresent() throws Exception {
		deviceServices();
		sensor("finger.png", png(FingerImages.noisy(finger, 13)));
		final Activity screen = Robolectric.buildActivity(WaecVerificationSDKForCredenceActivity.class,
				attendance(ExamData.CENTRE_ID, ExamData.CENTRE_CODE)).setup().get();
		// No LoadFingers call here: the Credence screen must make verify visible without one.
		await(() -> screen.findViewById(R.id.btnverify).getVisibility() == View.VISIBLE);

		click(screen, R.id.btnverify);
		await(() -> "Chidi Eze".equals(text(screen, R.id.lblCandidateName)));
		assertEquals("Verification Completed!\nCandidate registered for the subject.", dialogMessage());
		assertEquals(EXAM4, attendanceTaken());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // where an unreadable image decodes to nothing
	public void aGrabThatWaitsOrFailsClosesTheProgressDialog() throws Exception {
		deviceServices();
		for (Class<? extends Activity> cls : Arrays.asList(WaecVerificationSDKForCredenceActivity.class,
				VerificationSearchForHYFActivity.class)) {
			// Deleting the image before launch means the first grab finds no finger and has to
			// wait. It is deleted on every pass because the previous pass left an unreadable file
			// there.
			new File(Environment.getExternalStorageDirectory(), "sensor/finger.png").delete();
			Activity screen = Robolectric.buildActivity(cls, attendance(ExamData.CENTRE_ID, ExamData.CENTRE_CODE)).setup().get();
			hyf.LoadFingers(ExamData.CENTRE_ID, 1, ExamData.CENTRE_CODE);
			final View verify = screen.findViewById(R.id.btnverify);
			await(() -> verify.getVisibility() == View.VISIBLE);

			click(screen, R.id.btnverify); // no finger on the scanner yet: the grab waits
			// Waiting until the button is enabled again, then checking the latest dialog, proves
			// the progress dialog is not left up while the grab waits.
			await(verify::isEnabled);
			assertFalse(cls.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
			// The toast count is taken before the bad bytes are written, so the await sees the
			// failure toast and not an earlier one.
			final int toasts = ShadowToast.shownToastCount();
			sensor("finger.png", new byte[] { 1, 2, 3 }); // an unreadable image: the grab fails
			await(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals("Fingerprint not loaded", ShadowToast.getTextOfLatestToast());
			assertFalse(cls.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void hyfScreenClosesOnScreenOffAfterComingBack() {
		ActivityController<WaecVerificationSDKForHYFActivity> screen = Robolectric
				.buildActivity(WaecVerificationSDKForHYFActivity.class, new Intent().putExtra("search", true)).setup();
		// The full pause, stop, restart, start and resume cycle before the broadcast checks that
		// screen-off still closes the screen after it returns to the foreground.
		screen.pause().stop().restart().start().resume();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void verifyButtonShowsOnlyForANonZeroTemplateCount() throws Exception {
		deviceServices();
		// Both screens share one launch Intent for the second centre. The toast confirms the empty
		// load was reported before any broadcast is sent.
		Intent launch = attendance(ExamData.CENTRE2_ID, ExamData.CENTRE2_CODE); // a centre without templates
		Activity search = Robolectric.buildActivity(VerificationSearchForHYFActivity.class, launch).setup().get();
		Activity credence = Robolectric.buildActivity(WaecVerificationSDKForCredenceActivity.class, launch).setup().get();
		await(() -> ShadowToast.showedToast("No candidate registered for this center"));
		// The same broadcast goes out with count 0 and then 2. Zero must hide the button with
		// GONE, not INVISIBLE, and a non-zero count shows it.
		for (int count : new int[] { 0, 2 }) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LOADED).putExtra("count", count));
			idle();
			int shown = count == 0 ? View.GONE : View.VISIBLE;
			assertEquals(shown, search.findViewById(R.id.btnverify).getVisibility());
			assertEquals(shown, credence.findViewById(R.id.btnverify).getVisibility());
		}
		// isShown also needs every ancestor to be visible, so this proves the button really
		// appears and not just that its own flag is set.
		assertTrue(credence.findViewById(R.id.btnverify).isShown());
	}
}
