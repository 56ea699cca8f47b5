/*
 * Drives the screens through the Screens helpers in Robolectric against the exam that ExamData
 * seeds, checking the next started intent, toasts, shared preferences and database rows. setUp
 * seeds each test and registers binders for the three app services, since the menu and launch
 * screens bind them. Spinner position 0 is a placeholder, so position 1 is the first real entry.
 */
package com.dalsato.activities;

import static com.dalsato.activities.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalsato.ExamData;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.Malpractice;
import com.dalsato.services.AttendanceExportService;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.FleetBioForHYFService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Splash, main menu, launch selection and malpractice capture. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
	/**
	 * Kept so the launch test can poll whether the finger templates have loaded.
	 */
	private FleetBioForHYFService hyf;

	@Before
	public void setUp() {
		ExamData.seed();
		hyf = bindable(FleetBioForHYFService.class);
		bindable(FleetBioForCredenceService.class);
		bindable(AttendanceExportService.class);
	}

	@Test
	public void splashOpensTheMenuWhichUpdatesTheStoredDeviceTracker() {
		// An old tracker row goes in first, so the test can show that the menu rewrites it.
		ExamData.addDeviceTracker("old-device", "old-serial", "0.9");
		// Sets a known ANDROID_ID so the tracker's device id can be checked.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"a1b2c3");
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent menu = started(splash, MainMenuActivity.class);
		assertTrue(splash.isFinishing());

		Activity main = Robolectric.buildActivity(MainMenuActivity.class, menu).setup().get();
		assertEquals("App_Version:-1.0\nDb_Version:-0.0.0.0",
				((TextView) main.findViewById(R.id.lblVersion)).getText().toString());
		// query reads only the first row, so these pass only if that row now carries the new
		// values, not if a new row is appended after the old one.
		assertEquals("a1b2c3", ExamData.query("SELECT deviceid FROM device_tracker"));
		assertEquals("1.0", ExamData.query("SELECT appversion FROM device_tracker"));
	}

	/**
	 * Builds a fresh menu for each click and returns the started intent, so callers can check its
	 * extras.
	 */
	private Intent menuClick(int button, Class<? extends Activity> expected) {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(menu, button);
		Intent next = started(menu, expected);
		assertTrue(menu.isFinishing());
		return next;
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		menuClick(R.id.btnVerification, LaunchActivity.class);
		menuClick(R.id.btnMalpractice, CaptureMalpracticeActivity.class);
		// The device name is set before the menu is built, because the exam search button routes
		// by it.
		device(HYF_MAKER, HYF_MODEL);
		assertTrue(menuClick(R.id.btnExamSearch, VerificationSearchForHYFActivity.class).getBooleanExtra("search", false));
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(menu, R.id.btnmenuexit);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void examSearchFollowsTheDeviceName() {
		// Both samsung GT-I8190 and zalrafen CID lead to the Credence screen.
		device("samsung", "GT-I8190");
		assertTrue(menuClick(R.id.btnExamSearch, WaecVerificationSDKForCredenceActivity.class)
				.getBooleanExtra("search", false));
		device("zalrafen", "CID");
		menuClick(R.id.btnExamSearch, WaecVerificationSDKForCredenceActivity.class);
		device("google", "Pixel");
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		click(menu, R.id.btnExamSearch);
		// An unknown device starts nothing and leaves the menu open.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
	}

	private LaunchActivity launch() {
		// The idle lets the screen run the work it queued to fill its spinners.
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		idle();
		return launch;
	}

	/** Custodian Ikeja, its only centre, English (subject position 1), paper position given. */
	private void choose(LaunchActivity launch, int paper) {
		select((Spinner) launch.findViewById(R.id.ddCenterArea), 1);
		select((Spinner) launch.findViewById(R.id.ddCenter), 1);
		select((Spinner) launch.findViewById(R.id.ddSubjects), 1);
		select((Spinner) launch.findViewById(R.id.ddPaper), paper);
	}

	@Test
	public void launchNarrowsTheChoicesAndContinuesToTheHyfScreen() throws Exception {
		device(HYF_MAKER, HYF_MODEL);
		LaunchActivity launch = launch();
		Spinner centres = (Spinner) launch.findViewById(R.id.ddCenter);
		// Before a custodian point is chosen, both centres are listed.
		assertEquals(3, centres.getCount()); // placeholder and both centres
		select((Spinner) launch.findViewById(R.id.ddCenterArea), 1);
		// Choosing Ikeja leaves the placeholder and Lagos Model College.
		assertEquals(2, centres.getCount());
		select((Spinner) launch.findViewById(R.id.ddSubjects), 2); // Mathematics
		// Mathematics has one paper, so the count is the placeholder plus one.
		assertEquals(2, ((Spinner) launch.findViewById(R.id.ddPaper)).getCount());
		// choose sets the subject back to English, and paper position 2 is English Paper 2 (1012),
		// as checked below.
		choose(launch, 2);

		click(launch, R.id.btnContinue);
		Attendance attn = (Attendance) started(launch, WaecVerificationSDKForHYFActivity.class)
				.getSerializableExtra("attendance");
		assertEquals(ExamData.ENGLISH, attn.getSubjectCode());
		assertEquals(ExamData.ENGLISH_PAPER2, attn.getPaperCode());
		assertEquals(ExamData.CENTRE_CODE, attn.getCentercode());
		// Continue saves the chosen custodian point, centre id and centre code in the default
		// preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launch);
		assertEquals(ExamData.CUST_ID, prefs.getString("custid", null));
		assertEquals(ExamData.CENTRE_ID, prefs.getString("centerid", null));
		assertEquals(ExamData.CENTRE_CODE, prefs.getString("SavecentreCode", null));
		// The HYF service loads templates in the background; await polls for up to 30 s.
		await(() -> hyf.isFingerTemplatesLoaded());

		// Back from launch returns to the main menu.
		launch.onBackPressed();
		idle();
		started(launch, MainMenuActivity.class);
	}

	@Test
	public void continueRefusesAMissingCentreSubjectOrPaper() {
		LaunchActivity launch = launch();
		// The refusals come in order (centre, then subject, then paper), each needing the earlier
		// choices to be made.
		click(launch, R.id.btnContinue);
		assertEquals("Please select an Examination Center", ShadowToast.getTextOfLatestToast());
		select((Spinner) launch.findViewById(R.id.ddCenterArea), 1);
		select((Spinner) launch.findViewById(R.id.ddCenter), 1);
		click(launch, R.id.btnContinue);
		assertEquals("Please select an Examination Subject", ShadowToast.getTextOfLatestToast());
		// Paper position 0 is the placeholder, so only the paper is still missing.
		choose(launch, 0);
		click(launch, R.id.btnContinue);
		assertEquals("Please select a Paper", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void continueOpensTheCredenceScreenOnCredenceDevices() {
		device("samsung", "GT-I8190");
		LaunchActivity launch = launch();
		choose(launch, 1);
		click(launch, R.id.btnContinue);
		Intent next = started(launch, WaecVerificationSDKForCredenceActivity.class);
		// The Credence route passes the centre id, MatchingType 1 and the centre code as extras.
		assertEquals(ExamData.CENTRE_ID, next.getStringExtra("id"));
		assertEquals(1, next.getIntExtra("MatchingType", 0));
		assertEquals(ExamData.CENTRE_CODE, next.getStringExtra("centreCode"));
	}

	private void save(Activity form, String examnumber, String remark) {
		((EditText) form.findViewById(R.id.txtExamNumber)).setText(examnumber);
		((EditText) form.findViewById(R.id.txtRemark)).setText(remark);
		click(form, R.id.btnSaveMalpractice);
	}

	@Test
	public void malpracticeIsStoredForAKnownExamNumberOnly() {
		// Stores the centre code that the launch screen would have saved, as the form expects it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SavecentreCode", ExamData.CENTRE_CODE).commit();
		Activity form = Robolectric.buildActivity(CaptureMalpracticeActivity.class).setup().get();
		// An exam number of only a space is refused as missing.
		save(form, " ", "Copying");
		assertEquals("Please enter an exam number", ShadowToast.getTextOfLatestToast());
		// A number in the centre's range that matches no candidate is refused.
		save(form, "4123456999", "Copying");
		assertEquals("Candidate not found", ShadowToast.getTextOfLatestToast());
		save(form, ExamData.EXAM2, "Copying from notes");
		assertEquals("Malpractice saved", ShadowToast.getTextOfLatestToast());

		List<Malpractice> cases = new CredenceFleetOpenHelper(ExamData.dbFile().getAbsolutePath())
				.getMalpracticeNonSynchList();
		assertEquals(1, cases.size());
		assertEquals(ExamData.EXAM2, cases.get(0).getExamnumber());
		assertEquals(ExamData.CENTRE_CODE, cases.get(0).getCentrecode());
		assertEquals("Copying from notes", cases.get(0).getRemark());
		assertEquals(0, cases.get(0).getSynch());

		// Back from the form returns to the main menu.
		form.onBackPressed();
		idle();
		started(form, MainMenuActivity.class);
	}
}
