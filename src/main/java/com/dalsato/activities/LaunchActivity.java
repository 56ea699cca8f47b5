/*
 * Lets the operator choose state, custodian point, centre, subject and paper from spinners filled
 * from the dynamic database file, then starts fingerprint verification for that choice. State
 * selection refills the custodian spinner and custodian selection refills the centre spinner;
 * subject selection refills the paper spinner. The continue button builds an Attendance from the
 * selections, saves custodian and centre ids to default preferences, and picks the HYF or Credence
 * verification activity by device name. The attendance export service and both fingerprint
 * services are bound in onStart and unbound together through unRegister, with the shared mBound
 * flag deciding whether unbinding and launching happen.
 */
package com.dalsato.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.CustodianPoint;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.ExamCenter;
import com.dalsato.dbcontoller.Global;
import com.dalsato.dbcontoller.Paper;
import com.dalsato.dbcontoller.SettingsDetail;
import com.dalsato.dbcontoller.State;
import com.dalsato.dbcontoller.StateDetail;
import com.dalsato.dbcontoller.Subject;
import com.dalsato.services.AttendanceExportService;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.FleetBioForHYFService;
import com.dalsato.services.WebServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LaunchActivity extends Activity implements View.OnClickListener {

	public static final String TAG = LaunchActivity.class.getSimpleName();
	Spinner ddCenter, ddCustodianCenter, ddsubjects, ddPapers, ddStates;;
	Button btnContinue, btnVerify;
	Attendance atten;
	/**
	 * Written by the paper listener installed when a subject other than position 0 is chosen;
	 * onClick reads the paper spinner directly instead.
	 */
	String paperCode;
	Handler mainMenuHandler, malpracticeSyncHandler, attendanceSyncHandler;
	/**
	 * Written by the centre listener installed by loadCustodianSpinner; onClick reads the centre
	 * spinner's selected item rather than this field.
	 */
	String centerid;
	/**
	 * Static, so it is shared by every instance of this activity; replaced from
	 * StateDetail.getStateDetail() on each onCreate.
	 */
	static StateDetail state;
	SettingsDetail settingsDetail;
	/**
	 * Shared by all three service connections: any connect sets it true and any disconnect sets it
	 * false, so it does not tell which service is bound. unRegister and onClick both test it.
	 */
	boolean mBound = false;
	SharedPreferences preferences = null;
	TextView lblState;
	// Service method
	private AttendanceExportService attService;
	FleetBioForHYFService mFleetBioForHYFService;
	FleetBioForCredenceService mFleetBioForCredenceService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settingsDetail = Global.getInstance().getSetting();

		// A null settings record or country id 1 uses the activity_launch_nigeria layout; any
		// other country id uses activity_launch_general. Both layouts must contain every view id
		// looked up below.
		if (settingsDetail != null && settingsDetail.getCountryID() != 1) {
			setContentView(R.layout.activity_launch_general);
		} else {
			setContentView(R.layout.activity_launch_nigeria);
		}

		ddCenter = (Spinner) findViewById(R.id.ddCenter);
		ddCustodianCenter = (Spinner) findViewById(R.id.ddCenterArea);
		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);

		btnVerify = (Button) findViewById(R.id.btnverify);
		ddsubjects = (Spinner) findViewById(R.id.ddSubjects);
		ddPapers = (Spinner) findViewById(R.id.ddPaper);
		mainMenuHandler = new Handler();
		malpracticeSyncHandler = new Handler();
		ddStates = (Spinner) findViewById(R.id.ddState);
		attendanceSyncHandler = new Handler();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		state = StateDetail.getStateDetail();

		// Spinners are filled only when a stored state has both id and name; otherwise they stay
		// without adapters and onClick will find no selected items. The custodian spinner starts
		// from the stored state id, not from the state spinner's selection.
		if (state.get_id() != null && state.get_name() != null) {
			loadStateSpinner();
			loadCustodianSpinner(state.get_id());
			loadSubjectSpinner();
			loadCenterSpinner();
			loadPaperSpinner();
		}

		// Start the service so it keeps running when the activity unbinds
		Intent serviceIntent = new Intent(this, AttendanceExportService.class);
		startService(serviceIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to HYF Service
		Intent intent = new Intent(this, FleetBioForHYFService.class);
		// Bound on every onStart and released in onStop through unRegister, so binding and
		// unbinding stay paired across the visible lifetime.
		bindService(intent, mHYFConnection, Context.BIND_AUTO_CREATE);
		// Bind to Credence Service
		Intent intent2 = new Intent(this, FleetBioForCredenceService.class);
		bindService(intent2, mCredenceConnection, Context.BIND_AUTO_CREATE);
		registerAttSrv();

	}

	@Override
	public void onBackPressed() {
		// Unbinds right away and then posts the switch to MainMenuActivity; the later onStop calls
		// unRegister again, which does nothing because mBound is already false.
		super.onBackPressed();

		unRegister();
		mainMenuHandler.post(new Runnable() {

			@Override
			public void run() {

				Intent mainMenuIntent = new Intent(LaunchActivity.this, MainMenuActivity.class);
				startActivity(mainMenuIntent);
				finish();
			}
		});
	}

	/**
	 * Binds the attendance export service already started in onCreate; attService stays null until
	 * mAttConnection's onServiceConnected runs.
	 */
	private void registerAttSrv() {
		Log.i(TAG, "Binding to attendance service....");
		Intent intent = new Intent(this, AttendanceExportService.class);
		bindService(intent, mAttConnection, Context.BIND_AUTO_CREATE);
		Log.i(TAG, "Attendance Service binding completed");

	}

	// *************************************
	// Menu Methods
	// *************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.launch, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Each handled item returns true so the framework stops processing; unknown items fall
		// through to the superclass.
		case R.id.cand_data:
			launchAttendanceReport();
			return true;

		case R.id.synchAttendance:
			SynchAttendanceReport();
			return true;

		case R.id.syncMalpractice:
			SynchMalpracticeReport();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Loads the custodian points for the given state into ddCustodianCenter; a null state id
	 * leaves the spinner unchanged. The listener it installs replaces any centre adapter and
	 * listener on each non-first selection.
	 */
	public void loadCustodianSpinner(String stateid) {

		if (stateid == null)
			return;

		File dbfile = DbFileManager.dyanamicDbfile();

		List<CustodianPoint> custs = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
				.getCenterCustodiansByStateId(stateid);

		ArrayAdapter<CustodianPoint> spinneradapter = new ArrayAdapter<CustodianPoint>(this,
				R.layout.spinner_multiline, custs);
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ddCustodianCenter.setAdapter(spinneradapter);
		ddCustodianCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// Position 0 is treated as no choice and restores the full centre list; any other
				// position loads only the centres belonging to that custodian's id.
				if (pos != 0) {

					CustodianPoint selecteditem = (CustodianPoint) parent.getItemAtPosition(pos);

					String custid = selecteditem.get_id();

					File dbfile = DbFileManager.dyanamicDbfile();

					List<ExamCenter> centers = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
							.getCenter(custid);
					ArrayAdapter<ExamCenter> spinneradapter = new ArrayAdapter<ExamCenter>(parent
							.getContext(), R.layout.spinner_multiline, centers);
					spinneradapter.setDropDownViewResource(R.layout.spinner_multiline);

					ddCenter.setAdapter(spinneradapter);
					// A fresh listener is attached each time the custodian changes, so centerid
					// always comes from the latest centre list.
					ddCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos,
								long id) {
							ExamCenter selectedcenter = (ExamCenter) parent.getItemAtPosition(pos);
							centerid = selectedcenter.get_id();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

				} else {
					loadCenterSpinner();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fills the centre spinner with the list returned by InitializeCenter, which receives an empty
	 * list to start from; no selection listener is set here, so centerid is not updated from this
	 * list.
	 */
	private void loadCenterSpinner() {

		List<ExamCenter> aList = new ArrayList<ExamCenter>();

		File dbfile = DbFileManager.dyanamicDbfile();

		List<ExamCenter> centers = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
				.InitializeCenter(aList);

		ArrayAdapter<ExamCenter> spinneradapter = new ArrayAdapter<ExamCenter>(this,
				R.layout.spinner_multiline, centers);

		spinneradapter.setDropDownViewResource(R.layout.spinner_center_multiline);
		ddCenter.setAdapter(spinneradapter);

	}

	/**
	 * Fills the paper spinner with the list returned by InitializePaper from an empty starting
	 * list; used both at start-up and when the subject spinner returns to position 0.
	 */
	private void loadPaperSpinner() {
		List<Paper> aList = new ArrayList<Paper>();

		File dbfile = DbFileManager.dyanamicDbfile();

		List<Paper> papers = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
				.InitializePaper(aList);

		ArrayAdapter<Paper> spinneradapter = new ArrayAdapter<Paper>(this, R.layout.spinner_multiline,
				papers);
		spinneradapter.setDropDownViewResource(R.layout.spinner_center_multiline);

		ddPapers.setAdapter(spinneradapter);
	}

	/**
	 * Loads every state from the database into ddStates and wires selection to the custodian
	 * spinner.
	 */
	private void loadStateSpinner() {
		File dbfile = DbFileManager.dyanamicDbfile();
		List<State> states = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getAllStates();
		ArrayAdapter<State> spinneradapter = new ArrayAdapter<State>(this,
				R.layout.spinner_multiline, states);

		spinneradapter.setDropDownViewResource(R.layout.spinner_multiline);

		ddStates.setAdapter(spinneradapter);

		ddStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// A non-first state reloads custodians for that state through getStateID; position
				// 0 only resets the centre spinner to its full list and leaves the custodian
				// spinner as it was.
				if (pos != 0) {

					State selecteditem = (State) parent.getItemAtPosition(pos);
					loadCustodianSpinner(selecteditem.getStateID());

				} else {
					loadCenterSpinner();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Loads all subjects into ddsubjects; unlike the other spinners no drop-down resource is set,
	 * so the adapter's own layout is used for the drop-down.
	 */
	private void loadSubjectSpinner() {

		List<Subject> subs = new CredenceFleetOpenHelper(
				DbFileManager.dyanamicDbfile().getAbsolutePath()).getSubjects();

		ArrayAdapter<Subject> spinneradapter = new ArrayAdapter<Subject>(this,
				R.layout.spinner_multiline, subs);

		ddsubjects.setAdapter(spinneradapter);

		ddsubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// Position 0 acts as no subject; other positions fetch only the papers for that
				// subject code, e.g. choosing a subject swaps the paper list to that subject's
				// papers.
				if (pos != 0) {

					Subject selectedSubject = (Subject) parent.getItemAtPosition(pos);

					String subjectCode = selectedSubject.getSubjectCode();

					File dbfile = DbFileManager.dyanamicDbfile();

					List<Paper> papers = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
							.getPapersBySubject(subjectCode);

					ArrayAdapter<Paper> spinneradapter = new ArrayAdapter<Paper>(parent
							.getContext(), R.layout.spinner_multiline, papers);

					spinneradapter.setDropDownViewResource(R.layout.spinner_multiline);

					ddPapers.setAdapter(spinneradapter);
					// paperCode is only written after the user or the spinner itself reports a
					// selection in this filtered list.
					ddPapers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos,
								long id) {

							Paper selectedPaper = (Paper) parent.getItemAtPosition(pos);
							paperCode = selectedPaper.getPaperCode();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});

				} else {
					// Restores the unfiltered paper list from InitializePaper when the subject
					// returns to position 0.
					loadPaperSpinner();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with the binds in onStart so connections are released whenever the activity leaves
		// the screen.
		unRegister();
	}

	/**
	 * Releases all three service bindings at once, guarded by mBound; the flag is cleared so a
	 * second call, as after onBackPressed followed by onStop, does nothing.
	 */
	private void unRegister() {
		if (mBound) {

			// Clears the HYF service's callbacks before unbinding; this relies on
			// mFleetBioForHYFService having been set by mHYFConnection.
			mFleetBioForHYFService.setCallbacks(null);

			unbindService(mAttConnection);
			mBound = false;

			unbindService(mHYFConnection);
			unbindService(mCredenceConnection);
			mBound = false;
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mHYFConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the service instance
			FleetBioForHYFService.LocalHYFBinder binder = (FleetBioForHYFService.LocalHYFBinder) service;
			// The binder is cast to the service's local binder type, so this works only for an
			// in-process service returning LocalHYFBinder.
			mFleetBioForHYFService = binder.getService();
			mBound = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;

		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mCredenceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the service instance
			FleetBioForCredenceService.LocalCredenceBinder binder = (FleetBioForCredenceService.LocalCredenceBinder) service;
			mFleetBioForCredenceService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;

		}
	};

	// Attendance Service Connection
	private ServiceConnection mAttConnection = new ServiceConnection() {

		// Disconnect of the attendance service clears the shared flag, which also stops onClick
		// from launching verification for the other services.
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			AttendanceExportService.LocalAttSrvBinder binder = (AttendanceExportService.LocalAttSrvBinder) service;
			attService = binder.getService();
			mBound = true;
		}
	};

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnContinue) {
			ExamCenter sel = (ExamCenter) ddCenter.getSelectedItem();
			Subject sub = (Subject) ddsubjects.getSelectedItem();
			State curState = (State) ddStates.getSelectedItem();
			Paper selectedPaper = (Paper) ddPapers.getSelectedItem();

			// A selection counts as valid only when the centre, subject and paper items exist and
			// none has the id or code "-1".
			if (!(sel == null) && !sel.get_id().equals("-1") && !(sub == null)
					&& !sub.getSubjectCode().equals("-1") && !(selectedPaper == null)
					&& !selectedPaper.getPaperCode().equals("-1")) {
				// The state id comes from the state spinner's current item; this line assumes
				// ddStates has a selected item whenever the other three checks pass.
				atten = new Attendance(0L, curState.getStateID(), sub.getSubjectCode(), null, null,
						0, sel.getCentreCode());
				// Matching type 1 is stored on the attendance and passed on to fingerprint loading
				// or to the Credence activity.
				atten.setMatchingType(1);
				atten.setPaperCode(selectedPaper.getPaperCode());

				CustodianPoint cust = (CustodianPoint) ddCustodianCenter.getSelectedItem();
				// Save centre code based on custodian id

				SharedPreferences.Editor e = preferences.edit();
				// Assumes the custodian spinner has a selected item; commit writes synchronously
				// on the UI thread before verification starts.
				e.putString("custid", cust.get_id());
				e.putString("centerid", sel.get_id());
				e.putString("SavecentreCode", sel.getCentreCode());
				e.commit();

				// When no service is bound nothing is launched and no message is shown, though the
				// preferences above are already saved.
				if (mBound) {

					// For the HYF device the templates flag is cleared and fingers are loaded here
					// before the HYF verification activity opens with the attendance extra.
					if (WebServiceUtil.getDeviceName().equalsIgnoreCase("Alps vericheck")) {
						mFleetBioForHYFService.setFingerTemplatesLoaded(false);
						Log.i(TAG, "Matching Type - LoadFingers() :" + atten.getMatchingType());
						// Load fingers into array
						mFleetBioForHYFService.LoadFingers(sel.get_id(), atten.getMatchingType(),
								sel.getCentreCode());
						Intent verificationActivity = new Intent(LaunchActivity.this,
								WaecVerificationSDKForHYFActivity.class);
						verificationActivity.putExtra("attendance", atten);
						startActivity(verificationActivity);

					} else if (WebServiceUtil.getDeviceName().equalsIgnoreCase("Samsung GT-I8190")
							|| WebServiceUtil.getDeviceName().equalsIgnoreCase("ZalraFen CID")) {
						// For the Credence devices fingers are not loaded here; centre id,
						// matching type and centre code go as extras for the next activity. Any
						// other device name launches nothing.
						mFleetBioForCredenceService.setFingerTemplatesLoaded(false);
						Log.i(TAG, "Matching Type - LoadFingers() :" + atten.getMatchingType());
						Intent verificationActivity = new Intent(LaunchActivity.this,
								WaecVerificationSDKForCredenceActivity.class);
						verificationActivity.putExtra("attendance", atten);
						verificationActivity.putExtra("id", sel.get_id());
						verificationActivity.putExtra("MatchingType", atten.getMatchingType());
						verificationActivity.putExtra("centreCode", sel.getCentreCode());
						startActivity(verificationActivity);
					}

				}
			} else {
				// Messages are checked in order centre, subject, then paper, so only the first
				// missing selection is reported.
				if (sel == null || sel.get_id().equals("-1")) {
					Toast
							.makeText(getApplicationContext(), "Please select an Examination Center",
									Toast.LENGTH_LONG).show();
				} else if (sub == null || sub.getSubjectCode().equals("-1")) {
					Toast.makeText(getApplicationContext(),
							"Please select an Examination Subject", Toast.LENGTH_LONG).show();

				} else if (selectedPaper != null && !selectedPaper.getPaperCode().equals("-1")) {
					Toast
							.makeText(getApplicationContext(),
									" Please ensure Complete details", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), "Please select a Paper",
							Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Opens three database helpers to count all, unsynched and synched attendance records, then
	 * shows the counts in a cancellable dialog.
	 */
	public void launchAttendanceReport() {
		File dbfile = DbFileManager.dyanamicDbfile();
		int totalattn = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getAttendanceList()
				.size();
		int unsynched = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
				.getAttendanceNonSynchList().size();
		int synched = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
				.getAttendanceSynchList().size();
		String total = "Total number of Candidates: " + totalattn;
		String synced = "Synched Records: " + synched;
		String unsynced = "Unsynched Records: " + unsynched;
		// Get Line Separator
		String lineSeparator = System.getProperty("line.separator");

		// With 10 total, 4 unsynched and 6 synched records the message reads three lines: "Total
		// number of Candidates: 10", "Unsynched Records: 4", "Synched Records: 6".
		String report = total + lineSeparator + unsynced + lineSeparator + synced;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(report);

		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setTitle("Attendance Report");
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Runs the migration task directly on the calling thread; requires attService to have been set
	 * by mAttConnection.
	 */
	public void SynchAttendanceReport() {
		Log.d(TAG, "Manually sending attendance data");
		attService.doAttendanceMigrationTask();
		Log.d(TAG, "Manual attendance push completed");
	}

	public void SynchMalpracticeReport() {
		// The handler was created on the UI thread in onCreate, so the malpractice task runs there
		// after the menu callback returns; it also needs attService to be set.
		malpracticeSyncHandler.post(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "Manually sending malpractice data");
				attService.doAttendanceMalpracticeTask();
				Log.d(TAG, "Manual malpractice push completed");
			}
		});

	}

}
