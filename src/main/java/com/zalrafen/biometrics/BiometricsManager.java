/*
 * Bridges an app to two bound Android services, a main device service and an algorithms service,
 * using Messenger-based messaging. Most public calls store the caller's listener in a field, build
 * a Message whose what is a numeric request code and whose Bundle carries the parameters, and send
 * it; the reply comes back to IncomingHandler, which runs on the looper of the thread that built
 * the manager, and handleMessage routes it by code to a private result method that unpacks the
 * Bundle and calls the stored listener. initializeBiometrics must run first: until the main
 * service connects one message can be parked, and the configuration reply (code 1) fills the
 * capability fields and reports through the init listener. Four blocking calls instead send from a
 * helper thread with replies aimed at a dedicated SyncLooperThread, and wait on a CountDownLatch
 * until handleSyncMessage stores the answer. finalizeBiometrics unbinds, optionally stops the
 * service and ends those looper threads.
 */
package com.zalrafen.biometrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Client of the Biometrics Service that sends messages to the service
 * via a Messenger and handles messages received from the service via a Messenger.
 * <p/>
 * This manager class is used by client apps to bind to the Biometrics Service
 * and also to interact with the service.
 */

@SuppressLint("NewApi")
public class BiometricsManager implements Biometrics {
    /**
     * Built from the class name and shared by every log call, including those in the nested
     * handler and thread classes.
     */
    private static final String TAG = BiometricsManager.class.getName();
    /**
     * Returned unchanged by getDeviceLibraryVersion; it is never sent to either service.
     */
    private static final String DEVICE_LIBRARY_VERSION = "2.0.1";
    // Minimum version expected of the native Biometrics Service.
    private static final int MINIMUM_VERSION_CODE = 3;
    /**
     * Passed to onInitialized next to the name the service reports, for display; only the numeric
     * MINIMUM_VERSION_CODE decides OK or FAIL.
     */
    private static final String MINIMUM_VERSION_NAME = "1.03";
    /**
     * Set only by getConfigurationResult and compared with MINIMUM_VERSION_CODE there, e.g. a
     * reported 2 gives FAIL and 3 or above gives OK.
     */
    private int versionCode;
    /**
     * These "???" placeholders are what the getters return until the configuration reply arrives;
     * after it they hold the Bundle values, which are null for absent keys.
     */
    private String version_name = "???";
    private String deviceId = "???";
    private String productName = "???";
    /**
     * Every capability flag is overwritten by getConfigurationResult; before that reply the
     * getters report these start values, true for hasUsbCamera and false for the rest.
     */
    private boolean hasCardReader = false;
    private boolean hasFingerprintScanner = false;
    private boolean hasFaceCamera = false;
    private boolean hasIrisScanner = false;
    private boolean hasUsbCamera = true;
    private boolean hasUsbFileAccessEnabling = false;
    private boolean hasFmdMatcher = false;
    private boolean hasNfcCard = false;
    /**
     * Set true when the main service connects, before the configuration reply, and not reset by
     * onServiceDisconnected or finalizeBiometrics.
     */
    private boolean biometricsInitialized = false;
    private boolean hasMrzReader = false;
    /**
     * Stays null until the configuration reply, after which it is one of the enum values and NONE
     * for a missing or unrecognised type string.
     */
    private FingerprintScannerType fingerprintScannerType;
    /**
     * Explicit-component intent used for startService and stopService; binding uses a separate
     * action-plus-package intent built in initializeBiometrics.
     */
    private Intent credenceServiceIntent = new Intent();
    /**
     * Null means the main service is not connected; sendMessageToService parks messages while it
     * is null and initializeBiometrics treats non-null as already connected.
     */
    private Messenger remoteMessenger = null; // to send messages to the service
    /**
     * Handler() binds to the Looper of the constructing thread, so the manager must be built on a
     * thread that has one, usually the main thread, and all non-blocking replies run there.
     */
    private final Handler handler = new IncomingHandler(this); // receives messages from service.
    /**
     * Set as replyTo on every non-blocking send, so the services answer into IncomingHandler.
     */
    private final Messenger localMessenger = new Messenger(handler);
    /**
     * Only one message fits here; a second send before the main service connects replaces the
     * first, which is then never delivered.
     */
    private Message delayedMsg = null;
    /**
     * Set when either service disconnects; the next send that finds no main connection clears it
     * and starts exactly one rebind through initializeBiometrics.
     */
    private boolean disconnected = false;

    // Client apps register the following "listeners".
    private OnInitializedListener initializedListener = null;
    /**
     * Each listener field holds only the last listener given; a new request replaces it, so a
     * reply to an earlier request of the same kind reaches the newer listener.
     */
    private OnCardCommandListener cardCommandListener;
    /**
     * Receives code 47 replies that land in handleMessage, i.e. those from the listener variant of
     * cardCommand, not from cardCommandSync.
     */
    private OnCardCommandSyncResultListener cardCommandSyncResultListener;
    /**
     * Besides open and close results, this listener is told SYSTEM_OFF whenever either service
     * disconnects, and it is cleared after a close result or close notification.
     */
    private CardReaderStatusListner cardReaderStatusListener;
    private OnNfcUpdateListener nfcUpdateListener;
    private PreferencesListener preferencesListener;
    private OnEktpCardReadListener ektpCardReadListener = null;
    private OnCardStatusListener cardStatusListener = null;
    private OnEnrollListener enrollListener;
    private OnMatchListener matchListener;
    private OnGetFaceQualityListener getFaceQualityListener;
    /**
     * The grabFingerprint overloads leave exactly one of these four fields set, so
     * grabFingerprintResult reports each capture to a single listener kind.
     */
    private OnFingerprintGrabbedListener fingerprintGrabbedListener;
    private OnFingerprintGrabbedRawListener fingerprintGrabbedRawListener;
    private OnFingerprintGrabbedFullListener fingerprintGrabbedFullListener;
    private OnFingerprintGrabbedWSQListener fingerprintGrabbedWSQListener;
    private FingerprintReaderStatusListener fingerprintStatusListener;
    /**
     * Its handler is the reply target for code 49, so fingerprint sync replies are handled on this
     * thread while the caller waits on fingerprintSyncLatch.
     */
    private SyncLooperThread fingerprintSyncLooper;
    /**
     * A fresh latch of count 1 per grabFingerprintSync call; onFingerprintSyncCommandResult counts
     * it down once a complete OK or FAIL result is stored.
     */
    private CountDownLatch fingerprintSyncLatch;
    /**
     * Volatile because it is written on the fingerprint looper thread and read by the caller after
     * await returns.
     */
    private volatile FingerprintSyncResponse fingerprintSyncResponseData;
    /**
     * The two halves of a split decompression reply; onDecompressWsq joins them once both are
     * present and then clears them.
     */
    private byte[] decompressedWSQFirst;
    private byte[] decompressedWSQSecond;
    private MRZStatusListener mrzReaderStatusListener;
    private OnMrzReadListener mrzReadListener;
    /**
     * cardConnectLooper, its latch and its volatile result serve only cardConnectSync; the result
     * is written on the looper thread and read by the waiting caller.
     */
    private SyncLooperThread cardConnectLooper;
    private CountDownLatch cardConnectLatch;
    private volatile boolean cardConnectResponseData;
    /**
     * Same pattern as the connect trio, for cardDisconnectSync and code 51.
     */
    private SyncLooperThread cardDisconnectLooper;
    private CountDownLatch cardDisconnectLatch;
    private volatile boolean cardDisconnectResponseData;
    private OnMrzDocumentStatusListener mrzDocumentStatusListener = null;
    /**
     * Raw-image halves shared by grabFingerprintResult and onFingerprintSyncCommandResult; a half
     * left from one path can be joined with a half from the other.
     */
    private byte[] rawImageFirst; //for raw image
    private byte[] rawImageSecond; //for raw image
    private EpassportReaderStatusListner epReaderStatusListner;
    private OnEpassportCardStatusListener ePassportCardStatusListener;
    private OnEpassportCommandListener epCommandListener;
    private OnCheckAlgorithmLicensesListener checkAlgorithmLicensesListener;
    /**
     * Reply target for code 47 sent by cardCommandSync; its latch and volatile
     * cardSyncResponseData work like the fingerprint trio.
     */
    private SyncLooperThread syncLooper;
    private CountDownLatch cardSyncLatch;
    private OnConvertToWsqListener convertToWsqListener;
    private OnDecompressWsqListener onDecompressWsqListener;
    private OnConvertToKind7Listener convertToKind7Listener;
    private OnConvertToJpegListener convertToJpegListener;
    private volatile CardCommandResponse cardSyncResponseData;
    /**
     * Null until the algorithms service connects or after it disconnects; sendMessageToAlgorithms
     * then drops the message and returns false instead of parking it.
     */
    private Messenger algorithmsMessenger; // to send messages to algorithms service
    private OnIrisesCapturedListener irisesCapturedListener;
    /**
     * The two getFingerQuality overloads set one of these two fields and clear the other, and
     * getFingerQualityResult calls whichever is set.
     */
    private OnFingerQualityListener oldFingerQualityListener;
    private OnGetFingerQualityListener getFingerQualityListener;
    private OnConvertToFmdListener convertToFmdListener;
    private OnCompareFmdListener compareFmdListener;
    private OnCcfToFmdConverionListener onCcfToFmdConverionListener;
    private OnFmdToCcfConversionListener onFmdToCcfConversionListener;

    private static int DEFAULT_FACE_PREVIEW_WIDTH = 320;
    private static int DEFAULT_FACE_PREVIEW_HEIGHT = 240;
    private static final int RESULT_CODE_FIRST = 9000;
    private static final int RESULT_CODE_LAST = 9099;
    private static final int RC_TAKE_PHOTO = 9001;

