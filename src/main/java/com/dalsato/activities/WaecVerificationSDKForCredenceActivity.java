/*
 * Verifies exam candidates by fingerprint on a biometric device, and also offers a lookup by exam
 * number. When launched with an attendance record, a background task loads the centre's finger
 * templates into candidateFingerScore and announces how many there are by local broadcast. The
 * broadcast receiver and the task's completion each close the loading dialog and show the verify
 * button if any templates exist. Pressing verify starts the inherited capture;
 * onFingerprintGrabbed then passes the image, templates and attendance to
 * FleetBioForCredenceService, which is bound from onStart to onStop and answers through
 * onLoadCandidateData. In search mode a SearchDialog supplies an exam number that is looked up in
 * the local database, and both paths end in displayCandidateInformation.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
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
import com.dalsato.dbcontoller.ExamCenter;
import com.dalsato.dbcontoller.Subject;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;
import com.dalsato.services.FleetBioForCredenceService;
import com.dalsato.services.ServiceCallback;
import com.dalsato.util.SearchDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ServiceCallback is how the bound service delivers verification results, and
 * SearchDialog.Communicator is how the search dialog hands back the typed exam number.
 */
public class WaecVerificationSDKForCredenceActivity extends BiometricsActivity implements ServiceCallback, SearchDialog.Communicator {

    byte[] fmdimage;

    Bitmap btmap;

    List<CandidateFingerScore> fingertemplates;

    LinearLayout data_layout;

    ImageView imgPassport;
    public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
    public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public static final String FINGERS_FOLDER = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI" ;
    /**
     * True from onPause until the next onResume.
     */
    boolean needExit=false;

    private static final String TAG = WaecVerificationSDKForCredenceActivity.class.getSimpleName();
    TextView lblmsg;

    /**
     * mBound is true from onServiceConnected until unRegister or a disconnect, and mService is
     * only called while it is set.
     */
    private boolean mBound;
    private FleetBioForCredenceService mService;
    static String centerid;

    UareUBiomericWrapper m_crossmatch;

    /**
     * Action shared by the sender in loadFingerTemplates and the ReceiveMessages registrations
     * made in onResume.
     */
    final static String FINGERPRINT_TEMPLATES_LOADED_BROADCAST="com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED";

    String msgStatus;

    TextView lblcentrecode;

    /**
     * Set from the launch extra. In search mode the verify button stays hidden, the subject check
     * is skipped and the context-registered receiver survives onPause.
     */
    boolean search;
    /**
     * Static, set from the launch intent; it supplies the subject code for the registration check
     * and is passed to Verify.
     */
    static Attendance attendance;
    static String saveCentreid ="";

    Button btnverify;
    SharedPreferences spref;

    ListView listsubject;

    Handler mainMenuHandler;

    TextView lblname;
    TextView lblexamnum;

    TextView lbldob;
    TextView lblgender;
    ProgressDialog progress;

    /**
     * Elapsed-realtime at the start of the template load, used to log how long loading took.
     */
    long start_time;

    // what == 1 shows the progress dialog, what == 2 dismisses it
    private Handler verifyResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Values other than 1 and 2 are ignored.
            if (what != 1) {
                if (what == 2) {
                    progress.dismiss();
                }
            } else {
                progress.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_verification);

        lblname=(TextView)findViewById(R.id.lblCandidateName);
        lblexamnum=(TextView)findViewById(R.id.lblExamno);
        lblgender=(TextView)findViewById(R.id.lblGender);
        lbldob=(TextView)findViewById(R.id.lblDobt);
        listsubject=(ListView)findViewById(R.id.listSubjects);
        imgPassport=(ImageView)findViewById(R.id.imgPassport);
        data_layout=(LinearLayout)findViewById(R.id.cand_data);
        // The candidate panel stays hidden until displayCandidateInformation has filled it.
        data_layout.setVisibility(View.INVISIBLE);

        progress=new ProgressDialog(this);

        lblmsg = (TextView) findViewById(R.id.lblmessage);

        btnverify=(Button)findViewById(R.id.btnverify);
        spref= PreferenceManager.getDefaultSharedPreferences(this);
        // custid is only logged here; getPassportPix reads it again later.
        String custid= spref.getString("custid","0");

