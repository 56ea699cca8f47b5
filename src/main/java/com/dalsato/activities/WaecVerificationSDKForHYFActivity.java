/*
 * Captures a fingerprint from a USB sensor through the LAPI and HAPI classes, saves the frame as a
 * grayscale BMP, and passes that bitmap to a bound FleetBioForHYFService for matching; the match
 * comes back through onLoadCandidateData and fills the candidate panel. When launched with the
 * "search" extra, it instead opens a SearchDialog and looks the candidate up by exam number in the
 * local database. The device is opened on a background thread in onCreate, and its handle
 * m_hDevice is shared by LAPI calls and HAPI. The volatile flag bContinue starts and stops the
 * capture loop. The imageName field links the BMP that SaveAsBmp writes to the file
 * onFingerprintGrabbed reads. Worker threads reach the UI through several Handlers.
 */
package com.dalsato.activities;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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

import com.HEROFUN.HAPI;
import com.HEROFUN.HostUsb;
import com.HEROFUN.LAPI;
import com.zalrafen.biometrics.Biometrics;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaecVerificationSDKForHYFActivity extends Activity implements ServiceCallback,
        SearchDialog.Communicator {
    public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
    public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
    public static final String FINGERS_FOLDER = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
    /**
     * Registers myReceiver for the templates-loaded broadcast only when the flag shows it is not
     * already registered, so repeated resumes do not register it twice. myReceiver itself is
     * created in onCreate, and only when the launch intent carries the "attendance" extra.
     */
    @Override
    protected void onResume() {
        needExit = false;
        super.onResume();
        if (!myReceiverIsRegistered) {
            registerReceiver(myReceiver, new IntentFilter("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED"));
            myReceiverIsRegistered = true;
        }
    }

    @Override
    protected void onStart() {
        // The service is bound in onStart and unbound in onStop or on back press. The mBound check
        // in unRegister makes the second call do nothing. The screen and USB receiver follow the
        // same start and stop.
        super.onStart();
        register();
        registerListener();
    }

    /**
     * Unregisters the screen and USB receiver, then unbinds the service. If onBackPressed has
     * already unbound it, the mBound check in unRegister makes this call do nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mScreenReceiver != null) {
            try {
                unregisterReceiver(mScreenReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        unRegister();
    }

    /**
     * DoCancel stops any HAPI operation. Clearing bContinue ends the GET_IMAGE polling loop at its
     * next check. In search mode the templates receiver is kept registered across pauses, and
     * onDestroy releases it instead.
     */
    @Override
    protected void onPause() {
        m_cHAPI.DoCancel();
        bContinue = false;
        needExit = true;
        super.onPause();
        try {
            if (myReceiverIsRegistered && !search) {
                unregisterReceiver(myReceiver);
                myReceiverIsRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds the service before the activity finishes. The later onStop then finds mBound false
     * and skips the second unbind.
     */
    @Override
    public void onBackPressed() {
        unRegister();
        super.onBackPressed();
    }

    /**
     * The device is closed only when a handle is open. CLOSE_DEVICE resets m_hDevice to 0, so a
     * second call to onDestroy skips the close.
     */
    @Override
    protected void onDestroy() {
        if (m_hDevice != 0) {
            CLOSE_DEVICE();
        }
        // In search mode the receiver outlives every pause, so it is released here.
        if (myReceiverIsRegistered && myReceiver != null) {
            unregisterReceiver(myReceiver);
            myReceiverIsRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * mContext is set in onCreate, which always runs before onStart, so this registration happens
     * on every start. onStop undoes it through the activity's own unregisterReceiver, and that
     * works because mContext is the activity itself.
     */
    private void registerListener() {
        if (mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(mScreenReceiver, filter);
        }
    }

    /**
     * Returns true only for the single vendor and product ID pair compared here. The USB receiver
     * uses it to ignore every other attached device.
     */
    private boolean isFingerDevice(UsbDevice device) {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        return (vid == 0x0483 && pid == 0x5710);
    }

    /*	LAPI command function process handler  */

    public static final int MESSAGE_SHOW_TEXT = 101;
    /**
     * Codes that m_appHandle and m_fEvent switch on. Workers pass text in obj, and pass the image
     * width and height in arg1 and arg2.
     */
    public static final int MESSAGE_SHOW_IMAGE = 200;

    /*	HAPI command function process handler  */

    public static final int MESSAGE_SET_ID = 100;

    public static final int MESSAGE_VIEW_ANSI_TEMPLATE = 103;
    public static final int MESSAGE_VIEW_ISO_TEMPLATE = 104;

    public static final int MESSAGE_ID_ENABLED = 403;
    public static final int MESSAGE_ID_SETTEXT = 404;
    public static final int MESSAGE_ENABLE_BTN = 300;

    public static final int MESSAGE_SHOW_BITMAP = 303;


    /**
     * List messages must come in order: START allocates arrays of arg1 entries, each NEXT fills
     * index arg2, and END reports arg1 as the count. A NEXT that arrives before any START fails on
     * the null arrays.
     */
    public static final int MESSAGE_LIST_START = 400;
    public static final int MESSAGE_LIST_NEXT = 401;
    public static final int MESSAGE_LIST_END = 402;

    /**
     * Cleared in onResume and set in onPause, so it is true only while the activity is not in the
     * foreground.
     */
    boolean needExit;

    String msgStatus;
    String file_name;
    Activity myThis;
    SharedPreferences spref;
    UareUBiomericWrapper m_crossmatch;
    private ImageView viewFinger;
    private ListView viewRecord;
    private TextView txtRegID;
    TextView lblname, lblexamnum, lbldob, lblgender, lblmsg, lblcentrecode;
    ListView listsubject;
    ProgressDialog progress;
    private boolean format = true;
    /**
     * Static, so the attendance from the last launch that carried the extra stays available to
     * later instances. displayCandidateInformation reads it whenever search is false.
     */
    static Attendance attendance;
    byte[] fmdimage;
    /**
     * True when the launch intent asked for search mode. It decides whether the device is opened,
     * whether the verify button shows, and whether the receiver survives onPause.
     */
    boolean search;
    /**
     * Set by SaveAsBmp to the name of the newest BMP and read by onFingerprintGrabbed to find that
     * file in the external Android folder.
     */
    String imageName;
    static String saveCentreid = "";
    private String CentreCode;
    ReceiveMessages myReceiver = null;
    Boolean myReceiverIsRegistered = false;

    /**
     * 256 palette entries of four bytes each, filled in onCreate as a gray ramp and written
     * unchanged into every BMP by SaveAsBmp.
     */
    byte[] pRgbQuad = new byte[256 * 4];
    /**
     * One frame is 256 pixels wide and 360 high at one byte per pixel, 92160 bytes in all. RGBbits
     * has the same size, so ShowFingerBitmap can take any frame up to that many pixels.
     */
    private byte[] m_image = new byte[256 * 360];
    private int[] RGBbits = new int[256 * 360];
    private int sensor_mode = 0;
    /**
     * Grows by one on each successful capture and numbers the saved files. It starts at 0 for each
     * new activity instance, so file names repeat across launches.
     */
    private int store_cnt = 0;

    /**
     * Filled by the record-list messages from either handler: display strings go in mListString
     * and bare IDs go in mFileString, at the same index.
     */
    private String[] mListString = null;
    private String[] mFileString = null;

    private LAPI m_cLAPI = null;
    private HAPI m_cHAPI = null;
    /**
     * Device handle returned by OpenDeviceEx; 0 means no device is open. It is copied into the
     * HAPI's m_hDev so both SDK objects work on the same device.
     */
    private int m_hDevice = 0;
    private HostUsb mHostUsb = null;

    /**
     * Written by the UI thread in getImageAction and onPause, and read by the capture loop on a
     * background thread. Volatile makes the UI thread's write visible to that loop.
     */
    private volatile boolean bContinue = false;
    Bitmap btmap;
    private Button btnEnroll;
    private Button btnVerify;
    private Button btnSearch;
    private Button btnDBDelete;
    private Button btnDBClear;
    private Button btnDBList;
    private Button btnDBLoad;
    protected Button btnOpen;
    protected Button btnClose;
    private Button btnGetImage;
    private TextView tvLAPImsg;
    private TextView tvAPImsg;
    List<CandidateFingerScore> fingertemplates;
    Handler mainMenuHandler;
    private Context mContext;
    Button btnverify;
    LinearLayout data_layout;
    ImageView imgPassport;
    byte[] savedAnsiTemplate = null;
    public byte[] savedAnsiTemplateInByte = null;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    static String centerid;


    /**
     * Runs on the main thread, so workers can post text and images here safely. Text and SET_ID
     * messages also raise a short toast.
     */
    private final Handler m_appHandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ENABLE_BTN:
                case MESSAGE_SHOW_BITMAP:
                    break;
                case MESSAGE_SET_ID:
                case MESSAGE_SHOW_TEXT:
                    tvLAPImsg.setText((String) msg.obj);
                    Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_LIST_START:
                    mListString = new String[msg.arg1];
                    mFileString = new String[msg.arg1];
                    break;
                case MESSAGE_LIST_NEXT:
                    mListString[msg.arg2] = String.format("No = %d : ID = %s", msg.arg2, (String) msg.obj);
                    mFileString[msg.arg2] = (String) msg.obj;
                    break;
                case MESSAGE_LIST_END:
                    String txt = String.format("Record Count = %d", msg.arg1);
                    tvLAPImsg.setText(txt);
                    break;
                case MESSAGE_SHOW_IMAGE:
                    ShowFingerBitmap((byte[]) msg.obj, msg.arg1, msg.arg2);
                    break;
            }
        }
    };

    /**
     * The handler that OPEN_DEVICE, CLOSE_DEVICE and GET_IMAGE post to from background threads. It
     * only updates the status label or the preview, never shows a toast.
     */
    private final Handler m_fEvent = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_VIEW_ISO_TEMPLATE:
                case MESSAGE_VIEW_ANSI_TEMPLATE:
                    tvLAPImsg.setText((String) msg.obj);
                    break;
                case MESSAGE_SHOW_TEXT:
                    tvLAPImsg.setText((String) msg.obj);
                    break;
                case MESSAGE_ID_ENABLED:
                    break;
                case MESSAGE_SHOW_IMAGE:
                    ShowFingerBitmap((byte[]) msg.obj, msg.arg1, msg.arg2);
                    break;

            }
        }
    };

    private FleetBioForHYFService mService;
    /**
     * The service binds asynchronously, so mService is usable only after onServiceConnected.
     * Registering the activity as callback there is what routes match results to
     * onLoadCandidateData.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            FleetBioForHYFService.LocalHYFBinder binder = (FleetBioForHYFService.LocalHYFBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setCallbacks(WaecVerificationSDKForHYFActivity.this);
        }

        // Only mBound is cleared here. The cached mService is left in place but is never used
        // while mBound is false.
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private boolean mBound;
    /**
     * Message 1 shows the progress dialog and message 2 dismisses it. Case 2 falls into default,
     * which only breaks, so nothing else runs.
     */
    private Handler verifyResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    progress.show();
                    break;
                case 2:
                    progress.dismiss();
                default:
                    break;

            }
        }
    };
    private ScreenBroadcastReceiver mScreenReceiver;

    private static final String TAG = WaecVerificationSDKForHYFActivity.class.getSimpleName();
    /**
     * Static and set to true by verifyClick, then back to false by onLoadCandidateData. Its
     * current value goes to the service with each Verify call.
     */
    private static boolean allowRefresh;

    // Messages posted by the fingerprint SDK (HAPI)
    private final Handler m_fpsdkHandle = new Handler() {
        // Receives progress from the HAPI object, which was given this handler in onCreate. Case 1
        // adds a step count when arg1 is positive: with arg1=2 and arg2=3 the label reads the
        // prompt, then " (2/3) ! ", then the text from obj.
        public void handleMessage(Message msg) {
            String strMsg;

            switch (msg.what) {
                // put finger
                case 1:
                    strMsg = getResources().getString(R.string.Put_your_finger);
                    if (msg.arg1 > 0) {
                        strMsg += " (" + String.valueOf(msg.arg1) + "/" + String.valueOf(msg.arg2) + ")";
                    }
                    strMsg += " ! ";
                    strMsg += (String) msg.obj;

                    tvLAPImsg.setText(strMsg);
                    break;

                // take off finger
                case 2:
                    strMsg = getResources().getString(R.string.Takeoff_your_finger);
                    strMsg += " !";
                    tvLAPImsg.setText(strMsg);
                    break;

                // retry finger
                case 3:
                    strMsg = getResources().getString(R.string.Retry_your_finger);
                    strMsg += " !";
                    tvLAPImsg.setText(strMsg);
                    break;
                // from identify
                case 24:
                    strMsg = getResources().getString(R.string.TEXT_ON_SEARCHING);
                    if (msg.arg1 > 0) {
                        strMsg += " (quality=" + String.valueOf(msg.arg1) + ")";
                    }
                    strMsg += "  ...  ";
                    tvLAPImsg.setText(strMsg);
                    break;

                // record list start / next / end
                case 20:
                    // Cases 20, 21 and 23 follow the same start, next and end order as the
                    // MESSAGE_LIST constants, but with the HAPI's own codes.
                    mListString = new String[msg.arg1];
                    mFileString = new String[msg.arg1];
                    break;
                case 21:
                    mListString[msg.arg2] = String.format("No = %d : ID = %s", msg.arg2, (String) msg.obj);
                    mFileString[msg.arg2] = (String) msg.obj;
                    break;
                case 23:
                    String txt = String.format("Record Count = %d", msg.arg1);
                    tvLAPImsg.setText(txt);
                    break;

                // show image
                case 4:
                    ShowFingerBitmap((byte[]) msg.obj, msg.arg1, msg.arg2);
                    break;

                case 27:
                    tvLAPImsg.setText((String) msg.obj);
                    Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Builds the SDK objects before any lifecycle callback can use them: HAPI needs m_fpsdkHandle,
     * and the receivers and device code need mHostUsb and mContext. The launch extras then choose
     * between search mode and fingerprint mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verification);
        myThis = this;
        m_cLAPI = new LAPI(this);
        m_cHAPI = new HAPI(this, m_fpsdkHandle);
        mHostUsb = new HostUsb(this);
        mContext = this;
        mScreenReceiver = new ScreenBroadcastReceiver();
        // Each palette entry is blue, green and red set to the same value i, plus a fourth byte of
        // 1. Entry 200 is therefore 200,200,200,1, so pixel value 200 shows as the matching gray.
        for (int i = 0; i < 256; i++) {
            pRgbQuad[i * 4 + 0] = (byte) i;
            pRgbQuad[i * 4 + 1] = (byte) i;
            pRgbQuad[i * 4 + 2] = (byte) i;
            pRgbQuad[i * 4 + 3] = 1;
        }

        lblname = (TextView)findViewById(R.id.lblCandidateName);
        lblexamnum = (TextView)findViewById(R.id.lblExamno);
        lblgender = (TextView)findViewById(R.id.lblGender);
        lbldob = (TextView)findViewById(R.id.lblDobt);
        listsubject = (ListView)findViewById(R.id.listSubjects);
        imgPassport = (ImageView)findViewById(R.id.imgPassport);
        data_layout = (LinearLayout)findViewById(R.id.cand_data);
        data_layout.setVisibility(View.INVISIBLE);

        progress = new ProgressDialog(this);
        // tvLAPImsg and lblmsg both point at the same view, so SDK status text and verification
        // hints share one label.
        tvLAPImsg = (TextView) findViewById(R.id.lblmessage);

        lblmsg = (TextView)findViewById(R.id.lblmessage);
        btnverify = (Button) findViewById(R.id.btnverify);

        spref = PreferenceManager.getDefaultSharedPreferences(this);
        spref.getString("custid", "0");
        CentreCode = spref.getString("SavecentreCode", "0");
        lblcentrecode = (TextView)findViewById(R.id.lblCentreCode);

        mainMenuHandler = new Handler();

        btnverify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyClick();
            }
        });

        Intent launchIntent = getIntent();
        // In search mode the sensor is never opened and the verify button stays hidden. Lookups
        // then go only through the SearchDialog and onDialogMessage.
        search = launchIntent.getBooleanExtra("search", false);
        if (search) {
            btnverify.setVisibility(View.GONE);
            showSearchDialog();
        } else {
            btnverify.setVisibility(View.VISIBLE);
            // The progress dialog is dismissed at the end of OPEN_DEVICE, once the open attempt
            // has finished, whether it worked or not.
            progress.setTitle("Please Wait!");
            progress.setMessage("Loading Candidates' Fingerprint...");
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            openAction();
        }

        // Only this branch creates myReceiver. Without the extra, attendance keeps the value it
        // had from an earlier launch, if any.
        if (launchIntent.hasExtra("attendance")) {
            attendance = (Attendance) launchIntent.getSerializableExtra("attendance");
            lblcentrecode.setText(attendance.getCentercode());
            myReceiver = new ReceiveMessages();

        }

    }


    /**
     * Starts one capture. The verify button stays disabled until GetImageAsync finishes, so a
     * second tap cannot start a parallel capture.
     */
    public void verifyClick() {
        allowRefresh = true;
        data_layout.setVisibility(View.INVISIBLE);
        btnverify.setEnabled(false);
        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 minutes, click back and and continue again");
        progress.setCanceledOnTouchOutside(false);
        getImageAction();
    }


    /**
     * Runs the blocking GET_IMAGE off the main thread and re-enables the button on the main thread
     * when it finishes. Matching starts only when the capture succeeded.
     */
    public class GetImageAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            progress.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            return GET_IMAGE();

        }

        @Override
        protected void onPostExecute(String s) {
            btnverify.setEnabled(true);
            // GET_IMAGE returns null when it was cancelled or failed, and its success text when a
            // frame was saved. In the null case the button is re-enabled and nothing else happens.
            if (s != null){
                if (s.equals("GetImage() = OK")){
                    onFingerprintGrabbed(Biometrics.ResultCode.OK, null, null, null, null);
                }
                else {
                    Toast.makeText(mContext, "Capture failed", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    public class MatchingTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            progress.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            onFingerprintGrabbed(Biometrics.ResultCode.OK, null, null, null, null);
            return null;
        }
    }


    /**
     * Works as a toggle. If a capture is running, clearing bContinue makes the loop exit at its
     * next check and shows "Canceled"; otherwise a new capture task starts.
     */
    public void getImageAction() {
        if (bContinue) {
            bContinue = false;
            m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, "Canceled"));
        } else {
            bContinue = true;

            GetImageAsync task = new GetImageAsync();
            task.execute();
        }
    }

    /**
     * Opening the USB device blocks, so it runs on its own plain thread rather than the main
     * thread.
     */
    public void openAction() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                OPEN_DEVICE();
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Tries to open the sensor. The result is either a non-zero handle shared with the HAPI, or a
     * status message and a power-off.
     */
    protected void OPEN_DEVICE() {
        String msg;
        msg = "Opening...";
        m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, msg));
        // When HostUsb already has a device available, LAPI is given the HostUsb and the device is
        // authorized before OpenDeviceEx is called.
        UsbDevice dev = mHostUsb.hasDeviceOpen();
        if (dev != null) {
            m_cLAPI.setHostUsb(mHostUsb);
            mHostUsb.AuthorizeDevice(dev);
        }

        m_hDevice = m_cLAPI.OpenDeviceEx();

        // A handle of 0 means the open failed. The sensor is then powered off, and the 0 is still
        // copied into the HAPI so it also sees no device.
        if (m_hDevice == 0) {
            msg = "Can't open device!";
            m_cLAPI.powerOnorOff(false);
        } else {
            msg = "Device open successful";
        }
        m_cHAPI.m_hDev = m_hDevice;
        m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, msg));
        progress.dismiss();
    }

    /**
     * The HAPI is cancelled before the handle is closed. Both handles are then reset to 0 so later
     * checks treat the device as closed. Any exception is reported as an "error:" status message
     * and is not rethrown.
     */
    protected void CLOSE_DEVICE() {
        String msg;
        boolean flag = true;

        if (flag) {
            try {
                m_cHAPI.DoCancel();
                if (m_hDevice != 0) {
                    m_cLAPI.CloseDeviceEx(m_hDevice);
                }
                msg = "CloseDevice() = OK";
                m_hDevice = 0;
                m_cHAPI.m_hDev = 0;
                m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, msg));
            } catch (Exception e) {
                msg = "error:" + e.getMessage();
                m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, msg));
                e.printStackTrace();
            }

        }
    }

    /**
     * Polls the sensor until a finger is pressed, an error occurs, or bContinue is cleared. It
     * returns "GetImage() = OK" only after a frame has been saved to disk, and null in every other
     * case.
     */
    protected String GET_IMAGE() {
        String msg = null;

        long elapsed;
        m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_ID_ENABLED, R.id.btnGetImage, 1));
        m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, "Put your finger"));
        // A null image with a size of 256 by 360 makes ShowFingerBitmap fill the preview with
        // black before polling starts.
        m_fEvent.obtainMessage(MESSAGE_SHOW_IMAGE, 256, 360, null).sendToTarget();
        // bContinue is volatile because onPause and getImageAction clear it from the UI thread.
        // That is the only way to stop polling while no finger is pressed.
        while (bContinue) {
            long start = SystemClock.elapsedRealtime();
            int ret;
            // A return value of 1 means a frame was read into m_image. Every other value ends the
            // loop with a status message, and -2 gets its own text.
            ret = m_cLAPI.GetImage(m_hDevice, m_image);
            // -2: sensor not calibrated
            if (ret == -2) {
                m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, "not Calibrated !").sendToTarget();
                break;
            } else if (ret != 1) {
                m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, "Can't get image !").sendToTarget();
                break;
            } else {
                // A press score below 65 means no finger yet. continue polls again without
                // reaching the trailing break, so the loop runs until a finger arrives or
                // bContinue is cleared.
                if (m_cLAPI.IsPressFinger(m_hDevice, m_image) < 65) {
                    continue;
                }
                elapsed = SystemClock.elapsedRealtime() - start;
                m_fEvent.obtainMessage(MESSAGE_SHOW_TEXT, 0, 0, "GetImage() = OK").sendToTarget();
                m_fEvent.sendMessage(m_fEvent.obtainMessage(MESSAGE_SHOW_IMAGE, 256, 360, m_image));
                // On the third capture, store_cnt becomes 3. The raw file is then saved as
                // "P15_image_3.raw" plus the ".ansi" suffix that SaveAsFile adds, and the bitmap
                // as "P15_image_3.bmp".
                store_cnt = store_cnt + 1;
                String filename = String.format("P15_image_%d.raw", store_cnt);
                msg = "GetImage() = OK";
                SaveAsFile(filename, m_image, 256 * 360);
                filename = String.format("P15_image_%d.bmp", store_cnt);
                // SaveAsBmp also sets imageName, which is how onFingerprintGrabbed later finds
                // this exact frame.
                SaveAsBmp(filename, m_image, 256, 360);
            }
            // Reached only after a successful press, so each call handles at most one finger.
            break;
        }
        // Cleared on every exit, so the next getImageAction starts a capture instead of
        // cancelling one.
        bContinue = false;

        m_appHandle.obtainMessage(MESSAGE_ID_SETTEXT, R.id.btnGetImage, R.string.TEXT_GET_IMAGE).sendToTarget();
        return msg;

    }

    /**
     * Maps SDK error codes to localized string resources. Any code not listed falls to the
     * default, so errCode 5 becomes "errCode=5".
     */
    public String errorMessage(int errCode) {
        Resources res = getResources();

        switch (errCode) {
            case 0x0FFFFFF0:
                return res.getString(R.string.ERROR_NONE);
            case 0x0FFFFFF1:
                return res.getString(R.string.ERROR_ARGUMENTS);
            case 0x0FFFFFF2:
                return res.getString(R.string.ERROR_TIMEOUT_OVER);
            case 0x0FFFFFF4:
                return res.getString(R.string.ERROR_LOW_QUALITY);
            case 0x0FFFFFF5:
                return res.getString(R.string.ERROR_CANT_GENERATE);
            case 0x0FFFFFF7:
                return res.getString(R.string.ERROR_NEG_ACCESS);
            case 0x0FFFFFF8:
                return res.getString(R.string.ERROR_NEG_FIND);
            case 0x0FFFFFF9:
                return res.getString(R.string.ERROR_NEG_DELETE);
            case 0xFFFF26:
                return res.getString(R.string.ERROR_DOCANCELED);
            case 0x0FFFFF10:
                return res.getString(R.string.ERROR_INITIALIZE);
            case 0xFFFF24:
                return res.getString(R.string.ERROR_NONE_DEVICE);
            case 0xFFFF18:
                return res.getString(R.string.ERROR_NONE_ACTIVITY);
            case 0xFFFF21:
                return res.getString(R.string.ERROR_NONE_CAPIMAGE);
            case 0xFFFF22:
                return res.getString(R.string.ERROR_NOT_CALIBRATED);
            case 0xFFFF25:
                return res.getString(R.string.ERROR_EMPTY_DADABASE);
            case 0xFFFF14:
                return res.getString(R.string.ERROR_NEG_ADDNEW);
            case 0xFFFF15:
                return res.getString(R.string.ERROR_NEG_CLEAR);
            case 0xFFFF12:
                return res.getString(R.string.ERROR_OVERFLOW_RECORD);
            default:
                return String.format("errCode=%d", errCode);
        }
    }

    /**
     * Turns 8-bit gray pixels into packed RGB ints in RGBbits. A zero width or height returns at
     * once, and width times height must not exceed the 92160 entries of RGBbits.
     */
    private void ShowFingerBitmap(byte[] image, int width, int height) {

        if (width == 0) {
            return;
        }
        if (height == 0) {
            return;
        }
        int v;
        for (int i = 0; i < width * height; i++) {
            if (image != null) {
                // The 0xff mask reads the signed byte as 0 to 255. A byte of 0xC8 gives 200
                // instead of -56.
                v = image[i] & 0xff;
            } else {
                v = 0;
            }
            RGBbits[i] = Color.rgb(v, v, v);
        }
        Bitmap.createBitmap(RGBbits, width, height, Bitmap.Config.RGB_565);
    }

    /**
     * Strips a trailing block from a template buffer in place and returns the shortened length. A
     * len of 0 returns 0 without touching data.
     */
    public int RemoveExData(byte[] data, int len) {

        if (len == 0) {
            return 0;
        }

        // Byte 27 holds an entry count, and each entry takes 6 bytes from offset 28. With a count
        // of 2, the size field sits at offset 40.
        int nCount = data[27] & 0xff;
        int offset = 28 + nCount * 6;
        // The block size is read big-endian from two bytes and then cleared. Bytes 0x00,0x0A give
        // a size of 10.
        int ExSize = (data[offset] & 0xff) << 8;
        ExSize |= data[offset + 1] & 0xff;

        data[offset] = 0;
        data[offset + 1] = 0;
        int totalLength = (data[8] & 0xff) << 24;
        totalLength |= (data[9] & 0xff) << 16;
        totalLength |= (data[10] & 0xff) << 8;
        totalLength |= data[11] & 0xff;

        // The four-byte big-endian total at bytes 8 to 11 is reduced by the block size and written
        // back. A total of 300 becomes 290, and bytes 290 to 299 are then zeroed.
        totalLength -= ExSize;
        data[11] = (byte) (totalLength & 0xff);
        data[10] = (byte) ((totalLength & 0xff00) >> 8);
        data[9] = (byte) ((totalLength & 0xff0000) >> 16);
        data[8] = (byte) ((totalLength & 0xff000000) >> 24);

        for (int i = 0; i < ExSize; i++) {
            data[totalLength + i] = 0;
        }

        return totalLength;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The binding completes later in
     * mConnection, which is why onFingerprintGrabbed checks mBound before calling Verify.
     */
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

    /**
     * The menu item with id cand_data reopens the search dialog. Every other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.cand_data) {
            showSearchDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides any earlier result first. The exam number typed in the dialog comes back through
     * onDialogMessage.
     */
    public void showSearchDialog() {
        data_layout.setVisibility(View.INVISIBLE);
        Log.e(TAG, "showSearchDialog");
        FragmentManager fm = getFragmentManager();
        SearchDialog searchpopup = new SearchDialog();
        searchpopup.show(fm, "SearchDialog");
    }


    /**
     * Writes the whole buffer into FpTemplates under filename plus ".ansi", whatever len is. An
     * existing file with that name is kept as it is and true is returned. If the folder is
     * missing, the file cannot be created or opened and false is returned.
     */
    public boolean SaveAsFile(String filename, byte[] buffer, int len) {
        boolean ret = true;
        File extStorageDirectory = Environment.getExternalStorageDirectory();
        File Dir = new File(extStorageDirectory, "Android//FpTemplates");
        File file = new File(Dir, filename + ".ansi");
        if (file.exists()) {
            return true;
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try (FileInputStream in = new FileInputStream(file);
             FileOutputStream out = new FileOutputStream(file)) {

            out.write(buffer, 0, buffer.length);
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the file's length even when reading fails, and a missing file gives 0. At most
     * buffer.length bytes are read, and all exceptions are swallowed.
     */
    public long LoadAsFile(String filename, byte[] buffer) {
        File extStorageDirectory = Environment.getExternalStorageDirectory();
        File Dir = new File(extStorageDirectory, "Android//FpTemplates");
        File file = new File(Dir, filename);
        long ret = file.length();
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(buffer);
            in.close();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Loads the candidates of the saved centre code, reverses their order, and writes each
     * right-finger template to a file named by candid. SaveAsFile skips names that already exist.
     */
    public void SaveFingerTemplatesFromExternalDB() {
        File dbfile = DbFileManager.dyanamicDbfile();
        List<CandidateDetail> candidates = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getCandidates(CentreCode);
        Collections.reverse(candidates);
        for (int count = 0; count < candidates.size(); count++) {
            SaveAsFile(candidates.get(count).getCandid(), candidates.get(count).getRightFinger(), 0);
        }
    }


    /**
     * File.length is 0 for a missing file, so in that case an empty array is returned after the
     * read error is printed.
     */
    public byte[] getFileByteTest() {
        File file = new File(Environment.getExternalStorageDirectory() + "/right_jdoe.ansi");
        byte[] bytesArray = new byte[(int) file.length()];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(bytesArray); //read file into bytes[]
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesArray;
    }


    private void callCrossMatch() {
    }

    /**
     * Callbacks are cleared before unbinding so the service stops calling into this activity. The
     * mBound guard makes a second call harmless.
     */
    private void unRegister() {
        if (mBound) {
            mService.setCallbacks(null); // unregister
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Called by the service with the match result. Setting allowRefresh to false means the next
     * Verify call sends false unless verifyClick runs first.
     */
    @Override
    public void onLoadCandidateData(CandidateDetail candidateDetail) {
        progress.dismiss();
        allowRefresh = false;
        displayCandidateInformation(candidateDetail);
        btnverify.setActivated(true);
        btnverify.setEnabled(true);
        // Message 2 dismisses the progress dialog through verifyResponseHandler, as a second
        // dismissal after the direct one above.
        Message msg = new Message();
        msg.what = 2;
        verifyResponseHandler.sendMessage(msg);
    }

    @Override
    public void onDialogMessage(String examnumber) {
        verifyByExamNumber(examnumber);
    }

    /**
     * Looks the candidate up directly in the database file instead of going through the service. A
     * candidate that is not found shows a toast.
     */
    protected void verifyByExamNumber(String examnum) {
        progress.dismiss();

        File dbfile = DbFileManager.dyanamicDbfile();
        CandidateDetail candidate = new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).getCandidateDetailByExamnumber(examnum);
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
        if (candidate != null) {
            // substring(0, 7) needs an exam number of at least seven characters; a shorter found
            // number throws here.
            String loggedinID = examnum.substring(0, 7);
            displayCandidateInformation(candidate);
        } else {
            Toast.makeText(this, "Candidate not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the candidate panel and shows a result dialog. A candidate whose id is "0" is treated
     * as "no matching fingerprint".
     */
    private void displayCandidateInformation(CandidateDetail candidate) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        if (!"0".equals(candidate.getId())) {
            String isRegisteredstr = "";
            lblname.setText(candidate.getName());
            lblexamnum.setText(candidate.getExamNum());
            ArrayList<Subject> subs = candidate.getRegisteredSubjectDetails();
            // The subject registration check runs only outside search mode, because it needs the
            // static attendance set by a fingerprint-mode launch.
            if (!search) {
                boolean isRegistered = attendance.isSubjectRegistered(subs, attendance.getSubjectCode());
                isRegisteredstr = (isRegistered) ? "Candidate registered for the subject." : "Candidate did not register for the subject.";
            }
            displayLog("Student ID: " + candidate.getCandid());
            // candid must be numeric for parseInt; a non-numeric value throws here, since no
            // exception is caught in this method. getPassportPix returns null when the photo
            // cannot be loaded, which clears the image view.
            imgPassport.setImageBitmap(getPassportPix(Integer.parseInt(candidate.getCandid()), candidate.getCentreID()));
            // The centre code label shows the first seven characters of the exam number.
            lblcentrecode.setText(candidate.getExamNum().substring(0, 7));
            lbldob.setText(candidate.getDob());
            lblgender.setText(candidate.getGender());
            ArrayAdapter<Subject> subjectAdapter = new ArrayAdapter<Subject>(this, android.R.layout.simple_spinner_item, subs);
            listsubject.setAdapter(subjectAdapter);
            btnverify.setActivated(true);
            btnverify.setEnabled(true);
            data_layout.setVisibility(View.VISIBLE);
            progress.dismiss();

            alertDialogBuilder.setMessage("Verification Completed!" + "\n" + isRegisteredstr).setCancelable(true);
            alertDialogBuilder.setTitle("Information!");
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            data_layout.setVisibility(View.INVISIBLE);
            Log.e(TAG, "displayCandidateInformation");
            alertDialogBuilder.setMessage("No matching fingerprint found, please try again").setCancelable(true);
            alertDialogBuilder.setTitle("Information!");
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            progress.dismiss();

        }

    }


    /**
     * Reads back the BMP named by imageName and, on OK, sends it to the service for matching. The
     * bmp, iso and filePath arguments are ignored. If the file does not exist, the method does
     * nothing.
     */
    public void onFingerprintGrabbed(Biometrics.ResultCode resultCode, Bitmap bmp, byte[] iso, String filePath, String hint) {
        data_layout.setVisibility(View.INVISIBLE);
        Log.e(TAG, "onFingerprintGrabbed");
        Log.i(TAG, "OnFingerGrabbed cross matchn resultcode:" + imageName);
        // SaveAsBmp writes into the external storage's Android folder under imageName, so this
        // path points at the frame from the last capture.
        File imageFile = new File(Environment.getExternalStorageDirectory(), "/Android/" + imageName);
        if (imageFile.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            int i = bm.getHeight();
            lblmsg.setText(hint);
            Message msg = new Message();
            try {
                progress.show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Try again. Verification failed", Toast.LENGTH_LONG).show();
            }
            switch (resultCode) {
                case OK:
                    msg.what = 1;
                    lblmsg.setText(hint);
                    verifyResponseHandler.sendMessage(msg);
                    Log.i(TAG, hint + " OK");
                    // Verify is called only while bound. The match result arrives asynchronously
                    // through onLoadCandidateData, which dismisses the progress dialog shown here.
                    if (mBound) {
                        Log.i(TAG, "verification started");
                        mService.setCallbacks(this);
                        mService.Verify(bm, attendance, allowRefresh);
                    }
                    break;
                // INTERMEDIATE and FAIL re-enable the button so the user can capture again.
                case INTERMEDIATE:
                    lblmsg.setText(hint);
                    btnverify.setEnabled(true);
                    break;
                case FAIL:
                    Log.i(TAG, hint + "  FAIL");
                    Toast.makeText(this, "Fingerprint not loaded", Toast.LENGTH_LONG).show();
                    btnverify.setActivated(true);
                    btnverify.setEnabled(true);
                    break;
            }

        }
    }

    /**
     * Writes an 8-bit grayscale BMP into external storage's Android folder, where
     * onFingerprintGrabbed reads it. The file has a 14-byte file header, a 40-byte info header, a
     * 256-entry palette, then the pixels.
     */
    private void SaveAsBmp(String imgname, byte[] image, int width, int height) {
        // imageName is set before the size checks, so it changes even when nothing is written.
        imageName = imgname;
        if (width == 0)
            return;
        if (height == 0)
            return;
        // Each BMP row is padded to a multiple of 4 bytes. A width of 256 stays 256, and a width
        // of 250 becomes 252.
        int nByteBound = (width + 3) / 4 * 4;
        int bufferSize = height * nByteBound;
        try {
            FileOutputStream fileos;
            File dir = new File(Environment.getExternalStorageDirectory(), "Android");
            if (dir.exists()) {
                // Every entry directly in the Android folder is deleted first, so only the newest
                // capture stays there. File.delete leaves non-empty subfolders in place.
                File[] files = dir.listFiles();

                for (File f : files)
                    if (f != null) {
                        f.delete();
                    }
            }

            //  new files
            dir.mkdirs();
            File file = new File(dir, imgname);
            String filename = file.getAbsolutePath();
            file.createNewFile();
            fileos = new FileOutputStream(filename);
            /// write the bitmap file header
			/*BITMAPFILEHEADER
			 * BITMAPINFOHEADER
			 * RGBQUAD
			 * pImage[0]
			 */
            int bfType = 0x4d42;
            // 54 bytes of headers plus a 1024-byte palette plus the pixels. For 256 by 360 that is
            // 54 + 1024 + 92160 = 93238, and the pixels start at offset 1078.
            long bfSize = 54 + 4 * 256 + nByteBound * height;
            int bfReserved1 = 0;
            int bfReserved2 = 0;
            long bfOffBits = 54 + 4 * 256;

            writeWord(fileos, bfType);
            writeDword(fileos, bfSize);
            writeWord(fileos, bfReserved1);
            writeWord(fileos, bfReserved2);
            writeDword(fileos, bfOffBits);

            ///write the bitmap info header
            long biSize = 40L;
            // The height is written as a positive value, which tells readers the rows are stored
            // from the bottom up.
            long biWidth = width;
            long biHeight = height;
            int biPlanes = 1;
            int biBitCount = 8;
            long biCompression = 0L;
            long biSizeImage = 0L;
            long biXPelsPerMeter = 0L;
            long biYPelsPerMeter = 0L;
            long biClrUsed = 256L;
            long biClrImportant = 0L;

            writeDword(fileos, biSize);
            writeLong(fileos, biWidth);
            writeLong(fileos, biHeight);
            writeWord(fileos, biPlanes);
            writeWord(fileos, biBitCount);
            writeDword(fileos, biCompression);
            writeDword(fileos, biSizeImage);
            writeLong(fileos, biXPelsPerMeter);
            writeLong(fileos, biYPelsPerMeter);
            writeDword(fileos, biClrUsed);
            writeDword(fileos, biClrImportant);

            ///write the bitmap Quad
            fileos.write(pRgbQuad);

            // Source row i goes to file row height - i - 1, so the image's top row ends up last in
            // the file, which matches the positive height. The padding bytes stay 0.
            byte[] bmpData = new byte[bufferSize];

            for (int i = 0; i < height; i++)
                for (int j = 0; j < width; j++) {
                    bmpData[(height - i - 1) * nByteBound + j] = image[i * width + j];
                }

            fileos.write(bmpData);
            fileos.flush();
            fileos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the low 16 bits little-endian. The signature 0x4d42 becomes the bytes 0x42, 0x4d.
     */
    protected void writeWord(FileOutputStream stream, int value) throws IOException {
        byte[] b = new byte[2];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        stream.write(b);
    }

    /**
     * Writes the low 32 bits little-endian. The offset 1078, which is 0x436, becomes 0x36, 0x04,
     * 0x00, 0x00.
     */
    protected void writeDword(FileOutputStream stream, long value) throws IOException {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        b[2] = (byte) (value >> 16 & 0xff);
        b[3] = (byte) (value >> 24 & 0xff);
        stream.write(b);
    }

    /**
     * Does the same as writeDword. The info header uses it for the signed width, height and
     * resolution fields.
     */
    protected void writeLong(FileOutputStream stream, long value) throws IOException {
        byte[] b = new byte[4];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        b[2] = (byte) (value >> 16 & 0xff);
        b[3] = (byte) (value >> 24 & 0xff);
        stream.write(b);
    }

    /**
     * The stream opens without append, so each call replaces the file's content with a line
     * separator followed by text.
     */
    public void displayLogs(String text) {
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "dalsato.txt");
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fileout = new FileOutputStream(file);
            String lineSeparator = System.getProperty("line.separator");
            fileout.write(lineSeparator.getBytes());
            fileout.write(text.getBytes());
            fileout.close();
        } catch (IOException e) {
            System.out.println("Exception ");
        }
    }

    /**
     * Deletes and recreates captureTime.txt, so the file holds only the last text, after a leading
     * line separator.
     */
    public void displayLog(String text) {
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "captureTime.txt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fileout = new FileOutputStream(file);
            String lineSeparator = System.getProperty("line.separator");
            fileout.write(lineSeparator.getBytes());
            fileout.write(text.getBytes());
            fileout.close();
        } catch (IOException e) {
            System.out.println("Exception ");
        }
    }

    /**
     * Any failure returns null: a non-numeric id, a database error, or a null byte array. Each
     * failure is logged first.
     */
    private Bitmap getPassportPix(String id) {
        try{

            int idn = Integer.parseInt(id);

            spref = PreferenceManager.getDefaultSharedPreferences(this);
            String custid = spref.getString("custid","0");

            long start_time = SystemClock.elapsedRealtime();
            // The time taken is measured but not used.
            byte[] bytearray = new CredenceFleetOpenHelper(custid, 0).getCandidatixFromDb(idn);
            long elapsed = SystemClock.elapsedRealtime() - start_time;
            return BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
        }catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Same lookup as the String overload, but the helper gets the candidate's centre ID instead of
     * the stored custid. Every failure returns null without logging.
     */
    private Bitmap getPassportPix(int candidateId, String centerId) {
        try {
            spref = PreferenceManager.getDefaultSharedPreferences(this);
            spref.getString("custid", "0");

            long start_time = SystemClock.elapsedRealtime();
            byte[] bytearray = new CredenceFleetOpenHelper(centerId, 0).getCandidatixFromDb(candidateId);
            long elapsed = SystemClock.elapsedRealtime() - start_time;
            return BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
        } catch (Exception e) {
            return null;
        }

    }
    /**
     * Reads a passport image file from the passport folder and returns null when the file does not
     * exist or cannot be decoded.
     */
    @Deprecated
    private Bitmap getPassportPath(String id) {
        Bitmap bitmap = null;

        File passportFile = new File(DbFileManager.getPassportFolder(), File.separator+id);
        String path = passportFile.getAbsolutePath();

        if(passportFile.exists()){
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    /**
     * Handles the templates-loaded broadcast from the service: it dismisses the loading dialog and
     * shows the verify button once the reported count is non-zero.
     */
    public class ReceiveMessages extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received from service " + action);
            int count = intent.getIntExtra("count", 0);
            progress.dismiss();
            // A missing "count" extra defaults to 0 and leaves the button's visibility as it was.
            if (count != 0) {
                btnverify.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles screen-off and USB attach and detach events while the activity is started.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // onDestroy is called directly so the device closes at once. It resets m_hDevice and
            // the receiver flag, so the onDestroy the system runs after finish skips those steps.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                onDestroy();
                finish();
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice newDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (newDevice != null && isFingerDevice(newDevice)) {
                    m_cLAPI.setHostUsb(mHostUsb);
                    // Only the sensor that matches isFingerDevice is authorized, and the toast
                    // appears only when AuthorizeDevice returns false.
                    boolean bRetVal = mHostUsb.AuthorizeDevice(newDevice);
                    if (!bRetVal) {
                        Toast.makeText(context, "FingerDevice attached", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Detaching only shows a toast. The open handle in m_hDevice is not closed here.
                UsbDevice oldDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (oldDevice != null && isFingerDevice(oldDevice)) {
                    Toast.makeText(context, "FingerDevice detached", Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * Accepts file names that end with the given suffix, case-sensitively. With ".bmp",
     * "P15_image_1.bmp" passes and "P15_image_1.BMP" does not.
     */
    static class MyFilter implements FilenameFilter {
        private String type;

        public MyFilter(String type) {
            /*
			 * 传入一个参数 type, 是文件的类型
			 */
            this.type = type;
        }

        /*
		 * 重写方法
		 */
        public boolean accept(File dir, String name) {
            /*
			 * 检查目录文件名是否已 "type" 结尾
			 */
            return name.endsWith(type);
        }
    }

}