    //Constructors
    public BiometricsManager(Activity activity) {
        // Four looper threads start before anything else; each blocking call kind gets its own, so
        // its replies are processed on a thread other than the one blocked in await. If a reply
        // went to a handler on the waiting thread, the latch could only be counted down after the
        // wait had already timed out.
        syncLooper = new SyncLooperThread(this);
        syncLooper.start();

        fingerprintSyncLooper = new SyncLooperThread(this);
        fingerprintSyncLooper.start();

        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();

        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();

        // Keeps the activity's base context rather than the Activity itself for starting, binding,
        // unbinding and stopping the services.
        context = activity.getBaseContext();
        // Only this explicit intent is used with startService and stopService for the main
        // service.
        credenceServiceIntent.setComponent(new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE"));
    }

    /**
     * Same setup as the Activity constructor, but the given context is stored as-is.
     */
    public BiometricsManager(Context context) {
        syncLooper = new SyncLooperThread(this);
        syncLooper.start();

        fingerprintSyncLooper = new SyncLooperThread(this);
        fingerprintSyncLooper.start();

        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();

        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();

        this.context = context;
        credenceServiceIntent.setComponent(new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE"));
    }

    @Override
    public void initializeBiometrics(Biometrics.OnInitializedListener listener) {
        // The listener is replaced even when already connected; in that case no new configuration
        // request is sent, so this listener gets no onInitialized call from here.
        initializedListener = listener;
        // Check here if the connection is already made or not.
        if (remoteMessenger != null) {
            Log.d(TAG, "initializeBiometrics - already connected");
            return;
        }
        // Otherwise proceed
        Log.d(TAG, "initializeBiometrics");
        // Started as well as bound, so the main service can outlive the binding;
        // finalizeBiometrics stops it only when asked to.
        context.startService(credenceServiceIntent);
        Intent service_intent;
        service_intent = new Intent();
        service_intent.setAction("com.zalrafen.service.SERVICE");
        service_intent.setPackage("com.zalrafen.service");
        // Both bindings share service_connection; onServiceConnected and onServiceDisconnected
        // tell them apart by the component's package name.
        context.bindService(service_intent, service_connection, Context.BIND_AUTO_CREATE);

        // To launch algorithms service before binding to algorithms service.
        context.startService(new Intent().setComponent(new ComponentName("com.zalrafen.algorithms", "com.zalrafen.algorithms.SERVICE")));
        // Also use Bind Service to connect to algorithms service
        service_intent = new Intent();
        // The algorithms service is bound by action plus package like the main one; its connection
        // only sets algorithmsMessenger and sends nothing.
        service_intent.setAction("com.zalrafen.algorithms.SERVICE");
        service_intent.setPackage("com.zalrafen.algorithms");
        context.bindService(service_intent, service_connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void finalizeBiometrics(boolean stop_service) {
        // With no init listener (never initialised or already finalised) the unbind is skipped,
        // but the stop request and the looper shutdown still run.
        Log.d(TAG, "finalizeBiometrics - stop_service: " + stop_service);
        // The listener is set from initializeBiometrics, which binds, to the end of this method, so
        // the bindings are released whether or not the main service is connected.
        if (null != initializedListener) {
            Log.d(TAG, "finalizeBiometrics - requesting Unbind Service:" + service_connection.toString());
            // A single unbindService call with the shared service_connection, which was used for
            // both bindings.
            context.unbindService(service_connection);
            // Cleared here so a later send finds no connection; because initializedListener is
            // cleared next, such sends are dropped rather than parked.
            remoteMessenger = null;
        }
        if (stop_service) {
            // Uses the explicit-component intent; without the flag the started service keeps
            // running after the unbind.
            context.stopService(credenceServiceIntent);
            Log.d(TAG, "finalizeBiometrics - requesting Stop Service");
        }
        // After this, sendMessageToService neither parks messages nor rebinds, and a late
        // configuration reply calls no listener.
        initializedListener = null;
        // The blocking calls' looper threads end here too.
        syncLooper.getSyncHandler().getLooper().quitSafely();
        fingerprintSyncLooper.getSyncHandler().getLooper().quitSafely();
        cardConnectLooper.getSyncHandler().getLooper().quitSafely();
        cardDisconnectLooper.getSyncHandler().getLooper().quitSafely();
    }

    // Handler of incoming messages from the service.
    // This static class prevents memory leak
    private static class IncomingHandler extends Handler {
        /**
         * Only a weak reference to the manager is held, so queued service replies do not keep it
         * alive.
         */
        private final WeakReference<BiometricsManager> outer;

        IncomingHandler(BiometricsManager biometricsManager) {
            // Using a weak reference means you won't prevent garbage collection
            outer = new WeakReference<>(biometricsManager);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null manager or message is only logged, so replies arriving after the manager is
            // collected are dropped.
            if (null == msg) {
                Log.d(TAG, "BiometricsManager:: Got NULL message");
            } else if (outer.get() != null) {
                // Hands the reply to the manager's private handleMessage on this handler's thread,
                // where all non-blocking listener callbacks therefore run.
                outer.get().handleMessage(msg);
            } else {
                Log.d(TAG, "BiometricsManager:: BiometricsManager is NULL");
            }
        }
    }

    // This static class prevents memory leak
    private static class SyncLooperThread extends Thread {
        /**
         * Written in run and read in getSyncHandler, both under this thread object's monitor.
         */
        private Handler mSyncHandler;

        // Waits for run() to make the handler, so a blocking call made right after the manager is
        // constructed does not get null.
        private synchronized Handler getSyncHandler() {
            // The loop re-checks after each wake-up, so a spurious wake-up cannot return null; it
            // ends once run has published the handler.
            while (mSyncHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // On interruption the method returns null instead of waiting further.
                    return null;
                }
            }
            return mSyncHandler;
        }

        @Override
        public void run() {
            // Looper.prepare must come before new Handler() so the handler binds to this thread's
            // looper rather than failing for lack of one.
            Looper.prepare();
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (null == msg) {
                        Log.d(TAG, "SyncLooperThread:: Got NULL message");
                    } else {
                        // Every sync looper thread forwards to the same handleSyncMessage, so a
                        // reply is dispatched by its what code, not by which looper thread
                        // received it.
                        outer.get().handleSyncMessage(msg);
                    }
                }
            };
            // Publishing under the monitor and calling notifyAll releases any thread parked in
            // getSyncHandler.
            synchronized (this) {
                mSyncHandler = handler;
                notifyAll();
            }
            // Blocks here processing replies until finalizeBiometrics quits this looper.
            Looper.loop();
        }

        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<BiometricsManager> outer;
        /**
         * Weak reference so the running thread does not keep the manager reachable.
         */
        SyncLooperThread(BiometricsManager biometricsManager) {
            outer = new WeakReference<>(biometricsManager);
        }

    }

    /*
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection service_connection = new ServiceConnection() {
        // Runs once for each of the two bindings; the package name decides which messenger is set.
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            // This is called when the connection with the service has been established, giving us the object we
            // can use to interact with the service.  We are communicating with the service using a Messenger so here
            // we get a client-side representation of that from the raw service object.
            Log.d(TAG, "onServiceConnected - " + component.getClassName() + ", " + component.getPackageName());
            // If algorithm service then connect to algorithm service messenger
            if (component.getPackageName().equals("com.zalrafen.algorithms")) {
                // The algorithms connection only stores its messenger; parked messages and the
                // configuration request belong to the main service.
                algorithmsMessenger = new Messenger(service);
            } else {
                // Set on main-service connection, before the configuration reply has arrived.
                biometricsInitialized = true;
                // Otherwise connect to service messenger
                remoteMessenger = new Messenger(service);
                //if any delayedMsg perform that first.
                Message msg;
                // A parked message is sent first, then the configuration request (code 1).
                if (delayedMsg != null) {
                    // The parked message goes out first and keeps any replyTo it already had, so a
                    // parked blocking-call message still answers to its sync looper.
                    msg = delayedMsg;
                    delayedMsg = null;
                    sendMessageToService(msg);
                }
                // Configuration request, code 1, with arg1 and arg2 zero; its reply reaches
                // getConfigurationResult, which calls onInitialized.
                msg = Message.obtain(null, 1, 0, 0);
                sendMessageToService(msg);
            }
        }

        // Called when a bound service's process goes away; the binding itself stays registered.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is,
            // its process crashed.
            Log.d(TAG, "onServiceDisconnected - " + component.getClassName() + ", " + component.getPackageName());
            // Set for either service, but only a send to the main service acts on it by rebinding.
            disconnected = true;
            if (component.getPackageName().equals("com.zalrafen.algorithms")) {
                algorithmsMessenger = null;
            } else {
                // Nulling the main messenger makes the next sendMessageToService park its message
                // and rebind.
                remoteMessenger = null;
            }
            if (cardReaderStatusListener != null) {
                // The card reader listener is told SYSTEM_OFF on disconnect of either service and
                // is not cleared here, unlike in onCloseNotification.
                cardReaderStatusListener.onCardReaderClosed(Biometrics.ResultCode.OK, Biometrics.CloseReasonCode.SYSTEM_OFF);
            }
        }
    };

    /**
     * Sends to the main service, with replies going to IncomingHandler (a parked blocking-call
     * message keeps its own reply messenger). With no connection, the
     * message is parked only when an init listener exists, and after a disconnect one rebind is
     * started. Without a listener the message is dropped.
     */
    private void sendMessageToService(Message msg) {
        // Every non-blocking main-service request goes through here; failures are logged only and
        // no listener is told.
        Log.d(TAG, "sendMessageToService(Message)");
        // While unconnected, a message is parked only if initializeBiometrics has set a listener;
        // after finalizeBiometrics it is dropped.
        if (null == remoteMessenger) {
            Log.w(TAG, "sendMessageToService - no remoteMessenger");
            if (null != initializedListener) {
                if (disconnected) {
                    disconnected = false;
                    // Because remoteMessenger is null, this call starts and binds both services
                    // again; the cleared flag keeps later sends from repeating it before the
                    // reconnect.
                    initializeBiometrics(initializedListener);
                }
                // Parked after the rebind starts; onServiceConnected sends it before the
                // configuration request.
                delayedMsg = msg;
            }
            return;
        }
        try {
            // A parked blocking-call message keeps the reply messenger of its sync looper.
            if (msg.replyTo == null) {
                // Message.obtain leaves replyTo null, so ordinary requests get localMessenger
                // here.
                msg.replyTo = localMessenger;
            }
            Log.d(TAG, "sending message to service");
            // A one-way send: the result arrives later as a separate reply message.
            remoteMessenger.send(msg);
        } catch (RemoteException e) {
            // A RemoteException loses the message; nothing is parked or retried.
            Log.e(TAG, "sendMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Replies to these messages go to the given messenger of a sync looper thread.
    private void sendSyncMessageToService(Message msg, Messenger syncMessenger) {
        // Called from the helper threads of the blocking calls, not from the handler thread.
        Log.d(TAG, "sendSyncMessageToService(Message)");
        // The field is read once, so the null check and the send use the same value even if the
        // connection callbacks change the field meanwhile.
        Messenger remoteMessenger = this.remoteMessenger;
        // replyTo is set before any parking, so a parked blocking message still answers to its
        // sync looper when onServiceConnected sends it.
        msg.replyTo = syncMessenger;
        if (null == remoteMessenger) {
            Log.w(TAG, "sendSyncMessageToService - no remoteMessenger");
            if (null != initializedListener) {
                if (disconnected) {
                    disconnected = false;
                    initializeBiometrics(initializedListener);
                }
                // Parked like an ordinary message; the blocked caller keeps waiting and gets a
                // result only if the reconnect and reply finish within its timeout.
                delayedMsg = msg;
            }
            return;
        }
        try {
            // On a RemoteException nothing stores a result, so the waiting caller times out and
            // sees its reset value.
            remoteMessenger.send(msg);
            Log.d(TAG, "sent sync message to service");
        } catch (RemoteException e) {
            Log.e(TAG, "sendSyncMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unlike the main-service path, nothing is parked and no rebind starts; of the shown callers
     * only matchBiometric acts on the false return.
     */
    private boolean sendMessageToAlgorithms(Message msg) {
        if (algorithmsMessenger == null) {
            Log.w(TAG, "sendMessageToAlgorithms - no algorithmsMessenger");
            return false;
        }
        try {
            // Algorithms replies also land in IncomingHandler and share handleMessage's switch
            // with main-service replies.
            msg.replyTo = localMessenger; // send messages to algorithm service always goes to the local messenger.
            algorithmsMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "sendMessageToAlgorithms exception- " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Handle messages received from the Biometrics Service.
     *
     * @param msg Incoming message from Biometrics Service
     */
    private void handleMessage(Message msg) {
        // Handle the msg.what value from the service.
        if (null == msg) {
            // IncomingHandler already filters null messages; this guard repeats it for direct
            // callers.
            Log.d(TAG, "BiometricsManager:: Got NULL message");
            return;
        }
        // Only replies sent with localMessenger as replyTo land here, from both the main and the
        // algorithms service. Replies to the blocking calls (47, 49, 50, 51) go to
        // handleSyncMessage instead; a 47 here answers cardCommand with a sync result listener.
        switch (msg.what) {
            // Configuration reply to the request sent from onServiceConnected.
            case 1:
                getConfigurationResult(msg);
                break;

            // A code 47 reaches this handler only when sent with localMessenger, i.e. from the
            // listener variant of cardCommand.
            case 47:
                if (cardCommandSyncResultListener != null) {
                    Bundle data = msg.getData();
                    cardCommandSyncResultListener.onCardCommandSyncResult(new CardCommandResponse(data.getByte("sw1"),
                            data.getByte("sw2"), data.getByteArray("data"), getResultCode(msg)));
                }
                break;

            // Code 4 answers every grabFingerprint overload; grabFingerprintResult picks the
            // listener that is set.
            case 4:
                Log.d(TAG, "GOT THE GRAB_FINGERPRINT MESSAGE");
                grabFingerprintResult(msg);
                break;

            case 5:
                captureIrisesResult(msg);
                break;

            case 6:
                convertToWsqResult(msg);
                break;

            case 7:
                convertToKind7Result(msg);
                break;

            case 8:
                getFaceQualityResult(msg);
                break;

            case 9:
                getFingerQualityResult(msg);
                break;

            // Code 12 answers cardCommand with an OnCardCommandListener; a separate code 47 serves
            // the sync-result variant.
            case 12:
                cardCommandResult(msg);
                break;

            case 13:
                checkAlgorithmLicensesResult(msg);
                break;

            case 14:
                convertToJpegResult(msg);
                break;

            case 16:
                Log.d(TAG, "GOT THE CONVERT_FMD MESSAGE");
                convertToFmdResult(msg);
                break;

            case 17:
                Log.d(TAG, "GOT THE COMPARE_FMD MESSAGE");
                compareFmdResult(msg);
                break;

            case 18:
                Log.d(TAG, "GOT THE READ_NFC MESSAGE");
                grabNfcResult(msg);
                break;

            case 19:
                Log.d(TAG, "GOT THE NFC_STATUS_UPDATE MESSAGE");
                updateNfcResult(msg);
                break;

            case 20:
                Log.d(TAG, "GOT THE ENROLL_BIOMETRICS message back");
                enrollResult(msg);
                break;

            case 21:
                Log.d(TAG, "GOT THE MATCH_BIOMETRICS message back");
                matchResult(msg);
                break;

            case 22:
                cardStatusChangeResult(msg);
                break;

            case 24:
                Log.d(TAG, "GOT THE CARD_OPEN_COMMAND MESSAGE");
                onCardReaderOpenStatusResult(msg);
                break;

            case 26:
                Log.d(TAG, "GOT THE READ_MRZ MESSAGE");
                readMrzResult(msg);
                break;

            case 27:
                Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
                onCardCloseStatusResult(msg);
                break;

            // Get and set preferences replies both go to onPreferences and to the one shared
            // preferencesListener.
            case 28:
                Log.d(TAG, "GOT THE GET_PREFERENCES MESSAGE");
                onPreferences(msg);
                break;

            case 29:
                Log.d(TAG, "GOT THE SET_PREFERENCES MESSAGE");
                onPreferences(msg);
                break;

            case 30:
                Log.d(TAG, "GOT THE OPEN_MRZ MESSAGE");
                onMrzOpenStatusResult(msg);
                break;

            case 31:
                Log.d(TAG, "GOT THE CLOSE_MRZ MESSAGE");
                onMrzCloseStatusResult(msg);
                break;

            case 32:
                Log.d(TAG, "GOT THE EPASS_CARD_OPEN MESSAGE");
                onEpReaderOpenStatusResult(msg);
                break;

            case 33:
                Log.d(TAG, "GOT THE EPASS_CARD_COMMAND MESSAGE");
                ePassportCommandResult(msg);
                break;

            case 34:
                Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
                onEpReaderCloseStatusResult(msg);
                break;

            case 35:
                Log.d(TAG, "GOT THE MRZ_STATUS_CHANGE MESSAGE");
                mrzDocumentStatusChangeResult(msg);
                break;

            case 36:
                Log.d(TAG, "GOT THE CLOSE_FINGERPRINT MESSAGE");
                onFingerprintCloseStatusResult(msg);
                break;

            case 37:
                Log.d(TAG, "GOT THE SCARD_STATUS_CHANGE MESSAGE");
                epassportCardChangeResult(msg);
                break;

            case 41:
                Log.d(TAG, "GOT THE CLOSE_IRIS MESSAGE");
                onIrisScannerCloseStatusResult(msg);
                break;

            case 43:
                onBcFmdToCcfConversion(msg);
                break;

            case 44:
                onBcCcfToFmdConversion(msg);
                break;

            case 48:
                onDecompressWsq(msg);
                break;

            case 52:
                Log.d(TAG, "GOT THE OPEN_FINGERPRINT MESSAGE");
                onFingerprintOpenStatusResult(msg);
                break;

            // Codes 96 and 97 are also the arg2 values getReasonCode maps to SCREEN_OFF and
            // SYSTEM_OFF.
            case 96:
                Log.d(TAG, "GOT THE SCREEN_OFF message back");
                onCloseNotification(Biometrics.CloseReasonCode.SCREEN_OFF);
                break;

            case 97:
                Log.d(TAG, "GOT THE SYSTEM_OFF message back");
                onCloseNotification(Biometrics.CloseReasonCode.SYSTEM_OFF);
                break;
            // Replies to codes with no case here, such as 15, 25, 98 and 99, and any sync code
            // arriving on this handler, are only logged.
            default:
                Log.w(TAG, "handleMessage - unexpected message: " + msg.what);
        }
    }

    /**
     * Logs activity results forwarded by the client app.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; no request or listener is affected by activity results.
        Log.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
    }

    @Override
    public void registerCardStatusListener(OnCardStatusListener cardStatusListener) {
        Log.d(TAG, "registerCardStatusListener");
        // Only stores the listener; status events arriving as code 22 are passed to it, and a
        // later registration replaces it.
        this.cardStatusListener = cardStatusListener;
    }

    @Override
    public void registerMrzReadListener(OnMrzReadListener mrzReadListener) {
        Log.d(TAG, "registerMrzReadListener");
        this.mrzReadListener = mrzReadListener;
    }

    @Override
    public void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener mrzDocumentStatusListener) {
        Log.d(TAG, "registerMrzDocumentStatusListener");
        this.mrzDocumentStatusListener = mrzDocumentStatusListener;
    }

    @Override
    public void registerEpassportCardStatusListener(OnEpassportCardStatusListener ePassportCardStatusListener) {
        Log.d(TAG, "registerEpassportCardStatusListener");
        this.ePassportCardStatusListener = ePassportCardStatusListener;
    }

    // Get functions implemented below

    @Override
    public String getSDKVersion() {
        // "???" until the configuration reply, then the service's reported name, null if that key
        // is absent.
        return this.version_name;
    }

    @Override
    public String getDeviceLibraryVersion() {
        // A constant of this library, independent of the service connection.
        return DEVICE_LIBRARY_VERSION;
    }

    @Override
    public String getDeviceId_2() {
        return this.deviceId;
    }

    @Override
    public boolean hasCardReader() {
        return this.hasCardReader;
    }

    @Override
    public boolean hasFingerprintScanner() {
        return this.hasFingerprintScanner;
    }

    @Override
    public FingerprintScannerType getFingerprintScannerType() {
        return fingerprintScannerType;
    }

    @Override
    public boolean hasIrisScanner() {
        return this.hasIrisScanner;
    }

    @Override
    public boolean hasNfcCard() {
        return this.hasNfcCard;
    }

    @Override
    public boolean hasMrzReader() {
        return this.hasMrzReader;
    }

    @Override
    public  boolean hasUsbCamera(){return this.hasUsbCamera; }

    @Override
    public  boolean hasFmdMatcher(){return this.hasFmdMatcher;}

    @Override
    public boolean hasUsbFileAccessEnabling() {
        return this.hasUsbFileAccessEnabling;
    }

    @Override
    public String getProductName() {
        return this.productName;
    }

    /**
     * True once the main service has connected, even if the configuration reply has not yet
     * arrived.
     */
    public boolean biometricsInitialized() {
        return biometricsInitialized;
    }

    void onPause() {
        Log.d(TAG, "onPause");
        // Package-private; code 98 has no reply case in handleMessage.
        Message msg = Message.obtain(null, 98, 0, 0);
        sendMessageToService(msg);
    }

    @Override
    public void cancelCapture() {
        Log.d(TAG, "cancelCapture");
        // Code 99 carries no data; grabFingerprintSync also sends it after every wait.
        Message msg = Message.obtain(null, 99, 0, 0);
        sendMessageToService(msg);
    }

    @Override
    public boolean cameraFlashControl(boolean flashState) {
        // Flash state travels in the Bundle; no listener is involved and no reply is routed.
        Message msg = Message.obtain(null, 25, 0, 0);
        Bundle data = new Bundle();
        data.putBoolean("FLASH_STATE", flashState);
        msg.setData(data);
        sendMessageToService(msg);
        // Returns true whether the message was sent, parked or dropped.
        return true;
    }

    @Override
    public void cardOpenCommand(CardReaderStatusListner cardReaderStatusListener) {
        // The listener is stored before sending so the code 24 open reply, close replies and
        // disconnect notices reach it.
        this.cardReaderStatusListener = cardReaderStatusListener;
        Message msg = Message.obtain(null, 24, 0, 0);
        sendMessageToService(msg);
    }

    @Override
    public void cardCloseCommand() {
        // Code 27 reply goes to onCardCloseStatusResult, which clears cardReaderStatusListener
        // afterwards.
        Message msg = Message.obtain(null, 27, 0, 0);
        sendMessageToService(msg);
    }

    @Override
    public void cardCommand(ApduCommand apduCommand, boolean t0AndT1, OnCardCommandListener onCardCommandListener) {
        // Reply code 12 goes to cardCommandResult, which passes rc, sw1, sw2 and data to this
        // listener.
        cardCommandListener = onCardCommandListener;
        Message msg = Message.obtain(null, 12, 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("APDU", apduCommand);
        data.putBoolean("PROTOCOL_T0_T1", t0AndT1);

        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * Blocks the calling thread up to timeOut ms, so it should not be called on the thread that
     * owns IncomingHandler if that thread must keep handling other replies.
     */
    public CardCommandResponse cardCommandSync(final ApduCommand apduCommand, final boolean t0AndT1, final int timeOut) {
        // Sends an APDU as code 47 with replies on syncLooper, and blocks the caller up to timeOut
        // ms. The latch is created before the sender thread starts, so onCardSyncCommandResult
        // always has a latch to count down. The response is reset, so a missing reply returns null.
        cardSyncLatch = new CountDownLatch(1);
        cardSyncResponseData = null;
        // The helper thread fetches the sync handler, waiting if the looper thread has not made it
        // yet, and sends while the caller waits on the latch.
        Thread cardSyncCommandThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = Message.obtain(null, 47, 0, 0);
                Bundle data = new Bundle();
                data.putParcelable("APDU", apduCommand);
                data.putBoolean("PROTOCOL_T0_T1", t0AndT1);
                msg.setData(data);
                // Wrapping syncLooper's handler makes the service answer onto that thread, where
                // onCardSyncCommandResult counts down the latch.
                Messenger syncMessenger = new Messenger(syncLooper.getSyncHandler());
                Log.d(TAG, "Prepared card sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });
        // The latch already exists, so even an immediate reply finds something to count down.
        cardSyncCommandThread.start();
        try {
            Log.d(TAG, "Waiting for " + timeOut + "ms until the cardSyncLatch counts down");
            // The await result is ignored: a reply and a timeout both continue, and the caller
            // tells them apart only by a null return.
            cardSyncLatch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "cardSyncLatch timed out after waiting for " + timeOut + " ms ");
            e.printStackTrace();
        }
        try {
            // Joining ensures the send attempt has finished before returning; a reply can still
            // arrive later and overwrite cardSyncResponseData.
            cardSyncCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the cardSyncCommandThread");
            e.printStackTrace();
        }
        if (cardSyncResponseData != null && cardSyncResponseData.data != null) {
            Log.d(TAG, "Returning card sync command response data of length " + cardSyncResponseData.data.length);
        } else {
            Log.w(TAG, "Returning card sync command response data as null");
        }
        // Null when no reply arrived within timeOut; otherwise status bytes, data and result code
        // from the service.
        return cardSyncResponseData;
    }


    /**
     * Non-blocking variant: the same code 47, but replyTo becomes localMessenger, so the reply is
     * handled by handleMessage instead of the sync looper.
     */
    @Override
    public void cardCommand(ApduCommand apduCommand, boolean t0AndT1, OnCardCommandSyncResultListener onCardCommandListener) {
        // The reply comes to handleMessage, as code 47, for this listener.
        cardCommandSyncResultListener = onCardCommandListener;
        // Reply data keys sw1, sw2 and data are read in handleMessage's case 47 to build the
        // CardCommandResponse.
        Message msg = Message.obtain(null, 47, 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("APDU", apduCommand);
        data.putBoolean("PROTOCOL_T0_T1", t0AndT1);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public boolean cardConnectSync(int timeout) {
        cardConnectLatch = new CountDownLatch(1);
        // Reset to false before the helper thread starts, so a timeout or a lost message returns
        // false.
        cardConnectResponseData = false;
        // Code 50 with replies on cardConnectLooper. The caller blocks up to timeout ms, then gets
        // what onCardConnectCommandResult stored, or false without a reply.
        Thread cardConnectCommandThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = Message.obtain(null, 50, 0, 0);
                // Replies go to cardConnectLooper, where onCardConnectCommandResult sets the flag
                // and counts down cardConnectLatch.
                Messenger syncMessenger = new Messenger(cardConnectLooper.getSyncHandler());
                Log.d(TAG, "Prepared card connect sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });
        cardConnectCommandThread.start();
        try {
            Log.d(TAG, "Waiting for " + timeout + "ms until the cardConnectLatch counts down");
            // Waits at most timeout ms; whether a reply arrived is seen only through the returned
            // flag.
            cardConnectLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "cardConnectLatch timed out after waiting for " + timeout + " ms ");
            e.printStackTrace();
        }
        try {
            cardConnectCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the cardConnectCommandThread");
            e.printStackTrace();
        }
        Log.w(TAG, "Returning card connect command response data as: " + cardConnectResponseData);
        // True only when the reply's arg1 was 1 (ResultCode.OK); e.g. arg1 3 or 0 both give false.
        return cardConnectResponseData;
    }

    /**
     * Same steps as cardConnectSync, using code 51, cardDisconnectLooper and cardDisconnectLatch.
     */
    @Override
    public boolean cardDisconnectSync(int timeout) {
        cardDisconnectLatch = new CountDownLatch(1);
        cardDisconnectResponseData = false;
        Thread cardDisconnectCommandThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = Message.obtain(null, 51, 0, 0);
                Messenger syncMessenger = new Messenger(cardDisconnectLooper.getSyncHandler());
                Log.d(TAG, "Prepared card disconnect sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });
        cardDisconnectCommandThread.start();
        try {
            Log.d(TAG, "Waiting for " + timeout + "ms until the cardDisconnectLatch counts down");
            cardDisconnectLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "cardDisconnectLatch timed out after waiting for " + timeout + " ms ");
            e.printStackTrace();
        }
        try {
            cardDisconnectCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the cardDisconnectCommandThread");
            e.printStackTrace();
        }
        Log.w(TAG, "Returning card disconnect command response data as: " + cardDisconnectResponseData);
        // True only if a reply with arg1 1 arrived within timeout; otherwise the reset value
        // false.
        return cardDisconnectResponseData;
    }

    /**
     * Assigned once by a constructor and used for every start, bind, unbind and stop call.
     */
    private Context context;

    @Override
    public void ektpCardReadCommand(int readerDeviceId, byte[] binaryApduCommand, Biometrics.OnEktpCardReadListener ektpCardReadListener) {
        Log.d(TAG, "BiometricsManager sendNfcReadCommand Invoked.");
        // Reply code 18 goes to grabNfcResult, which calls this listener with the status string
        // and NFC bytes.
        this.ektpCardReadListener = ektpCardReadListener;
        Message msg = Message.obtain(null, 18, 0, 0);
        // arg1 carries the reader device id, replacing the 0 given to Message.obtain.
        msg.arg1 = readerDeviceId;
        Bundle data = new Bundle();
        data.putByteArray("NFC_DATA", binaryApduCommand);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void updateNfcStatus(OnNfcUpdateListener nfcUpdateListener) {
        Log.d(TAG, "BiometricsManager update nfc Invoked.");
        // Only registers the listener; no request is sent, and status updates arriving as code 19
        // are passed to it.
        this.nfcUpdateListener = nfcUpdateListener;
    }

    @Override
    public FingerprintSyncResponse grabFingerprintSync(int timeout) {
        // Latch and response are reset per call, so a null response after waiting means no
        // complete result arrived.
        fingerprintSyncLatch = new CountDownLatch(1);
        fingerprintSyncResponseData = null;

        Thread fingerprintSyncCommandThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Always a single-finger capture, not saved to disk, with a raw image requested;
                // onFingerprintSyncCommandResult builds the response from the raw bytes and
                // bitmap.
                Message msg = Message.obtain(null, 49, 0, 0);
                Bundle data = new Bundle();
                data.putString("ScanType", "SINGLE_FINGER");
                data.putBoolean("SaveToDisk", false);
                data.putBoolean("ReturnRawImage", true);
                msg.setData(data);
                // Replies go to fingerprintSyncLooper so they are processed while this caller is
                // blocked.
                Messenger syncMessenger = new Messenger(fingerprintSyncLooper.getSyncHandler());
                Log.d(TAG, "Prepared fingerprint sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });

        fingerprintSyncCommandThread.start();

        try {
            Log.d(TAG, "Waiting for " + timeout + "ms until the fingerprintSyncLatch counts down");
            fingerprintSyncLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "fingerprintSyncLatch timed out after waiting for " + timeout + " ms ");
            e.printStackTrace();
        }
        try {
            fingerprintSyncCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the fingerprintSyncCommandThread");
            e.printStackTrace();
        }
        // Code 99 is sent after every wait, whether the capture completed, failed or timed out.
        cancelCapture();
        // No stored result becomes a FAIL response with null bitmap and raw image and status
        // "Timeout".
        if (fingerprintSyncResponseData == null) {
            fingerprintSyncResponseData = new FingerprintSyncResponse(null, null, ResultCode.FAIL, "Timeout");
        } else if (fingerprintSyncResponseData.resultCode == ResultCode.OK) {
            fingerprintSyncResponseData.resultCode = ResultCode.OK;
            fingerprintSyncResponseData.status = "Capture Success";
        } else if (fingerprintSyncResponseData.resultCode == ResultCode.FAIL && fingerprintSyncResponseData.status == null) {
            fingerprintSyncResponseData.status = "Capture Fail";
        }
        // The response is never null here, so reading its status is valid on every path.
        Log.w(TAG, "Returning fingerprint sync response data as: " + fingerprintSyncResponseData.status);
        return fingerprintSyncResponseData;
    }

    /**
     * Each grabFingerprint overload sets one listener kind and clears the other three; this one
     * always saves to disk and asks for no raw image.
     */
    @Override
    public void grabFingerprint(ScanType scanType, OnFingerprintGrabbedListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        // Any scan type not matched below, including null, is sent as "SINGLE_FINGER".
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        data.putString("ScanType", scan_type_str);
        data.putBoolean("SaveToDisk", true);
        data.putBoolean("ReturnRawImage", false);
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * Same as the previous overload except that saveToDisk is taken from the caller.
     */
    @Override
    public void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        data.putString("ScanType", scan_type_str);
        data.putBoolean("SaveToDisk", saveToDisk);
        data.putBoolean("ReturnRawImage", false);
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * The only asynchronous overload asking for a raw image; the raw bytes may arrive whole or in
     * two parts, handled in grabFingerprintResult.
     */
    @Override
    public void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedRawListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        data.putString("ScanType", scan_type_str);
        data.putBoolean("SaveToDisk", saveToDisk);
        // ReturnRawImage is true only here and in grabFingerprintSync.
        data.putBoolean("ReturnRawImage", true);
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * The full listener also receives per-finger bitmaps, ISO templates and file paths from the
     * reply.
     */
    @Override
    public void grabFingerprint(ScanType scanType, OnFingerprintGrabbedFullListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedWSQListener = null;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        data.putString("ScanType", scan_type_str);
        data.putBoolean("SaveToDisk", true);
        data.putBoolean("ReturnRawImage", false);
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * Full-listener variant with caller-chosen saveToDisk.
     */
    @Override
    public void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedFullListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = fingerprintGrabbedListener;
        this.fingerprintGrabbedWSQListener = null;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        data.putString("ScanType", scan_type_str);
        data.putBoolean("SaveToDisk", saveToDisk);
        data.putBoolean("ReturnRawImage", false);
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * The WSQ listener also receives the WSQ file path and NFIQ score from the reply.
     */
    @Override
    public void grabFingerprint(ScanType scanType, OnFingerprintGrabbedWSQListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = fingerprintGrabbedListener;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        data.putString("ScanType", scan_type_str);
        data.putBoolean("SaveToDisk", true);
        data.putBoolean("ReturnRawImage", false);
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * WSQ-listener variant with caller-chosen saveToDisk.
     */
    @Override
    public void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedWSQListener fingerprintGrabbedListener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = fingerprintGrabbedListener;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        data.putString("ScanType", scan_type_str);
        data.putBoolean("SaveToDisk", saveToDisk);
        data.putBoolean("ReturnRawImage", false);
        msg.setData(data);
        sendMessageToService(msg);
    }

    // this is to support synchronous API for finger print scanner.

    private void onFingerprintSyncCommandResult(Message msg) {
        // Runs on fingerprintSyncLooper. A raw image comes either whole, with hint FP_RAW_IMAGE,
        // or as two replies tagged FP_RAW_IMAGE_1 and FP_RAW_IMAGE_2; the latch is counted down
        // only once a complete image with a bitmap, or a FAIL, is stored.
        Log.v(TAG, "onFingerprintSyncCommandResult");

        ResultCode result = getResultCode(msg);
        Bitmap bm;
        String hint;
        Bundle data = msg.getData();
        byte[] rawImage;
        String hintRawImage;
        // Message.getData creates an empty Bundle when none was sent, so absent keys read as null
        // rather than failing.
        if (result == ResultCode.OK && data != null) {
            Log.v(TAG, "onFingerprintSyncCommandResult: OK");

            hint = data.getString("FP_HINT");
            bm = data.getParcelable("FP_BITMAP");

            hintRawImage = data.getString("FP_RAW_IMAGE_HINT");
            Log.v(TAG, "FP_RAW_IMAGE_HINT: " + hintRawImage);
            // Case-insensitive match: a whole raw image in a single reply.
            if (hintRawImage != null && hintRawImage.equalsIgnoreCase("FP_RAW_IMAGE")) {
                // Without a bitmap nothing is stored and the latch stays up, so the caller waits
                // until its timeout.
                if (bm != null) {
                    rawImage = data.getByteArray("FP_RAW_IMAGE");

                    //added to reset data -- need to reset upon error
                    rawImageFirst = null;
                    // Clearing both halves stops a stale half from a split capture being joined
                    // with a later one.
                    rawImageSecond = null;

                    fingerprintSyncResponseData = new FingerprintSyncResponse(bm, rawImage, result, hint);
                    // Once the latch is at zero, further replies still replace
                    // fingerprintSyncResponseData but cannot count down again.
                    if (fingerprintSyncLatch != null && fingerprintSyncLatch.getCount() > 0) {
                        Log.i(TAG, "Counting down fingerprintSyncLatch");
                        fingerprintSyncLatch.countDown();
                    } else {
                        Log.i(TAG, "fingerprintSyncLatch count is < 0, can't count down further");
                    }
                }
            } else {

                // A first half is only stored; the caller keeps waiting for the second.
                if (hintRawImage != null && hintRawImage.equalsIgnoreCase("FP_RAW_IMAGE_1")) {

                    rawImageFirst = data.getByteArray("FP_RAW_IMAGE");
                    if (rawImageFirst != null) {
                        Log.v(TAG, "rawImageFirst " + rawImageFirst.length);
                    }
                }

                if (hintRawImage != null && hintRawImage.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                    rawImageSecond = data.getByteArray("FP_RAW_IMAGE");
                    if (rawImageSecond != null) {
                        Log.v(TAG, "rawImageSecond " + rawImageSecond.length);

                    }
                }
                // Halves are joined only when a bitmap is present and both are held, e.g. 40000
                // and 40000 bytes give one 80000-byte image with the first half at offset 0.
                if (bm != null) {
                    if (rawImageFirst != null && rawImageSecond != null) {
                        // The combined array holds the first half followed by the second, exactly
                        // their summed length.
                        rawImage = new byte[rawImageFirst.length + rawImageSecond.length];

                        System.arraycopy(rawImageFirst, 0, rawImage, 0, rawImageFirst.length);
                        System.arraycopy(rawImageSecond, 0, rawImage, rawImageFirst.length, rawImageSecond.length);
                        Log.v(TAG, "rawImage " + rawImage.length);

                        //add reset
                        rawImageFirst = null;
                        rawImageSecond = null;

                        fingerprintSyncResponseData = new FingerprintSyncResponse(bm, rawImage, result, hint);
                        if (fingerprintSyncLatch != null && fingerprintSyncLatch.getCount() > 0) {
                            Log.i(TAG, "Counting down fingerprintSyncLatch");
                            fingerprintSyncLatch.countDown();
                        } else {
                            Log.i(TAG, "fingerprintSyncLatch count is < 0, can't count down further");
                        }
                    }
                }

            }

        } else if (result == ResultCode.FAIL) {
            // A FAIL reply releases the caller at once; replies with arg1 3 (INTERMEDIATE) match
            // neither branch and are ignored here.
            Log.v(TAG, "onFingerprintSyncCommandResult: Fail");
            hint = data.getString("FP_HINT");
            fingerprintSyncResponseData = new FingerprintSyncResponse(null, null, result, hint);
            if (fingerprintSyncLatch != null && fingerprintSyncLatch.getCount() > 0) {
                Log.i(TAG, "Counting down fingerprintSyncLatch");
                fingerprintSyncLatch.countDown();
            } else {
                Log.i(TAG, "fingerprintSyncLatch count is < 0, can't count down further");
            }
        }

    }

    /**
     * Clears all four grab listeners, so a grab reply arriving before the next grabFingerprint
     * call is dropped with an error log.
     */
    @Override
    public void openFingerprintReader(FingerprintReaderStatusListener onFingerprintReaderStatusListener) {
        fingerprintStatusListener = onFingerprintReaderStatusListener;
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWSQListener = null;
        // Reply code 52 goes to onFingerprintOpenStatusResult, which passes result and hint to
        // fingerprintStatusListener.
        Message msg = Message.obtain(null, 52, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void closeFingerprintReader() {
        // The code 36 reply reaches every fingerprint listener still set, and each is cleared only
        // if the result is OK.
        Message msg = Message.obtain(null, 36, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertFmdToCcf(byte[] fmd, OnFmdToCcfConversionListener onFmdToCcfConversionListener) {
        this.onFmdToCcfConversionListener = onFmdToCcfConversionListener;
        // This two-argument obtain leaves arg1 and arg2 at 0; the reply comes back as code 43.
        Message message = Message.obtain(null, 43);
        Bundle data = new Bundle();
        data.putByteArray("BC_FMD_TO_CCF_INPUT", fmd);
        message.setData(data);
        sendMessageToService(message);
    }

    @Override
    public void convertCcfToFmd(byte[] ccf, OnCcfToFmdConverionListener ccfToFmdConversionListener) {
        // Both convertCcfToFmd overloads use code 44 and the same listener field, so only the last
        // listener receives the reply.
        this.onCcfToFmdConverionListener = ccfToFmdConversionListener;
        Message message = Message.obtain(null, 44);
        Bundle data = new Bundle();
        data.putByteArray("BC_CCF_TO_FMD_INPUT", ccf);
        message.setData(data);
        sendMessageToService(message);
    }
    
    /**
     * Adds image size and resolution as shorts under separate keys alongside the same input key.
     */
    @Override
    public void convertCcfToFmd(byte[] ccf, short sizeX, short sizeY,
                                short resolutionX, short resolutionY, OnCcfToFmdConverionListener ccfToFmdConversionListener) {
        this.onCcfToFmdConverionListener = ccfToFmdConversionListener;
        Message message = Message.obtain(null, 44);
        Bundle data = new Bundle();
        data.putByteArray("BC_CCF_TO_FMD_INPUT", ccf);
        data.putShort("BC_CCF_TO_FMD_INPUT_SIZE_X", sizeX);
        data.putShort("BC_CCF_TO_FMD_INPUT_SIZE_Y", sizeY);
        data.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_X", resolutionX);
        data.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_Y", resolutionY);
        message.setData(data);
        sendMessageToService(message);
    }


    @Override
    public void captureIrises(EyeSelection eyeSelection, OnIrisesCapturedListener onIrisesCapturedListener) {
        // Reply code 5 goes to captureIrisesResult; the close reply code 41 also uses this
        // listener.
        this.irisesCapturedListener = onIrisesCapturedListener;
        Log.d(TAG, "BiometricsManager::captureIrises");
        Message msg = Message.obtain(null, 5, 0, 0);
        Bundle data = new Bundle();
        // Any selection other than LEFT_EYE or RIGHT_EYE, including null, is sent as "BOTH_EYES".
        String eyeSelectionStr = "BOTH_EYES";
        if (eyeSelection == EyeSelection.LEFT_EYE) {
            eyeSelectionStr = "LEFT_EYE";
        } else if (eyeSelection == EyeSelection.RIGHT_EYE) {
            eyeSelectionStr = "RIGHT_EYE";
        }
        data.putString("EyeSelection", eyeSelectionStr);
        msg.setData(data);
        sendMessageToService(msg);
    }


    @Override
    public void closeIrisScanner() {
        // The code 41 reply calls onCloseIrisScanner on irisesCapturedListener, which remains
        // registered afterwards.
        Message msg = Message.obtain(null, 41, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }


    @Override
    public void getFingerQuality(final Bitmap fingerImage, final OnGetFingerQualityListener getFingerQualityListener) {
        Log.v(TAG, "getFingerQuality is called");
        // Both overloads send code 9; this bitmap variant makes the reply go to the integer-score
        // listener only.
        this.getFingerQualityListener = getFingerQualityListener;
        this.oldFingerQualityListener = null;

        Message msg = Message.obtain(null, 9, 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("FP_BITMAP", fingerImage);
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * File-path variant: the reply goes to the listener taking a FingerQuality object.
     */
    @Override
    public void getFingerQuality(String filename, OnFingerQualityListener fingerQualityListner) {
        Log.v(TAG, "getFingerQuality is called with filePath " + filename);
        this.getFingerQualityListener = null;
        this.oldFingerQualityListener = fingerQualityListner;

        Message msg = Message.obtain(null, 9, 0, 0);

        Bundle data = new Bundle();
        data.putString("FP_FILEPATH", filename);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertToJpeg(String inputPathname, int quality, OnConvertToJpegListener onConvertToJpegListener) {
        // With a null listener nothing is sent and the earlier listener is kept.
        if (null == onConvertToJpegListener) {
            return;
        }
        convertToJpegListener = onConvertToJpegListener;
        Message msg = Message.obtain(null, 14, 0, 0);
        Bundle data = new Bundle();
        // The input path travels under FACE_PNG; the reply reuses that key for the output path.
        data.putString("FACE_PNG", inputPathname);
        data.putInt("FACE_QUALITY", quality);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void enableFileAccessOverUsb(boolean enable) {
        // Code 15 has no listener and no reply case in handleMessage.
        Message msg = Message.obtain(null, 15, 0, 0);
        Bundle data = new Bundle();
        data.putBoolean("USB_FILE_ACCESS", enable);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertToFmd(final Bitmap inputBitmapImage, FmdFormat format, OnConvertToFmdListener onConvertToFmdListener) {
        // Both convertToFmd overloads send code 16 and differ only in the key that carries the
        // input, FP_BITMAP or WSQ_ARRAY.
        convertToFmdListener = onConvertToFmdListener;

        Log.d(TAG, "convertToFmd");
        Message msg = Message.obtain(null, 16, 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("FP_BITMAP", inputBitmapImage);
        data.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void convertToFmd(final byte[] wsqArray, FmdFormat format, OnConvertToFmdListener onConvertToFmdListener) {
        // WSQ variant; the reply is read from FMD_DATA_1 by convertToFmdResult, as for the bitmap
        // variant.
        Log.d(TAG, "convertToFmd(WSQ BYTE ARRAY)");
        convertToFmdListener = onConvertToFmdListener;

        Log.d(TAG, "creating message to send to C-Service");
        Message msg = Message.obtain(null, 16, 0, 0);
        Bundle data = new Bundle();
        Log.d(TAG, "adding wsq array to bundle");
        data.putByteArray("WSQ_ARRAY", wsqArray);
        data.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void compareFmd(byte[] fmdData1, byte[] fmdData2, FmdFormat format, OnCompareFmdListener onCompareFmdListener) {
        // Reply code 17 gives a float score read by compareFmdResult.
        compareFmdListener = onCompareFmdListener;
        Message msg = Message.obtain(null, 17, 0, 0);
        Bundle data = new Bundle();
        data.putByteArray("FMD_DATA_1", fmdData1);
        data.putByteArray("FMD_DATA_2", fmdData2);
        data.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(data);
        sendMessageToService(msg);
    }

    /**
     * Any format other than ISO_19794_2_2005, including null, is sent as "ANSI_378_2004".
     */
    private String fmdFormatToString(FmdFormat format) {
        String fmd_format = "ANSI_378_2004";
        if (format == FmdFormat.ANSI_378_2004) {
            fmd_format = "ANSI_378_2004";
        } else if (format == FmdFormat.ISO_19794_2_2005) {
            fmd_format = "ISO_19794_2_2005";
        }
        return fmd_format;
    }

    @Override
    public void readMRZ(OnMrzReadListener onMrzReadListener) {
        Log.d(TAG, "Biometrics Manager : readMRZ()");

        // Shares mrzReadListener with registerMrzReadListener, so this replaces any listener
        // registered there.
        this.mrzReadListener = onMrzReadListener;
        Message msg = Message.obtain(null, 26, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    // Opens the MRZ reader
    @Override
    public void openMRZ(MRZStatusListener onMRZStatusListener) {

        // The code 30 open reply and code 31 close reply go to this listener, which is cleared
        // after the close.
        this.mrzReaderStatusListener = onMRZStatusListener;
        Message msg = Message.obtain(null, 30, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    // closes MRZ reader
    @Override
    public void closeMRZ() {
        // Close results are reported only if an openMRZ listener is still set.
        Message msg = Message.obtain(null, 31, 0, 0);
        Bundle data = new Bundle();
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void setPreferences(String key, String value, PreferencesListener onPreferencesListener) {
        // Get and set share preferencesListener, so overlapping requests both report to the last
        // listener given.
        this.preferencesListener = onPreferencesListener;
        Message msg = Message.obtain(null, 29, 0, 0);
        Bundle data = new Bundle();
        data.putString("PREFERENCES_KEY", key);
        data.putString("PREFERENCES_VALUE", value);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void getPreferences(String key, PreferencesListener onPreferencesListener) {
        // The reply carries the key and value read back by onPreferences.
        this.preferencesListener = onPreferencesListener;
        Message msg = Message.obtain(null, 28, 0, 0);
        Bundle data = new Bundle();
        data.putString("PREFERENCES_KEY", key);
        msg.setData(data);
        sendMessageToService(msg);
    }


    @Override
    public void ePassportOpenCommand(Biometrics.EpassportReaderStatusListner epassportReaderStatusListner) {
        // Open result code 32 and close result code 34 both go to this listener, which neither
        // result clears.
        this.epReaderStatusListner = epassportReaderStatusListner;
        Message msg = Message.obtain(null, 32, 0, 0);
        sendMessageToService(msg);
    }

    @Override
    public void ePassportCloseCommand() {
        // A close result reaches the ePassport listener only if ePassportOpenCommand stored one.
        Message msg = Message.obtain(null, 34, 0, 0);
        sendMessageToService(msg);
    }

    @Override
    public void ePassportCommand(ApduCommand apduCommand, boolean t0AndT1, OnEpassportCommandListener onEpassportCommandListener) {
        // Reply code 33 gives status bytes and data to onEpassportCommandComplete.
        this.epCommandListener = onEpassportCommandListener;
        Message msg = Message.obtain(null, 33, 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("APDU", apduCommand);
        data.putBoolean("PROTOCOL_T0_T1", t0AndT1);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener onCheckAlgorithmLicensesListener) {
        // Sent to the algorithms service; if that is not connected the message is dropped and this
        // listener is never called.
        checkAlgorithmLicensesListener = onCheckAlgorithmLicensesListener;
        Message msg = Message.obtain(null, 13, 0, 0);
        sendMessageToAlgorithms(msg);
    }

    @Override
    public void convertToWsq(String inputPathname, float bitrate, OnConvertToWsqListener onConvertToWsqListener) {
        convertToWsqListener = onConvertToWsqListener;

        // The listener is stored first and then called directly with FAIL for a bitrate outside 0
        // to 1, e.g. 1.5; inclusive bounds such as 0.0 and 1.0 are sent.
        if (bitrate < 0.0f || bitrate > 1.0f) {
            Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate) + " failed");
            convertToWsqListener.onConvertToWsq(Biometrics.ResultCode.FAIL, null);
            return;
        }
        Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate));

        // Sent to the main service, unlike the other conversion helpers that go to the algorithms
        // service.
        Message msg = Message.obtain(null, 6, 0, 0);
        Bundle data = new Bundle();
        data.putString("FP_FILEPATH", inputPathname);
        data.putFloat("WSQ_BITRATE", bitrate);
        msg.setData(data);
        sendMessageToService(msg);
    }

    @Override
    public void decompressWsq(String inputPathname, OnDecompressWsqListener decompressWsqListener) {
        // The reply may come as one array or two halves, which onDecompressWsq joins before
        // calling this listener.
        this.onDecompressWsqListener = decompressWsqListener;
        Message msg = Message.obtain(null, 48, 0, 0);
        Bundle data = new Bundle();
        data.putString("WSQ_FILEPATH", inputPathname);
        msg.setData(data);
        sendMessageToService(msg);
    }


    @Override
    public void convertToKind7(String leftInputPathname, String rightInputPathname, OnConvertToKind7Listener
            onConvertToKind7Listener) {
        // Sent to the algorithms service; if it is not connected the request is dropped without
        // calling the listener.
        convertToKind7Listener = onConvertToKind7Listener;

        Message msg = Message.obtain(null, 7, 0, 0);
        Bundle data = new Bundle();
        data.putString("IRIS_LEFT_FILEPATH", leftInputPathname);
        data.putString("IRIS_RIGHT_FILEPATH", rightInputPathname);
        msg.setData(data);
        sendMessageToAlgorithms(msg);
    }

    @Override
    public void getFaceQuality(String inputPathname, OnGetFaceQualityListener onGetFaceQualityListener) {
        // Goes to the algorithms service; the reply carries a double array turned into
        // FaceQuality.
        getFaceQualityListener = onGetFaceQualityListener;

        Message msg = Message.obtain(null, 8, 0, 0);
        Bundle data = new Bundle();
        data.putString("FACE_FILEPATH", inputPathname);
        msg.setData(data);
        sendMessageToAlgorithms(msg);
    }

    @Override
    public void enrollBiometric(String name, String gps, String fingerFileName, String irisLeftFileName,
                                String irisRightFileName, String faceFileName, OnEnrollListener onEnrollListener) {
        // File names are joined to the external storage root plus "/", e.g. "face.png" becomes
        // "<root>/face.png".
        String path = Environment.getExternalStorageDirectory().getPath() + "/";
        enrollListener = onEnrollListener;
        Message msg = Message.obtain(null, 20, 0, 0);
        Bundle data = new Bundle();
        data.putString("SUBJECT NAME", name);
        data.putString("GPS", gps);
        // Null file names are left out of the Bundle rather than sent as null values.
        if (fingerFileName != null) data.putString("FP_FILEPATH", path + fingerFileName);
        if (irisLeftFileName != null) data.putString("IRIS_LEFT_FILEPATH", path + irisLeftFileName);
        if (irisRightFileName != null) data.putString("IRIS_RIGHT_FILEPATH", path + irisRightFileName);
        if (faceFileName != null) data.putString("FACE_FILEPATH", path + faceFileName);
        msg.setData(data);
        // The return of sendMessageToAlgorithms is ignored, so an unconnected algorithms service
        // means no enroll callback.
        sendMessageToAlgorithms(msg);
    }

    @Override
    public void matchBiometric(String fingerFileName, String irisLeftFileName, String irisRightFileName,
                               String faceFileName, OnMatchListener onMatchListener) {
        // Paths are built from the external storage root the same way as in enrollBiometric.
        String path = Environment.getExternalStorageDirectory().getPath() + "/";
        matchListener = onMatchListener;
        Message msg = Message.obtain(null, 21, 0, 0);
        Bundle data = new Bundle();
        if (fingerFileName != null) data.putString("FP_FILEPATH", path + fingerFileName);
        if (irisLeftFileName != null) data.putString("IRIS_LEFT_FILEPATH", path + irisLeftFileName);
        if (irisRightFileName != null) data.putString("IRIS_RIGHT_FILEPATH", path + irisRightFileName);
        if (faceFileName != null) data.putString("FACE_FILEPATH", path + faceFileName);
        msg.setData(data);
        // When the algorithms service is not connected the listener is called at once with int
        // result 2, null name and path, and zero scores.
        if (!sendMessageToAlgorithms(msg))
            matchListener.onMatch(2, null, 0, null, 0, 0, 0, null);
    }
    //Private API

    /**
     * Handles version/configuration information returned from the native
     * biometrics service.
     */
    private void getConfigurationResult(Message msg) {
        // Absent keys read as null strings or false flags, so every field is overwritten even by a
        // sparse reply.
        Bundle data = msg.getData();
        version_name = data.getString("VERSION_NAME");
        versionCode = data.getInt("VERSION_CODE");
        deviceId = data.getString("DEVICE_ID");
        productName = data.getString("PRODUCT_NAME");
        hasCardReader = data.getBoolean("CARD_READER");
        hasFingerprintScanner = data.getBoolean("FINGERPRINT_SCANNER");
        hasFaceCamera = data.getBoolean("FACE_CAMERA");
        hasUsbCamera = data.getBoolean("USB_CAMERA");
        hasUsbFileAccessEnabling = data.getBoolean("USB_FILE_ACCESS");
        hasIrisScanner = data.getBoolean("IRIS_SCANNER");
        hasNfcCard = data.getBoolean("NFC_CARD");
        hasMrzReader = data.getBoolean("MRZ_READER");
        String fp_type = data.getString("FINGERPRINT_SCANNER_TYPE");
        // Defaults to NONE, so a null or unrecognised type string leaves NONE.
        fingerprintScannerType = FingerprintScannerType.NONE;
        if (fp_type == null) {
            fingerprintScannerType = FingerprintScannerType.NONE;
        } else if (fp_type.equals("FAP10")) {
            fingerprintScannerType = FingerprintScannerType.FAP10;
        } else if (fp_type.equals("FAP20")) {
            fingerprintScannerType = FingerprintScannerType.FAP20;
        } else if (fp_type.equals("FAP30")) {
            fingerprintScannerType = FingerprintScannerType.FAP30;
        } else if (fp_type.equals("FAP45")) {
            fingerprintScannerType = FingerprintScannerType.FAP45;
        }
        hasFmdMatcher = data.getBoolean("FMD_MATCHER");

        ResultCode result;
        Log.d(TAG, "handleGetVersion - code: " + versionCode + ", name: " + version_name);
        // Only the numeric code decides, e.g. 2 gives FAIL and 3 or more gives OK; the fields
        // above are stored in both cases.
        if (versionCode >= MINIMUM_VERSION_CODE) {
            result = ResultCode.OK;
        } else {
            result = ResultCode.FAIL;
        }
        // Null after finalizeBiometrics, in which case the configuration is stored but nobody is
        // told.
        if (null != initializedListener) {
            initializedListener.onInitialized(result, version_name, MINIMUM_VERSION_NAME);
        }
    }

    /**
     * Shared by get (28) and set (29) replies; both report key and value as returned by the
     * service.
     */
    private void onPreferences(Message msg) {
        Log.d(TAG, "onPreferences");
        // Returns before reading the message, so replies without a listener are ignored.
        if (preferencesListener == null) return;
        ResultCode rc = getResultCode(msg);
        String key = null, value = null;
        Bundle data = msg.getData();
        if (data != null) {
            key = data.getString("PREFERENCES_KEY");
            value = data.getString("PREFERENCES_VALUE");
        }
        preferencesListener.onPreferences(rc, key, value);
    }

    /****************** private methods for SC *********************/

    private void onCardReaderOpenStatusResult(Message msg) {
        // Only the result code is reported; the listener stays set for close and disconnect
        // notices.
        if (cardReaderStatusListener != null) {
            ResultCode rc = getResultCode(msg);
            cardReaderStatusListener.onCardReaderOpen(rc);
        }
    }

    /**
     * Missing keys yield 0 for sw1 and sw2 and null data, while rc still comes from arg1.
     */
    private void cardCommandResult(Message msg) {
        Log.d(TAG, "cardCommandResult");
        if (cardCommandListener != null && msg != null) {
            ResultCode rc = getResultCode(msg);
            byte[] data = null;
            byte sw1 = 0, sw2 = 0;
            Bundle data_bundle = msg.getData();
            if (data_bundle != null) {
                // Status bytes sw1 and sw2 travel separately from the response data array.
                data = data_bundle.getByteArray("data");
                sw1 = data_bundle.getByte("sw1");
                sw2 = data_bundle.getByte("sw2");
            }
            if (rc != ResultCode.OK) {
                Log.d(TAG, "cardCommandResult: " + rc.name());
            }
            cardCommandListener.onCardCommandComplete(rc, sw1, sw2, data);
        }
    }

    /**
     * Reply code 22: forwards the ATR string and previous and current status ints; missing ints
     * read as 0.
     */
    private void cardStatusChangeResult(Message msg) {

        Log.d(TAG, "cardStatusChangeResult");
        ResultCode rc = getResultCode(msg);
        Bundle data = msg.getData();
        String ATR = null;
        int prevStatus = 0, currentStatus = 0;
        if (data != null) {
            ATR = data.getString("CARD_ATR");
            prevStatus = data.getInt("CARD_PREVIOUS_STATUS");
            currentStatus = data.getInt("CARD_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prevStatus + " currentStatus " + currentStatus);

            onCardStatusChanged(ATR, prevStatus, currentStatus);

        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    /**
     * Status changes without a registered listener are only logged.
     */
    private void onCardStatusChanged(String ATR, int previousStatus, int currentStatus) {
        if (cardStatusListener != null) {
            Log.d(TAG, "Invoking the registered card status change listener");
            this.cardStatusListener.onCardStatusChange(ATR, previousStatus, currentStatus);

        } else {
            Log.d(TAG, "Card status changed no listener registered.");
        }

    }

    /**
     * The listener is cleared after any close result, OK or not, unlike the fingerprint close
     * path.
     */
    private void onCardCloseStatusResult(Message msg) {
        if (cardReaderStatusListener != null) {
            ResultCode rc = getResultCode(msg);
            CloseReasonCode rsc = getReasonCode(msg);
            cardReaderStatusListener.onCardReaderClosed(rc, rsc);
            // Clearing means later disconnect or close notices are not sent until cardOpenCommand
            // registers again.
            cardReaderStatusListener = null;
        }

    }

    /**
     * Handles code 4 replies for all grab overloads; the set listener decides which fields of the
     * reply are used.
     */
    private void grabFingerprintResult(Message msg) {
        Log.v(TAG, "grabFingerprintResult");
        // After openFingerprintReader or a completed close, no grab listener is set and the reply
        // is dropped here.
        if (fingerprintGrabbedListener == null && fingerprintGrabbedFullListener == null && fingerprintGrabbedWSQListener == null && fingerprintGrabbedRawListener == null) {
            Log.e(TAG, "grabFingerprintResult: No Listener available");
            return;
        }


        //receiving message back from service
        ResultCode rc = getResultCode(msg);
        Bitmap bm = null, bmFinger1 = null, bmFinger2 = null;
        byte[] iso=null, isoFinger1 = null, isoFinger2 = null;
        byte[] rawImage = null;
        String hintRawImage = "";
        String filepath = null, filepathFinger1 = null, filepathFinger2 = null, filepathWsq=null;
        String hint = null;
        // The -1 start value holds only without a Bundle; with one, getInt returns 0 when
        // NFIQ_SCORE_DATA is absent.
        int nfiqScore=-1;
        Boolean twoFingers = false; //flag to trigger dual or single fingerprint grab.
        Bundle data = msg.getData();
        if (data != null) {
            hint = data.getString("FP_HINT");
            bm = data.getParcelable("FP_BITMAP");
            bmFinger1 = data.getParcelable("FP_BITMAP_FINGER1");
            bmFinger2 = data.getParcelable("FP_BITMAP_FINGER2");
            iso = data.getByteArray("FP_ISO");
            isoFinger1 = data.getByteArray("FP_ISO_FINGER1");
            isoFinger2 = data.getByteArray("FP_ISO_FINGER2");
            filepath = data.getString("FP_FILEPATH");
            filepathFinger1 = data.getString("FP_FINGER1_FILEPATH");
            filepathFinger2 = data.getString("FP_FINGER2_FILEPATH");
            filepathWsq = data.getString("WSQ_FILEPATH");
            nfiqScore = data.getInt("NFIQ_SCORE_DATA");
            rawImage = data.getByteArray("FP_RAW_IMAGE");

            String split = data.getString("TWO_FINGERS_SPLIT");
            if (split != null) {
                twoFingers = true;
            }

            hintRawImage = data.getString("FP_RAW_IMAGE_HINT");
            Log.v(TAG, "FP_RAW_IMAGE_HINT: " + hintRawImage);


            // Raw halves are stored whatever listener kind is set, so they persist until a raw
            // listener joins or clears them.
            if (hintRawImage != null && hintRawImage.equalsIgnoreCase("FP_RAW_IMAGE_1")) {

                rawImageFirst = data.getByteArray("FP_RAW_IMAGE");
                if (rawImageFirst != null) {
                    Log.v(TAG, "rawImageFirst " + rawImageFirst.length);
                }
            }

            if (hintRawImage != null && hintRawImage.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                rawImageSecond = data.getByteArray("FP_RAW_IMAGE");
                if (rawImageSecond != null) {
                    Log.v(TAG, "rawImageSecond " + rawImageSecond.length);
                }
            }
        }

        // The full listener gets all three bitmaps, ISO arrays and file paths, but no raw image.
        if (fingerprintGrabbedFullListener != null) {
            fingerprintGrabbedFullListener.onFingerprintGrabbed(rc, bm, bmFinger1, bmFinger2, iso, isoFinger1,isoFinger2,filepath,filepathFinger1,filepathFinger2, hint);
        }

        // The basic listener gets the combined bitmap, ISO data, file path and hint only.
        if (fingerprintGrabbedListener != null) {
            fingerprintGrabbedListener.onFingerprintGrabbed(rc, bm, iso, filepath, hint);
        }

        // Three cases for the raw listener: a whole image, two halves now both held, or only part
        // of the data so far.
        if (null != fingerprintGrabbedRawListener) {
            // A whole raw image clears any held halves so they cannot be joined with a later
            // capture.
            if (hintRawImage != null && hintRawImage.equalsIgnoreCase("FP_RAW_IMAGE")) {
                //added to reset data -- need to reset upon error
                rawImageFirst = null;
                rawImageSecond = null;
                fingerprintGrabbedRawListener.onFingerprintGrabbed(rc, bm, iso, filepath, rawImage, hint);
            } else {

                // Joining e.g. 50000 and 50000 bytes gives one 100000-byte image reported with the
                // service's result code.
                if (rawImageFirst != null && rawImageSecond != null) {
                    rawImage = new byte[rawImageFirst.length + rawImageSecond.length];

                    System.arraycopy(rawImageFirst, 0, rawImage, 0, rawImageFirst.length);
                    System.arraycopy(rawImageSecond, 0, rawImage, rawImageFirst.length, rawImageSecond.length);
                    Log.v(TAG, "rawImage " + rawImage.length);

                    //add reset
                    rawImageFirst = null;
                    rawImageSecond = null;
                    fingerprintGrabbedRawListener.onFingerprintGrabbed(rc, bm, iso, filepath, rawImage, hint);
                } else {
                    // Until both halves are held, the listener gets INTERMEDIATE whatever code the
                    // service sent, with this reply's own bytes.
                    fingerprintGrabbedRawListener.onFingerprintGrabbed(ResultCode.INTERMEDIATE, bm, iso, filepath, rawImage, hint);

                }
            }
        }


        // The WSQ listener receives the WSQ path and NFIQ score alongside the basic fields.
        if (null != fingerprintGrabbedWSQListener) {
            fingerprintGrabbedWSQListener.onFingerprintGrabbed(rc, bm, iso, filepath, filepathWsq, hint, nfiqScore);
        }
    }

    /**
     * Reply to code 52; the hint is reported to fingerprintStatusListener if one is set.
     */
    private void onFingerprintOpenStatusResult(Message msg) {
        Log.d(TAG, "onFingerprintOpenStatusResult");
        ResultCode rc = getResultCode(msg);
        String hint = null;
        Bundle data = msg.getData();
        if (data != null) {
            hint = data.getString("FP_HINT");
        }
        if (fingerprintStatusListener != null) {
            fingerprintStatusListener.onOpenFingerprintReader(rc, hint);
        }
    }

    /**
     * Every fingerprint listener still set is told of the close, in a fixed order.
     */
    private void onFingerprintCloseStatusResult(Message msg) {
        Log.d(TAG, "onFingerprintCloseStatusResult");
        ResultCode rc = getResultCode(msg);
        CloseReasonCode rsc = getReasonCode(msg);
        if (fingerprintGrabbedListener != null) {
            fingerprintGrabbedListener.onCloseFingerprintReader(rc, rsc);
            // Each listener is cleared only on OK; after a failed close it stays set and receives
            // later replies.
            if (rc == ResultCode.OK) {
                fingerprintGrabbedListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintGrabbedListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }

        if (fingerprintGrabbedRawListener != null) {
            fingerprintGrabbedRawListener.onCloseFingerprintReader(rc, rsc);
            if (rc == ResultCode.OK) {
                fingerprintGrabbedRawListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }

        if (fingerprintGrabbedWSQListener != null) {
            fingerprintGrabbedWSQListener.onCloseFingerprintReader(rc, rsc);
            if (rc == ResultCode.OK) {
                fingerprintGrabbedWSQListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }

        if (fingerprintGrabbedFullListener != null) {
            fingerprintGrabbedFullListener.onCloseFingerprintReader(rc, rsc);
            if (rc == ResultCode.OK) {
                fingerprintGrabbedFullListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }

        if (fingerprintStatusListener != null) {
            fingerprintStatusListener.onCloseFingerprintReader(rc, rsc);
            if (rc == ResultCode.OK) {
                fingerprintStatusListener = null;
                Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
            } else {
                Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
            }
        }
    }

    /**
     * Reply to code 5; both bitmaps, paths and the status string are passed on, null where absent.
     */
    private void captureIrisesResult(Message msg) {
        Log.v(TAG, "captureIrisesResult");
        if (irisesCapturedListener == null) return;
        ResultCode rc = getResultCode(msg);
        Bitmap leftBitmap = null, rightBitmap = null;
        String leftFilepath = null, rightFilepath = null;
        String status = null;
        Bundle data = msg.getData();
        if (data != null) {
            status = data.getString("IRIS_STATUS");
            leftBitmap = data.getParcelable("IRIS_LEFT_BITMAP");
            rightBitmap = data.getParcelable("IRIS_RIGHT_BITMAP");
            leftFilepath = data.getString("IRIS_LEFT_FILEPATH");
            rightFilepath = data.getString("IRIS_RIGHT_FILEPATH");
        }
        irisesCapturedListener.onIrisesCaptured(rc, leftBitmap, rightBitmap, leftFilepath, rightFilepath, status);
    }

    /**
     * Uses the same listener as captureIrises and does not clear it.
     */
    private void onIrisScannerCloseStatusResult(Message msg) {
        Log.d(TAG, "onIrisScannerCloseStatusResult");
        ResultCode rc = getResultCode(msg);
        CloseReasonCode rsc = getReasonCode(msg);
        if (irisesCapturedListener != null) {
            irisesCapturedListener.onCloseIrisScanner(rc, rsc);
            Log.d(TAG, "onIrisScannerCloseStatusResult. Setting irisesCapturedListener to null");
        }
    }

    /**
     * Only open results are reported here; the close reply clears this listener in
     * onMrzCloseStatusResult.
     */
    private void onMrzOpenStatusResult(Message msg) {
        if (mrzReaderStatusListener != null) {
            ResultCode rc = getResultCode(msg);
            mrzReaderStatusListener.onMRZOpen(rc);
        }
    }

    /**
     * Replies with code 18 reach the listener with rc, status string and NFC bytes; a missing
     * listener is only logged through the result code.
     */
    private void grabNfcResult(Message msg) {
        ResultCode rc = getResultCode(msg);
        Log.d(TAG, "grabNfc result code is:" + rc);
        Bundle data = msg.getData();
        if (data != null) {
            byte[] nfcResponse = data.getByteArray("NFC_DATA");
            String status = data.getString("NFC_STATUS_STRING");
            if (ektpCardReadListener != null) {
                ektpCardReadListener.OnEktpCardRead(rc, status, nfcResponse);
            }
        }
    }

    /**
     * Raw bytes, raw string and parsed string come from separate keys, each null if absent.
     */
    private void readMrzResult(Message msg) {
        Log.d(TAG, "readMrzResult");
        if (mrzReadListener == null) {
            Log.d(TAG, "readMrzResult: no listener registered");
            return;
        }
        ResultCode rc = getResultCode(msg);
        byte[] rawMrzData = null;
        String rawMrzDataString = null, parsedDataString = null;
        String status = null;
        Bundle data = msg.getData();
        if (data != null) {
            status = data.getString("MRZ_STATUS_STRING");
            rawMrzData = data.getByteArray("MRZ_DATA_RAW_BYTES");
            rawMrzDataString = data.getString("MRZ_DATA_RAW_STRING");
            parsedDataString = data.getString("MRZ_DATA_PARSED_STRING");

        }
        mrzReadListener.onMrzRead(rc, status, rawMrzData, rawMrzDataString, parsedDataString);
    }

    // Handler for MRZ document Status
    private void mrzDocumentStatusChangeResult(Message msg) {
        // Reply code 35: previous and current status ints, 0 when absent, are passed to
        // onMrzDocumentStatusChanged.
        Log.d(TAG, "mrzDocumentStatusChangeResult");
        ResultCode rc = getResultCode(msg);

        Bundle data = msg.getData();
        int prevStatus = 0, currentStatus = 0;
        if (data != null) {
            prevStatus = data.getInt("MRZ_PREVIOUS_STATUS");
            currentStatus = data.getInt("MRZ_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prevStatus + " currentStatus " + currentStatus);
            onMrzDocumentStatusChanged(prevStatus, currentStatus);
        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    /**
     * Without a registered MRZ document listener the change is only logged.
     */
    private void onMrzDocumentStatusChanged(int previousStatus, int currentStatus) {

        // Calling listner for changed status
        if (this.mrzDocumentStatusListener != null) {
            Log.d(TAG, "Invoking the registered card status change listener");
            this.mrzDocumentStatusListener.onMrzDocumentStatusChange(previousStatus, currentStatus);
        } else {
            Log.d(TAG, "Card status changed no listener registered.");
        }
    }

    /**
     * Code 19 status updates reach the listener registered by updateNfcStatus.
     */
    private void updateNfcResult(Message msg) {
        ResultCode rc = getResultCode(msg);
        Log.d(TAG, "updateNfcResult result code is:" + rc);
        Bundle data = msg.getData();
        if (data != null) {
            String status = data.getString("NFC_STATUS_STRING");
            if (nfcUpdateListener != null) {
                nfcUpdateListener.onNfcUpdateStatus(rc, status);
            }
        }
    }


    /**
     * Cleared after the close result, so openMRZ must be called again to get further MRZ reader
     * results.
     */
    private void onMrzCloseStatusResult(Message msg) {
        if (mrzReaderStatusListener != null) {
            ResultCode rc = getResultCode(msg);
            CloseReasonCode rsc = getReasonCode(msg);
            mrzReaderStatusListener.onMRZClose(rc, rsc);
            mrzReaderStatusListener = null;
        }
    }

    /**
     * Open result for the ePassport reader; the listener stays set.
     */
    private void onEpReaderOpenStatusResult(Message msg) {
        if (epReaderStatusListner != null) {
            ResultCode rc = getResultCode(msg);
            epReaderStatusListner.onEpassportReaderOpen(rc);
        }
    }

    /**
     * Without a registered ePassport card listener the change is only logged.
     */
    private void onEpassportCardStatusChanged(int previousStatus, int currentStatus) {
        if (this.ePassportCardStatusListener != null) {
            Log.d(TAG, "Invoking the registered epass status change listener");
            this.ePassportCardStatusListener.onEpassportCardStatusChange(previousStatus, currentStatus);
        } else {
            Log.d(TAG, "ePassport status changed no listener registered.");
        }
    }

    /**
     * Same unpacking as cardCommandResult, for code 33 and the ePassport command listener.
     */
    private void ePassportCommandResult(Message msg) {
        Log.d(TAG, "ePassportCommandResult");
        if (epCommandListener != null && msg != null) {
            ResultCode rc = getResultCode(msg);
            byte[] data = null;
            byte sw1 = 0, sw2 = 0;
            Bundle data_bundle = msg.getData();
            if (data_bundle != null) {
                data = data_bundle.getByteArray("data");
                sw1 = data_bundle.getByte("sw1");
                sw2 = data_bundle.getByte("sw2");
            }
            if (rc != ResultCode.OK) {
                Log.d(TAG, "ePassportCommandResult: " + rc.name());
            }
            epCommandListener.onEpassportCommandComplete(rc, sw1, sw2, data);
        }
    }

    // Handler for ePassport card status changes
    private void epassportCardChangeResult(Message msg) {

        // Reply code 37: status ints are read under the same keys as MRZ document changes and
        // passed to onEpassportCardStatusChanged.
        Log.d(TAG, "epassportCardChangeResult");
        ResultCode rc = getResultCode(msg);
        Bundle data = msg.getData();
        int prevStatus = 0, currentStatus = 0;
        if (data != null) {
            prevStatus = data.getInt("MRZ_PREVIOUS_STATUS");
            currentStatus = data.getInt("MRZ_CURRENT_STATUS");
            Log.d(TAG, "epassportCardChangeResult: prevStatus " + prevStatus + " currentStatus " + currentStatus);
            onEpassportCardStatusChanged(prevStatus, currentStatus);

        } else {
            Log.d(TAG, "bundle is null");
        }
    }

    /**
     * Unlike the card and MRZ close paths, the ePassport listener is not cleared after a close
     * result.
     */
    private void onEpReaderCloseStatusResult(Message msg) {
        if (epReaderStatusListner != null) {
            ResultCode rc = getResultCode(msg);
            CloseReasonCode rsc = getReasonCode(msg);
            epReaderStatusListner.onEpassportReaderClosed(rc, rsc);
        }
    }

    /**
     * Output path comes back under FACE_PNG, the key that carried the input path.
     */
    private void convertToJpegResult(Message msg) {
        if (convertToJpegListener == null) return;
        ResultCode rc = getResultCode(msg);
        String output_pathname = null;
        Bundle data = msg.getData();
        if (data != null) {
            output_pathname = data.getString("FACE_PNG");
        }
        convertToJpegListener.onConvertToJpeg(rc, output_pathname);
    }

    /**
     * Result of code 16 for both convertToFmd overloads; the template comes back under FMD_DATA_1.
     */
    private void convertToFmdResult(Message msg) {
        Log.d(TAG, "convertToFmdResult");
        if (convertToFmdListener == null) return;
        ResultCode rc = getResultCode(msg);
        byte[] fmd_data = null;
        Bundle data = msg.getData();
        if (data != null) {
            fmd_data = data.getByteArray("FMD_DATA_1");
        }
        convertToFmdListener.onConvertToFmd(rc, fmd_data);
    }

    /**
     * Absent FP_SCORE reads as 0.0, since a reply always yields a Bundle and the 1.0 start value
     * is overwritten.
     */
    private void compareFmdResult(Message msg) {
        Log.d(TAG, "compareFmdResult");
        if (compareFmdListener == null) return;
        ResultCode rc = getResultCode(msg);
        float score = 1.0f;
        Bundle data = msg.getData();
        if (data != null) {
            score = data.getFloat("FP_SCORE");
        }
        compareFmdListener.onCompareFmd(rc, score);
    }

    /**
     * FINGER_QUALITY is read both as int and as string array; whichever type the service stored,
     * the other read yields its default, 0 or null.
     */
    private void getFingerQualityResult(Message msg) {
        Log.d(TAG, "getFingerQualityResult");
        if (getFingerQualityListener == null && oldFingerQualityListener == null) return;

        ResultCode rc = getResultCode(msg);
        int fingerprintQuality = -1;
        String[] fq = null;
        Bundle data = msg.getData();
        if (data != null) {
            fingerprintQuality = data.getInt("FINGER_QUALITY");
            fq = data.getStringArray("FINGER_QUALITY");
        }

        if (getFingerQualityListener != null)
            getFingerQualityListener.onGetFingerQuality(rc, fingerprintQuality);
        // An array builds the FingerQuality through fromArray; otherwise a new FingerQuality gets
        // just the integer score.
        if (oldFingerQualityListener != null) {
            FingerQuality fingerQuality;
            if (fq != null) {
                fingerQuality = FingerQuality.fromArray(fq);
            } else {
                fingerQuality = new FingerQuality();
                fingerQuality.setQualityScore(fingerprintQuality);
            }
            oldFingerQualityListener.onGetFingerQuality(rc, fingerQuality);
        }
        Log.d(TAG, "Fingerprint Quality: " + fingerprintQuality);
    }

    /**
     * For codes 96 and 97: every MRZ, card and fingerprint listener still set is told OK with the
     * reason and cleared; iris and ePassport listeners are not included.
     */
    private void onCloseNotification(CloseReasonCode reason) {
        if (mrzReaderStatusListener != null) {
            mrzReaderStatusListener.onMRZClose(ResultCode.OK, reason);
            mrzReaderStatusListener = null;
        }
        if (cardReaderStatusListener != null) {
            cardReaderStatusListener.onCardReaderClosed(ResultCode.OK, reason);
            cardReaderStatusListener = null;
        }
        if (fingerprintGrabbedWSQListener != null) {
            fingerprintGrabbedWSQListener.onCloseFingerprintReader(ResultCode.OK, reason);
            fingerprintGrabbedWSQListener = null;
        }
        if (fingerprintGrabbedListener != null) {
            fingerprintGrabbedListener.onCloseFingerprintReader(ResultCode.OK, reason);
            fingerprintGrabbedListener = null;
        }
        if (fingerprintGrabbedRawListener != null) {
            fingerprintGrabbedRawListener.onCloseFingerprintReader(ResultCode.OK, reason);
            fingerprintGrabbedRawListener = null;
        }
        if (fingerprintGrabbedFullListener != null) {
            fingerprintGrabbedFullListener.onCloseFingerprintReader(ResultCode.OK, reason);
            fingerprintGrabbedFullListener = null;
        }
        if (fingerprintStatusListener != null) {
            fingerprintStatusListener.onCloseFingerprintReader(ResultCode.OK, reason);
            fingerprintStatusListener = null;
        }
    }

    /**
     * Reply code 43; the listener is called even when the output key is absent, with null data.
     */
    private void onBcFmdToCcfConversion(Message msg){
        ResultCode rc = getResultCode(msg);
        byte[] ccf = null;
        Bundle data = msg.getData();
        if (data != null) {
            ccf = data.getByteArray("BC_FMD_TO_CCF_OUTPUT");
        }
        if(onFmdToCcfConversionListener != null) {
            onFmdToCcfConversionListener.onFmdToCcfConversion(rc, ccf);
        }
    }

    /**
     * Reply code 44 for both convertCcfToFmd overloads.
     */
    private void onBcCcfToFmdConversion(Message msg){
        ResultCode rc = getResultCode(msg);
        byte[] fmd = null;
        Bundle data = msg.getData();
        if (data != null) {
            fmd = data.getByteArray("BC_CCF_TO_FMD_OUTPUT");
        }
        if(onCcfToFmdConverionListener != null) {
            onCcfToFmdConverionListener.onCcfToFmdConversion(rc, fmd);
        }
    }

    /**
     * Reports only the result code from the algorithms service.
     */
    private void checkAlgorithmLicensesResult(Message msg) {
        Log.d(TAG, "checkAlgorithmLicensesResult");
        if (checkAlgorithmLicensesListener == null) return;
        ResultCode rc = getResultCode(msg);
        checkAlgorithmLicensesListener.onCheckAlgorithmLicenses(rc);
    }

    /**
     * WSQ output path is read from WSQ_FILEPATH and passed with the result code.
     */
    private void convertToWsqResult(Message msg) {
        Log.d(TAG, "convertWsqResult");
        if (convertToWsqListener == null) return;
        ResultCode rc = getResultCode(msg);
        String wsqPath = null;
        Bundle data = msg.getData();
        if (data != null) {
            wsqPath = data.getString("WSQ_FILEPATH");
        }
        convertToWsqListener.onConvertToWsq(rc, wsqPath);
    }

    /**
     * Decompressed data arrives whole (hint WSQ_ARRAY) or as two halves (WSQ_ARRAY_1, WSQ_ARRAY_2)
     * held in fields until both are present.
     */
    private void onDecompressWsq(final Message msg) {
        Log.d(TAG, "onDecompressWsq");
        if (onDecompressWsqListener == null) return;
        ResultCode rc = getResultCode(msg);
        byte[] decompressedData = null;
        String hintRawImage = null;
        Bundle data = msg.getData();
        if (data != null) {
            hintRawImage = data.getString("FP_HINT");
            Log.v(TAG, "FP_HINT: " + hintRawImage);
            // Only the whole-array hint reads into the local array; the half hints fill the fields
            // instead.
            if (hintRawImage != null && hintRawImage.equalsIgnoreCase("WSQ_ARRAY")) {
                decompressedData = data.getByteArray("FP_ARRAY");
            }


            if (hintRawImage != null && hintRawImage.equalsIgnoreCase("WSQ_ARRAY_1")) {

                decompressedWSQFirst = data.getByteArray("FP_ARRAY");
                if (decompressedWSQFirst != null) {
                    Log.v(TAG, "decompressedWSQFirst " + decompressedWSQFirst.length);
                }
            }

            if (hintRawImage != null && hintRawImage.equalsIgnoreCase("WSQ_ARRAY_2")) {
                decompressedWSQSecond = data.getByteArray("FP_ARRAY");
                if (decompressedWSQSecond != null) {
                    Log.v(TAG, "decompressedWSQSecond " + decompressedWSQSecond.length);
                }
            }
        }

        // A whole array is reported at once with the service's result code.
        if (hintRawImage != null && hintRawImage.equalsIgnoreCase("WSQ_ARRAY")) {
            onDecompressWsqListener.onDecompressWsq(rc, decompressedData);
        } else {

                // A FAIL for a split reply is reported at once with null data, and any held halves
                // remain stored.
                if (rc == ResultCode.FAIL) {
                    onDecompressWsqListener.onDecompressWsq(rc, decompressedData);
                }else{

                    // E.g. halves of 30000 and 30000 bytes give 60000 bytes, first half first;
                    // both fields are then cleared.
                    if (decompressedWSQFirst != null && decompressedWSQSecond != null) {
                        decompressedData = new byte[decompressedWSQFirst.length + decompressedWSQSecond.length];

                        System.arraycopy(decompressedWSQFirst, 0, decompressedData, 0, decompressedWSQFirst.length);
                        System.arraycopy(decompressedWSQSecond, 0, decompressedData, decompressedWSQFirst.length, decompressedWSQSecond.length);
                        Log.v(TAG, "originalData " + decompressedData.length);

                        //add reset
                        decompressedWSQFirst = null;
                        decompressedWSQSecond = null;
                        onDecompressWsqListener.onDecompressWsq(rc, decompressedData);


                    } else {
                        // A first half is only logged; unlike the raw fingerprint path, no
                        // INTERMEDIATE callback is made.
                        Log.v(TAG, "onDecompressWsq: ResultCode: " + rc + ", pathHint: " + hintRawImage);
                    }

                }
        }

    }

    /**
     * Iris quality arrays become IrisQuality objects only when present; otherwise null is passed
     * for that eye.
     */
    private void convertToKind7Result(final Message msg) {
        if (convertToKind7Listener == null) return;
        ResultCode rc = getResultCode(msg);
        String left = null, right = null;
        IrisQuality qLeft = null, qRight = null;
        Bundle data = msg.getData();
        if (data != null) {
            left = data.getString("KIND7_LEFT_FILEPATH");
            right = data.getString("KIND7_RIGHT_FILEPATH");
            int[] q = data.getIntArray("IRIS_QUALITY_LEFT");
            if (q != null) {
                qLeft = IrisQuality.fromArray(q);
            }
            q = data.getIntArray("IRIS_QUALITY_RIGHT");
            if (q != null) {
                qRight = IrisQuality.fromArray(q);
            }
        }
        convertToKind7Listener.onConvertToKind7(rc, left, qLeft, right, qRight);
    }

    /**
     * Face quality is built from a double array when present, otherwise null is passed with the
     * result code.
     */
    private void getFaceQualityResult(final Message msg) {
        Log.d(TAG, "getFaceQualityResult");
        if (getFaceQualityListener == null) return;
        ResultCode rc = getResultCode(msg);
        FaceQuality faceQuality = null;
        Bundle data = msg.getData();
        if (data != null) {
            double[] q = data.getDoubleArray("FACE_QUALITY");
            if (q != null) {
                faceQuality = FaceQuality.fromArray(q);
            }
        }
        getFaceQualityListener.onGetFaceQuality(rc, faceQuality);
    }

    /**
     * Enroll replies carry no result code; arg1 is passed as the enroll id.
     */
    private void enrollResult(final Message msg) {
        Log.d(TAG, "convertWsqResult");
        if (enrollListener == null) return;
        // getResultCode is not used here, so arg1 is not mapped to OK or FAIL.
        int enrollId = msg.arg1;
        String enrollStatus = null;
        Bundle data = msg.getData();
        if (data != null) {
            enrollStatus = data.getString("STATUS STRING");
        }
        enrollListener.onEnroll(enrollId, enrollStatus);
    }

    /**
     * The match result is the raw int arg1, not a ResultCode, the same type matchBiometric uses
     * for its unconnected call.
     */
    private void matchResult(final Message msg) {

        long matchId = 0;
        String matchName = null;
        String matchGps = null;
        int fpScore = 0;
        int irisScore = 0;
        int faceScore = 0;
        String matchImagePath = null;
        Log.d(TAG, "matchResult");
        if (matchListener == null) return;
        // Passed to onMatch as-is, so the listener sees the service's own integer value.
        int rc = msg.arg1;
        Bundle data = msg.getData();
        if (data != null) {
            // Each read supplies the start value as default, so an absent key keeps 0 or null.
            matchId = data.getLong("SUBJECT ID", matchId);
            // matchGps is still null here, so an absent name reads as null.
            matchName = data.getString("SUBJECT NAME", matchGps);
            matchGps = data.getString("GPS", matchGps);
            fpScore = data.getInt("FPMATCH", fpScore);
            irisScore = data.getInt("IRISMATCH", irisScore);
            faceScore = data.getInt("FACEMATCH", faceScore);
            matchImagePath = data.getString("FACEIMAGE", matchImagePath);
        }
        matchListener.onMatch(rc, matchName, matchId, matchGps, fpScore, irisScore, faceScore, matchImagePath);
    }

    /**
     * Maps arg1 only: 1 gives OK, 3 gives INTERMEDIATE, and any other value such as 0 or 2 gives
     * FAIL.
     */
    private ResultCode getResultCode(final Message msg) {
        ResultCode rc;
        int service_result = msg.arg1;
        if (service_result == 1) {
            rc = ResultCode.OK;
        } else if (service_result == 3) {
            rc = ResultCode.INTERMEDIATE;
        } else {
            rc = ResultCode.FAIL;
        }
        return rc;
    }

    /**
     * Maps arg2: 96 SCREEN_OFF, 97 SYSTEM_OFF, 95 TIMEDOUT, and any other value such as 0 NORMAL.
     */
    private CloseReasonCode getReasonCode(final Message msg) {
        CloseReasonCode rsc;
        switch (msg.arg2) {
            case 96:
                rsc = CloseReasonCode.SCREEN_OFF;
                break;
            case 97:
                rsc = CloseReasonCode.SYSTEM_OFF;
                break;
            case 95:
                rsc = CloseReasonCode.TIMEDOUT;
                break;
            default:
                rsc = CloseReasonCode.NORMAL;
                break;
        }
        return rsc;
    }

    /**
     * Handler for syncing card sync commands
     *
     * @param msg
     */
    private void onCardSyncCommandResult(Message msg) {
        // Runs on syncLooper; the response is stored before the countdown so the caller woken by
        // await reads it.
        Log.d(TAG, "onCardSyncCommandResult");
        byte[] data = null;
        byte sw1 = 0, sw2 = 0;
        ResultCode rc = getResultCode(msg);
        Bundle data_bundle = msg.getData();
        if (data_bundle != null) {
            data = data_bundle.getByteArray("data");
            sw1 = data_bundle.getByte("sw1");
            sw2 = data_bundle.getByte("sw2");
            if (data != null) {
                Log.d(TAG, "Received data from card sync command " + data + " of length " + data.length);
            } else {
                Log.d(TAG, "Received data from card sync command as null");
            }
        } else {
            Log.e(TAG, "Received null bundle from card sync command");
        }
        // Built on every reply, with zero status bytes and null data when keys are absent.
        cardSyncResponseData = new CardCommandResponse(sw1, sw2, data, rc);
        // The guard stops a second reply from counting down again; it still replaces the stored
        // response.
        if (cardSyncLatch != null && cardSyncLatch.getCount() > 0) {
            Log.i(TAG, "Counting down cardSyncLatch");
            cardSyncLatch.countDown();
        } else {
            Log.i(TAG, "cardSyncLatch count is < 0, can't count down further");
        }
    }

    /**
     * Handler for syncing card connect sync commands
     *
     * @param msg
     */
    private void onCardConnectCommandResult(Message msg) {
        // Sets true only for arg1 1, then releases the caller blocked in cardConnectSync.
        Log.d(TAG, "onCardConnectCommandResult");
        Bundle data_bundle = msg.getData();
        ResultCode rc = getResultCode(msg);
        if (data_bundle != null) {

            // Any other result, including INTERMEDIATE, is reported to the caller as false.
            if (rc == ResultCode.OK) {
                cardConnectResponseData = true;

            } else {
                cardConnectResponseData = false;
            }
        } else {
            cardConnectResponseData = false;
            Log.e(TAG, "Received null bundle from card connect command");
        }
        Log.d(TAG, "Received data from card connect command as: " + cardConnectResponseData);
        if (cardConnectLatch != null && cardConnectLatch.getCount() > 0) {
            Log.i(TAG, "Counting down cardConnectLatch");
            cardConnectLatch.countDown();
        } else {
            Log.i(TAG, "cardConnectLatch count is < 0, can't count down further");
        }
    }

    /**
     * Handler for syncing card disconnect sync commands
     *
     * @param msg
     */
    private void onCardDisconnectCommandResult(Message msg) {
        // Mirror of onCardConnectCommandResult for code 51 and cardDisconnectSync.
        Log.d(TAG, "onCardDisconnectCommandResult");
        Bundle data_bundle = msg.getData();
        ResultCode rc = getResultCode(msg);
        if (data_bundle != null) {
            if (rc == ResultCode.OK) {
                cardDisconnectResponseData = true;
            } else {
                cardDisconnectResponseData = false;
            }
        } else {
            cardDisconnectResponseData = false;
            Log.e(TAG, "Received null bundle from card disconnect command");
        }
        Log.d(TAG, "Received data from card disconnect command as: " + cardDisconnectResponseData);
        if (cardDisconnectLatch != null && cardDisconnectLatch.getCount() > 0) {
            Log.i(TAG, "Counting down cardDisconnectLatch");
            cardDisconnectLatch.countDown();
        } else {
            Log.i(TAG, "cardDisconnectLatch count is < 0, can't count down further");
        }
    }

    /**
     * Runs on whichever SyncLooperThread received the reply and dispatches only on the code, so it
     * serves all four blocking calls.
     */
    private void handleSyncMessage(final Message msg) {
        switch (msg.what) {
            case 47:
                Log.d(TAG, "Got sync CARD_SYNC_COMMAND message");
                onCardSyncCommandResult(msg);
                break;
            case 50:
                Log.d(TAG, "Got card connect command message");
                onCardConnectCommandResult(msg);
                break;
            case 51:
                Log.d(TAG, "Got card disconnect command message");
                onCardDisconnectCommandResult(msg);
                break;
            case 49:
                Log.d(TAG, "Got sync GRAB_FINGERPRINT_SYNC message");
                onFingerprintSyncCommandResult(msg);
                break;
            default:
                Log.i(TAG, "Received unknown sync message, and the message is: " + msg.what);
                break;
        }
    }
}
