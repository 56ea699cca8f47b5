/*
 * Runs candidate verification for an exam session in one of two modes, chosen by the "search"
 * launch extra. In fingerprint mode it binds to FleetBioForHYFService on every start and waits for
 * a FINGERPRINT_TEMPLATES_LOADED broadcast before it shows the verify button. It then passes each
 * good capture, with the static attendance, to the service's Verify, and shows the candidate that
 * comes back through onLoadCandidateData. In search mode a SearchDialog returns an exam number
 * through onDialogMessage, and that number is looked up directly in the local database. Both paths
 * end in displayCandidateInformation, and a progress dialog is opened and closed around each step,
 * partly through verifyResponseHandler messages.
 */
package com.dalsato.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsActivity;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Subject;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.services.FleetBioForHYFService;
import com.dalsato.services.ServiceCallback;
import com.dalsato.util.SearchDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ServiceCallback so the bound service can deliver verification results, and
 * SearchDialog.Communicator so the search dialog can deliver a typed exam number.
 */
public class VerificationSearchForHYFActivity extends BiometricsActivity
        implements ServiceCallback, SearchDialog.Communicator {
    private static final String TAG = VerificationSearchForHYFActivity.class.getSimpleName();
    public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
    public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public static final String FINGERS_FOLDER = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
    /**
     * Static, so it outlives the activity instance; a verify button press sets it true, a loaded
     * result sets it false, and each Verify call in between receives it unchanged.
     */
    private static boolean allowRefresh;

    TextView lblname, lblexamnum, lblgender, lbldob, lblmsg;
    TextView lblcentrecode;
    ListView listsubject;
    ImageView imgPassport;
    LinearLayout data_layout;
    UareUBiomericWrapper m_crossmatch;
    List<CandidateFingerScore> fingertemplates;
    SharedPreferences spref;
    ProgressDialog progress;
    Button btnverify;
    byte[] fmdimage;
    Bitmap btmap;
    String msgStatus;
    boolean needExit;
    Handler mainMenuHandler;

    /**
     * Read once from the launch intent; true selects exam-number search and false selects
     * fingerprint verification against attendance.
     */
    boolean search;
    static String centerid;
    static String saveCentreid = "";
    /**
     * Static and only assigned when the launch intent carries an "attendance" extra, so a later
     * launch without that extra keeps the value from an earlier one.
     */
    static Attendance attendance;



    ReceiveMessages myReceiver = null;
    /**
     * Checked by onResume, onPause and onDestroy, so the receiver is never registered twice or
     * unregistered while it is not registered.
     */
    Boolean myReceiverIsRegistered = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        lblname = (TextView) findViewById(R.id.lblCandidateName);
        lblexamnum = (TextView) findViewById(R.id.lblExamno);
        lblgender = (TextView) findViewById(R.id.lblGender);
        lbldob = (TextView) findViewById(R.id.lblDobt);
        listsubject = (ListView) findViewById(R.id.listSubjects);
        imgPassport = (ImageView) findViewById(R.id.imgPassport);

        data_layout = (LinearLayout) findViewById(R.id.cand_data);
        // Candidate details stay hidden until displayCandidateInformation finds a match.
        data_layout.setVisibility(View.INVISIBLE);

        progress = new ProgressDialog(this);

        lblmsg = (TextView) findViewById(R.id.lblmessage);
        btnverify = (Button) findViewById(R.id.btnverify);


        // Retrieve app preferences.


        spref = PreferenceManager.getDefaultSharedPreferences(this);
        // Used only in the log line below; it defaults to "0" when the preference is unset.
        String custid = spref.getString("custid", "0");


        lblcentrecode = (TextView) findViewById(R.id.lblCentreCode);


        Log.i(TAG, "CUSTODIAN ID: " + custid);

        mainMenuHandler = new Handler();

        btnverify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyClick(v);
            }
        });

        Intent launchIntent = getIntent();
        search = launchIntent.getBooleanExtra("search", false);
        // Both modes start with the verify button hidden: search mode opens the exam-number
        // dialog, while fingerprint mode blocks on a non-cancelable dialog that ReceiveMessages
        // closes once templates are loaded.
        if (search) {
            btnverify.setVisibility(View.GONE);
            showSearchDialog();
        } else {
            btnverify.setVisibility(View.GONE);
            progress.setTitle("Please Wait!");
            progress.setMessage("Loading Candidates' Fingerprint...");
            progress.setCancelable(false);
            progress.show();
        }

        // The receiver that reacts to template loading is created only when attendance is
        // supplied.
        if (launchIntent.hasExtra("attendance")) {
            attendance = (Attendance) launchIntent.getSerializableExtra("attendance");

            lblcentrecode.setText(attendance.getCentercode());
            myReceiver = new VerificationSearchForHYFActivity.ReceiveMessages();

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding on each start pairs with unRegister in onStop, and the connection callback
        // attaches this activity as the service's callback again.
        register();
    }

    private void register() {
        Intent intent = new Intent(this, FleetBioForHYFService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The menu item whose id equals R.id.cand_data reopens the search dialog in either mode.
        if (id == R.id.cand_data) {
            showSearchDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; in search mode the posted runnable then
        // opens MainMenuActivity, and its own unRegister finds mBound already false and does
        // nothing.
        unRegister();
        super.onBackPressed();
        if (search) {
            mainMenuHandler.post(new Runnable() {
                @Override
                public void run() {

                    Intent mainMenuIntent = new Intent(VerificationSearchForHYFActivity.this, MainMenuActivity.class);
                    startActivity(mainMenuIntent);
                    unRegister();
                    finish();

                }
            });
        }

    }

    @Override
    public void onFingerprintGrabbed(Biometrics.ResultCode result, Bitmap bm, byte[] iso,
                                     String filepath, String hint) {
        // Each grab hides the previous candidate and shows the reader's hint before the result is
        // dispatched.
        data_layout.setVisibility(View.INVISIBLE);
        Log.i(TAG, "OnFingerGrabbed result code:" + result);

        lblmsg.setText(hint);
        Message msg = new Message();

        // If showing the dialog throws, the user is told to retry and the result is still handled
        // below.
        try {
            progress.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Try again. Verification failed", Toast.LENGTH_LONG).show();
        }
        switch (result) {
            case OK:
                // Message 1 queues another show on the main looper; onLoadCandidateData later
                // queues message 2 behind it so the dialog ends up closed.
                msg.what = 1;
                lblmsg.setText(hint);
                verifyResponseHandler.sendMessage(msg);
                Log.i(TAG, hint + " OK");
                // An OK grab is dropped when the service is not bound, and message 2 closes the
                // dialog again. Callbacks are set again because unRegister clears them on every stop.
                if (mBound) {
                    Log.i(TAG, "verification started");
                    mFleetBioForHYFService.setCallbacks(this);
                    mFleetBioForHYFService.Verify(bm, attendance,allowRefresh);
                } else {
                    verifyResponseHandler.sendEmptyMessage(2);
                }
                break;
            // An intermediate status only updates the hint and lets the user press verify again.
            case INTERMEDIATE:
                lblmsg.setText(hint);
                progress.dismiss();
                btnverify.setEnabled(true);
                break;

            // On failure the dialog closes and the button is enabled again so another grab can
            // start.
            case FAIL:
                Log.i(TAG, hint + "  FAIL");
                progress.dismiss();
                Toast.makeText(this, "Fingerprint not loaded", Toast.LENGTH_LONG).show();
                btnverify.setActivated(true);
                btnverify.setEnabled(true);
                break;
        }
    }


    @Override
    protected void onPause() {

        // needExit stays true from this pause until the next resume.
        needExit = true;
        super.onPause();


        // In fingerprint mode the receiver is dropped on every pause and registered again in
        // onResume.
        if (myReceiverIsRegistered && search == false) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
    }

    public void verifyClick(View view) {
        // Marks the next Verify call as started by a button press; onLoadCandidateData resets it.
        allowRefresh = true;

        data_layout.setVisibility(View.INVISIBLE);
        // The button stays disabled until an intermediate hint, a failed grab or a loaded
        // candidate enables it.
        btnverify.setEnabled(false);
        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 minutes, click back and and continue again");
        progress.setCancelable(false);
        // The dialog text is only prepared here; it is shown when onFingerprintGrabbed runs.
        grabFingerprint();
    }

    public void showSearchDialog() {
        data_layout.setVisibility(View.INVISIBLE);
        FragmentManager fm = getFragmentManager();
        SearchDialog dialog = new SearchDialog();
        dialog.show(fm, "SearchDialog");

        Log.e(TAG, "showSearchDialog");
    }

    @Override
    protected void onResume() {

        needExit = false;
        super.onResume();
        // Registering only while the flag is false keeps a receiver that search mode left
        // registered through onPause from being added twice.
        if (!myReceiverIsRegistered) {
            registerReceiver(myReceiver, new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED"));
            myReceiverIsRegistered = true;
        }

    }


    /**
     * Looks up a typed exam number in the database file from DbFileManager and shows the
     * candidate, or shows a toast when the lookup returns null.
     */
    protected void verifyByExamNumber(String examnum) {
        progress.dismiss();
        File dbfile = DbFileManager.dyanamicDbfile();
        CredenceFleetOpenHelper dbdriver = new CredenceFleetOpenHelper(
                dbfile.getAbsolutePath());
        CandidateDetail candidate = dbdriver.getCandidateDetailByExamnumber(examnum);
        PreferenceManager.getDefaultSharedPreferences(this);


        if (candidate != null) {

            // The first seven characters are taken as the centre number, e.g. 1234567 for exam
            // number 1234567001; an exam number shorter than seven characters makes substring
            // throw.
            String centernum = examnum.substring(0, 7);
            String center_custid = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getCustid(centernum).getCustid();

            displayCandidateInformation(candidate);

        } else {
            Toast.makeText(VerificationSearchForHYFActivity.this, "Candidate not found", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * An id of "0" marks a result with no match; any other id fills the candidate views, lists the
     * registered subjects and opens a completion alert.
     */
    private void displayCandidateInformation(CandidateDetail candidate) {
        String isRegisteredstr = "";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        if (!candidate.getId().equals("0")) {
            //Valid candidate
            lblname.setText(candidate.getName());
            lblexamnum.setText(candidate.getExamNum());

            ArrayList<Subject> subs = candidate.getRegisteredSubjectDetails();
            //Check if candidate registered for this paper.
            if (search == false) {
                // Registration is checked only in fingerprint mode, against the attendance's
                // subject code; in search mode the alert's second line stays empty.
                boolean isRegistered = attendance.isSubjectRegistered(subs, attendance.getSubjectCode());

                if (isRegistered) {
                    isRegisteredstr = "Candidate registered for the subject.";
                } else {
                    isRegisteredstr = "Candidate did not register for the subject.";
                }
            }
            // getCandid must parse as an int, otherwise NumberFormatException leaves the method
            // before the remaining views and the alert are set.
            System.out.println(Integer.parseInt(candidate.getCandid()) + " - " + candidate.getCentreID());
            imgPassport.setImageBitmap(getPassportPix(Integer.parseInt(candidate.getCandid()), candidate.getCentreID()));
            // The centre code label shows the exam number's first seven characters and replaces
            // the attendance centre code set in onCreate.
            lblcentrecode.setText(candidate.getExamNum().substring(0, 7));
            lbldob.setText(candidate.getDob());
            lblgender.setText(candidate.getGender());

            ArrayAdapter<Subject> subjectAdapter = new ArrayAdapter<Subject>(this, android.R.layout.simple_spinner_item, subs);
            listsubject.setAdapter(subjectAdapter);


            // Enabling the button here lets the user start the next fingerprint check straight
            // from the result.
            btnverify.setActivated(true);
            btnverify.setEnabled(true);
            data_layout.setVisibility(View.VISIBLE);

            progress.dismiss();

            alertDialogBuilder.setMessage("Verification Completed!" + "\n" + isRegisteredstr);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle("Information!");
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            //invalid
            data_layout.setVisibility(View.INVISIBLE);
            alertDialogBuilder.setMessage("No matching fingerprint found, please try again");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle("Information!");
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            progress.dismiss();
        }
    }

    /**
     * Method load passport pic as bitmap from database
     */
    private Bitmap getPassportPix(String id) {
        try {
            int idn = Integer.parseInt(id);
            spref = PreferenceManager.getDefaultSharedPreferences(this);
            String custid = spref.getString("custid", "0");

            long start_time = SystemClock.elapsedRealtime();
            // The elapsed-realtime difference logs how long the image query took, in milliseconds.
            byte[] bytearray = new CredenceFleetOpenHelper(custid, 0).getCandidatixFromDb(idn);
            long duration = SystemClock.elapsedRealtime() - start_time;
            Log.i(TAG, "pixload loading Duration: " + duration + "ms");
            return BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;

        }
    }

    /**
     * Performs the same load as getPassportPix(String), but picks the database by the candidate's
     * centre ID, and failures return null without logging.
     */
    private Bitmap getPassportPix(int candidateId, String centerId) {
        try {

            spref = PreferenceManager.getDefaultSharedPreferences(this);
            String custid = spref.getString("custid", "0");

            long start_time = SystemClock.elapsedRealtime();
            byte[] bytearray = new CredenceFleetOpenHelper(centerId, 0).getCandidatixFromDb(candidateId);
            long duration = SystemClock.elapsedRealtime() - start_time;
            Log.i(TAG, "pixload loading Duration: " + duration + "ms");
            return BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
        } catch (Exception e) {
            return null;

        }
    }

    @Deprecated
    private Bitmap getPassportPath(String id) {
        // The file is looked up under the passport folder by id; a missing file, or one that
        // BitmapFactory cannot decode, gives null.
        Bitmap bitmap = null;

        File passportFile = new File(DbFileManager.getPassportFolder(), File.separator + id);
        String path = passportFile.getAbsolutePath();
        if (passportFile.exists()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Clearing callbacks and unbinding here stops the service from reporting to a stopped
        // activity; onStart binds again.
        unRegister();
    }

    // In search mode onPause keeps the receiver, so it is released here.
    @Override
    protected void onDestroy() {
        if (myReceiverIsRegistered && myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Callbacks are cleared before unbinding, and the mBound check turns repeated calls from
     * onBackPressed, onStop and the posted runnable into no-ops.
     */
    private void unRegister() {
        if (mBound) {
            mFleetBioForHYFService.setCallbacks(null);
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onLoadCandidateData(CandidateDetail candidateDetail) {
        // The direct dismiss could be undone by a message 1 still queued from the OK grab, so
        // message 2, queued after it, closes the dialog last.
        progress.dismiss();
        displayCandidateInformation(candidateDetail);
        // Later Verify calls pass false until the next button press.
        allowRefresh = false;
        btnverify.setActivated(true);
        btnverify.setEnabled(true);
        Message msg = new Message();
        msg.what = 2;
        verifyResponseHandler.sendMessage(msg);
    }

    @Override
    public void onDialogMessage(String examnumber) {
        verifyByExamNumber(examnumber);
    }

    // Define the callback for when client binds to and unbinds from the
    // remote service.
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Because we have bound to an explicit service that is running in
            // our own process, we can cast its IBinder to a concrete class and
            // directly access it.
            FleetBioForHYFService.LocalHYFBinder binder = (FleetBioForHYFService.LocalHYFBinder) service;
            mFleetBioForHYFService = binder.getService();
            mBound = true;

            mFleetBioForHYFService.setCallbacks(VerificationSearchForHYFActivity.this); // register

        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared and the service reference stays, but onFingerprintGrabbed
            // and unRegister check mBound before using it.
            mBound = false;
        }
    };
    private FleetBioForHYFService mFleetBioForHYFService;
    private boolean mBound;
    /**
     * Created during field initialisation on the main thread, so messages run on the main looper
     * in the order sent: 1 shows the progress dialog and 2 dismisses it.
     */
    private final Handler verifyResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progress.show();
                    break;
                case 2:
                    progress.dismiss();
                    break;
            }

        }
    };

    public class ReceiveMessages extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received from service " + action);

            // A missing count reads as 0, which closes the loading dialog but leaves the verify
            // button hidden.
            int count = intent.getIntExtra("count", 0);

            progress.dismiss();
            if (count != 0) {
                btnverify.setVisibility(View.VISIBLE);
            }

        }
    }
}