        Log.i(TAG, "CUSTODIAN ID: " +custid);

        lblcentrecode=(TextView)findViewById(R.id.lblCentreCode);

        mainMenuHandler=new Handler();

        btnverify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyClick(v);
            }
        });



        Intent launchIntent=getIntent();
        search =launchIntent.getBooleanExtra("search",false);
        // Both branches hide the verify button; only the receiver or the finished load task makes
        // it visible again, and only when templates were found.
        if(search)
        {
            btnverify.setVisibility(View.GONE);
            showSearchDialog();
        }
        else
        {
        btnverify.setVisibility(View.GONE);
            progress.setTitle("Please Wait!");
            progress.setMessage("Loading Candidates' Fingerprint.......");
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        // Without an attendance extra no templates are loaded and myReceiver stays null.
        if(launchIntent.hasExtra("attendance")) {

            attendance = (Attendance) launchIntent.getSerializableExtra("attendance");
            String id=launchIntent.getStringExtra("id");
            int matchingType=launchIntent.getIntExtra("MatchingType",0);
            String centercode=launchIntent.getStringExtra("centreCode");
            lblcentrecode.setText(attendance.getCentercode());

            myReceiver=new ReceiveMessages();

           // Verify uses this list until the load task replaces it with the loaded templates.
           candidateFingerScore.clear();

            Log.i(TAG, "Start loading finger template");

            start_time = SystemClock.elapsedRealtime();
            // The id extra is passed as the centre id. Only it chooses which templates
            // loadFingerTemplates fetches.
            new LoadFingerTemplatesTask(matchingType, id, centercode).execute();
        }
    }

    /**
     * Passed to Verify. It stays empty until LoadFingerTemplatesTask assigns its result from the
     * worker thread.
     */
    List<CandidateFingerScore> candidateFingerScore=new ArrayList<>();

    /**
     * Runs on the AsyncTask worker thread. Only CenterID chooses the templates: MatchingType
     * appears only inside the log text, and centreCode is not used. The template count is
     * broadcast before the list is returned; for example 250 templates give count 250 and the
     * receiver shows the button, while 0 leaves it hidden.
     */
    private List<CandidateFingerScore> loadFingerTemplates(String CenterID, int MatchingType,String centreCode) {
        Log.i(TAG, "template path: " + DbFileManager.getFingerTemplateFolder(MatchingType) + " - Matching Type :" + MatchingType);
        Log.i(TAG, "getFingerTemplates() - Crossmatch");

        List<CandidateFingerScore> templates=NueroFleetUtil.getFingerTemplatesByCenterID(CenterID);
        int count= templates.size();


        Intent intent = new Intent();
        intent.setAction(FINGERPRINT_TEMPLATES_LOADED_BROADCAST);
        intent.putExtra("count", count);

        // LocalBroadcastManager delivers within this process to receivers registered through it,
        // on the main thread, so ReceiveMessages may touch views.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        return templates;

    }

    /**
     * Binding here is undone by unRegister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        register();
    }

    private void register() {
        Intent intent = new Intent(this, FleetBioForCredenceService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }


    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            FleetBioForCredenceService.LocalCredenceBinder binder = (FleetBioForCredenceService.LocalCredenceBinder) service;

            mService = binder.getService();
            mBound = true;
            // Registering this activity is what lets verification results come back through
            // onLoadCandidateData.
            mService.setCallbacks(WaecVerificationSDKForCredenceActivity.this); // register
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu item with id R.id.cand_data opens the exam-number search; any other item goes
        // to the superclass.
        if (id == R.id.cand_data) {
            showSearchDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases the service binding and returns to the splash screen instead of just closing.
     */
    @Override
    public void onBackPressed() {
                unRegister();
                super.onBackPressed();

                finish();
        Intent splashIntent=new Intent(this,SplashScreenActivity.class);
                        startActivity(splashIntent);

        if (search)
        {
            // The posted unRegister runs after this method returns. Because the first call already
            // cleared mBound, it unbinds only if a new binding was made in the meantime.
            mainMenuHandler.post(new Runnable() {
                @Override
                public void run() {
                    unRegister();
                }
            });
        }

    }

    /**
     * The mBound guard makes back press, the posted runnable and onStop unbind at most once per
     * binding. The activity is detached as the service callback before unbinding.
     */
    private void unRegister() {
        if (mBound) {
            mService.setCallbacks(null); // unregister
            unbindService(mConnection);
            mBound = false;
        }
    }


    /**
     * Called by the service with the matched candidate, or with a detail whose id is "0" when
     * nothing matched. allowrefresh returns to false until the next verifyClick.
     */
    @Override
    public void onLoadCandidateData(CandidateDetail candidateDetail) {
        progress.dismiss();
        displayCandidateInformation(candidateDetail);
        allowrefresh=false;
        btnverify.setActivated(true);
        btnverify.setEnabled(true);
        Message msg = new Message();
        msg.what=2;
        this.verifyResponseHandler.sendMessage(msg);
    }

    @Override
    protected void onPause() {
        needExit=true;
        super.onPause();

        // The context registration is dropped here only outside search mode; in search mode
        // onDestroy removes it. If unregistering throws, the exception is swallowed and the flag
        // stays set.
        if ((myReceiverIsRegistered)&&(search==false)) {
            if (myReceiver!=null) {
                try {
                    unregisterReceiver(myReceiver);

                    myReceiverIsRegistered = false;
                } catch (Exception e) {
                    // already unregistered
                }

            }
        }


    }

    /**
     * Static flag that is true from verifyClick until onLoadCandidateData; it is passed as
     * Verify's last argument.
     */
    private static boolean allowrefresh;

    /**
     * Disables the button so no second capture starts before a result arrives. The dialog text is
     * set here, but the dialog is shown only when onFingerprintGrabbed reports back.
     */
    public void verifyClick(View view) {

        allowrefresh=true;

        data_layout.setVisibility(View.INVISIBLE);
        btnverify.setEnabled(false);

        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 minutes, click back and and continue again");
        progress.setCanceledOnTouchOutside(false);

        grabFingerprint();

    }

    public void showSearchDialog() {
        data_layout.setVisibility(View.INVISIBLE);
        FragmentManager manager = getFragmentManager();
        new SearchDialog().show(manager, "SearchDialog");
    }

    /**
     * Result callback of the inherited capture. OK starts verification, while INTERMEDIATE and
     * FAIL close the dialog and re-enable the button.
     */
    @Override
    public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bitmap, byte[] template, String filepath, String funcMsg) {
        data_layout.setVisibility(View.INVISIBLE);
        Log.i(TAG, "OnFingerGrabbedResultcode:" + resultCode);
        lblmsg.setText(funcMsg);
        Message msg = new Message();

        // If showing the dialog throws, a toast is shown and the result is still handled below.
        try {
            progress.show();
        }
        catch (Exception ex)
        {
            Toast.makeText(this.getApplicationContext(),"Try again. Verification failed",Toast.LENGTH_LONG).show();
        }
        switch (resultCode) {

            case OK:
                msg.what=1;

                lblmsg.setText(funcMsg);

                verifyResponseHandler.sendMessage(msg);

                Log.i(TAG, funcMsg + " OK");
                // Verification needs the bound service. Without a binding, a successful grab
                // starts nothing, and what == 2 closes the dialog again.
                if (mBound) {
                    Log.i(TAG, "verification started");

                    mService.setCallbacks(this); // register
                    // Verify receives whatever templates have been loaded so far, together with
                    // the captured bitmap and the launch attendance record.
                    mService.Verify( candidateFingerScore,bitmap,attendance,allowrefresh);
                } else {
                    verifyResponseHandler.sendEmptyMessage(2);
                }
                break;

            // Leaves the device message in lblmsg so the user can see why capture stopped.
            case INTERMEDIATE:
                lblmsg.setText(funcMsg);
                progress.dismiss();
                btnverify.setEnabled(true);
                break;

            case FAIL:
                Log.i(TAG, funcMsg + "  FAIL");
                progress.dismiss();

                Toast.makeText(this, "Fingerprint not loaded", Toast.LENGTH_LONG).show();
                btnverify.setActivated(true);
                btnverify.setEnabled(true);



                break;
        }
    }

    /**
     * Registers with LocalBroadcastManager on every resume, which onStop undoes. The context
     * registration is guarded by its flag, so it is made once until onPause or onDestroy removes
     * it.
     */
    @Override
    protected void onResume() {
        needExit=false;
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(FINGERPRINT_TEMPLATES_LOADED_BROADCAST);
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                intentFilter);

        if (!myReceiverIsRegistered) {
            registerReceiver(myReceiver, new IntentFilter(FINGERPRINT_TEMPLATES_LOADED_BROADCAST));
            myReceiverIsRegistered = true;
        }
    }





    /**
     * Receives the exam number typed into SearchDialog.
     */
    @Override
    public void onDialogMessage(String examnumber) {

        verifyByExamnum(examnumber);

    }

    /**
     * Looks the candidate up in the current database file instead of by fingerprint. When found,
     * the candidate's centre is saved to preferences before display so the passport lookup opens
     * that centre's data.
     */
    protected void verifyByExamnum(String examnum)
    {
        progress.dismiss();
        String centernum;
        File dbfile = DbFileManager.dyanamicDbfile();
        CandidateDetail candidateDetail;
                candidateDetail = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getCandidateDetailByExamnumber(examnum);


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (candidateDetail!=null) {


            // The first seven characters of the exam number are its centre number, so "1234567001"
            // gives "1234567". The exam number must therefore have at least seven characters.
            centernum = examnum.substring(0, 7);

            SharedPreferences.Editor editor = sharedPref.edit();
            ExamCenter examCenter = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getCustid(centernum);
            editor.putString("custid",examCenter.getCustid());
            editor.putString("centerid",examCenter.get_id());
            // commit() writes synchronously, so custid and centerid are stored before
            // displayCandidateInformation reaches getPassportPix, which reads centerid back from the
            // same preferences.
            editor.commit();

            displayCandidateInformation(candidateDetail);
        }
        else
        {
            Toast.makeText(this,"Candidate not found",Toast.LENGTH_LONG).show();
        }
    }


    /**
     * An id of "0" marks a failed match. Any other id fills the panel, enables verify and shows a
     * completion dialog.
     */
    private void displayCandidateInformation(CandidateDetail  candidateDetail) {
        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
            if (!"0".equals(candidateDetail.getId())) {


                String isRegisteredstr = "";
                lblname.setText(candidateDetail.getName());
                lblexamnum.setText(candidateDetail.getExamNum());

                Log.d("CavdidateInfo", "" + candidateDetail.getCandid());
                ArrayList<Subject> subs = candidateDetail.getRegisteredSubjectDetails();
                // In search mode isRegisteredstr stays empty, so the dialog says only that
                // verification completed.
                if (search == false) {
                    boolean isRegistered = attendance.isSubjectRegistered(subs, attendance.getSubjectCode());
                    isRegisteredstr = (isRegistered) ? "Candidate registered for the subject." : "Candidate did not register for the subject.";
                }

                // getPassportPix returns null on any failure, which leaves the image view empty.
                imgPassport.setImageBitmap(getPassportPix(candidateDetail.getCandid()));

                // The centre label is taken from the exam number's seven-character prefix, the
                // same rule verifyByExamnum uses.
                lblcentrecode.setText(candidateDetail.getExamNum().substring(0, 7));
                lbldob.setText(candidateDetail.getDob());
                lblgender.setText(candidateDetail.getGender());


                ArrayAdapter<Subject> subjectAdapter = new ArrayAdapter<Subject>(this, android.R.layout.simple_spinner_item, subs);
                listsubject.setAdapter(subjectAdapter);

                btnverify.setActivated(true);
                btnverify.setEnabled(true);
                data_layout.setVisibility(View.VISIBLE);
                progress.dismiss();



                alertDialogBuilder.setMessage("Verification Completed!\n" + isRegisteredstr);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setTitle("Information!");
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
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
     * Ends the loading state when the template count arrives; it does the same work as
     * LoadFingerTemplatesTask.onPostExecute, so either one is enough.
     */
    public class ReceiveMessages extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
           String action= intent.getAction();

            Log.d(TAG, "received from service " + action);


            // The count defaults to 0 when the extra is absent, which keeps the verify button
            // hidden.
            int count=intent.getIntExtra("count",0);


            Toast.makeText(WaecVerificationSDKForCredenceActivity.this,"Finger Loaded Broadcast",Toast.LENGTH_LONG).show();

            progress.dismiss();

            if(count!=0)
            {
                btnverify.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stays null unless onCreate saw an attendance extra.
     */
    ReceiveMessages myReceiver = null;
    /**
     * Tracks only the context registration; the LocalBroadcastManager registration is tracked by
     * onResume and onStop.
     */
    Boolean myReceiverIsRegistered = false;

    /**
     * Its values come from the constructor, not from execute arguments, and its result string is
     * always null.
     */
    class LoadFingerTemplatesTask extends AsyncTask<String, String, String>
    {

        int matchingType;
        String id,centercode;

        public LoadFingerTemplatesTask(int MatchingType,String Id, String Centrecode){

            this.matchingType=MatchingType;
            this.id=Id;
            this.centercode=Centrecode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... strings) {

            // The field is assigned on the worker thread; AsyncTask makes the new list visible
            // when onPostExecute reads it on the main thread.
            candidateFingerScore = loadFingerTemplates(id,matchingType,centercode);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                Message msg = new Message();
            int size=candidateFingerScore.size();
                // Time measured from start_time, which onCreate set just before execute.
                long duration = SystemClock.elapsedRealtime() - start_time;
                Log.i(TAG, " fingerdata loading Duration: " + duration + "ms");

                Log.i(TAG, "no of fingertemplate: " + size);

                progress.dismiss();
                // Shows the verify button only when at least one template was loaded; an empty
                // list gets a toast instead.
                if (size != 0) {
                    btnverify.setVisibility(View.VISIBLE);
                }
                        if (candidateFingerScore.size() != 0) {
                            msg.what = 1;
                        } else {
                            Toast.makeText(WaecVerificationSDKForCredenceActivity.this,"No candidate registered for this center",Toast.LENGTH_LONG).show();
                            msg.what = 2;
                        }

                    }catch (Exception ex){
                // Any exception here is reduced to a generic toast.
                Toast.makeText(getApplicationContext(),"An error occurred",Toast.LENGTH_SHORT).show();
            }

        }


    }

    /**
     * Reads the passport image from the database of the centerid stored in preferences, which
     * defaults to "0". A non-numeric id or any database or decode error is logged, and the method
     * returns null.
     */
    private Bitmap getPassportPix(String id) {
        Bitmap pix = null;
        try {
            int idn = Integer.parseInt(id);
            spref= PreferenceManager.getDefaultSharedPreferences(this);
            String custid= spref.getString("custid","0");
            String centerid=spref.getString("centerid","0");

            Log.e(getClass().getName(), "Centre: " + centerid +"Cust: "+custid);

           // This local start_time shadows the field, so the template-load timing is not
           // disturbed.
           long start_time = SystemClock.elapsedRealtime();
            byte[] bytearray=new CredenceFleetOpenHelper(centerid,0).getCandidatixFromDb(idn);
            long duration = SystemClock.elapsedRealtime() - start_time;
            Log.i(TAG,"pixload loading Duration: "+duration+"ms");
            pix= BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
        } catch (Exception ex) {
            Log.e("dalsato", ex.getMessage(), ex);
        }

        return pix;
    }



    /**
     * Decodes a passport file named after the id from the passport folder. It returns null when
     * the file is missing or cannot be decoded.
     */
    @Deprecated
    private Bitmap getPassportPath(String id) {
        Bitmap pix = null;
        File passportFile = new File(DbFileManager.getPassportFolder(), File.separator + id);
        String path=passportFile.getAbsolutePath();

        if (passportFile.exists()) {
                    pix = BitmapFactory.decodeFile(path);
            }
        return pix;
    }

    /**
     * Undoes the LocalBroadcastManager registration made in onResume and the binding made in
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                myReceiver);
        unRegister();
        }

    // In search mode onPause keeps the context-registered receiver, so it is released here.
    @Override
    protected void onDestroy() {
        if (myReceiverIsRegistered && myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
        super.onDestroy();
    }
}
