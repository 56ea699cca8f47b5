/*
 * Declares a hardware SDK's enums, callback interfaces and requests for fingerprint, smart card,
 * NFC, MRZ, ePassport and iris devices, and for image and template conversion. Most requests
 * return void and answer later through a listener argument; the has... and get... queries and the
 * ...Sync methods return their answer directly. The fingerprint, card, MRZ and ePassport readers
 * each have an open and a close method, and the status listener given at open reports both ends,
 * the close with a CloseReasonCode. Not every listener starts with a ResultCode: status-change,
 * enroll and match callbacks report otherwise.
 */
package com.zalrafen.biometrics;

import android.graphics.Bitmap;

/**
 * The device SDK's biometrics API, as BiometricsManager implements it. Replies arrive on the
 * thread that made the manager, through the listener given with each request.
 */
public interface Biometrics {

    /** OK and FAIL end a request; INTERMEDIATE reports progress (a part of a split reply). */
    enum ResultCode { OK, FAIL, INTERMEDIATE }

    /** Why a reader was closed. */
    enum CloseReasonCode { NORMAL, SCREEN_OFF, SYSTEM_OFF, TIMEDOUT }

    enum ScanType { SINGLE_FINGER, TWO_FINGERS, TWO_FINGERS_SPLIT, ROLL_SINGLE_FINGER }

    enum EyeSelection { LEFT_EYE, RIGHT_EYE }

    /**
     * ANSI_378_2004 names the same template standard that NueroFleetUtil imports and the
     * fingerprint services create with the UareU engine.
     */
    enum FmdFormat { ANSI_378_2004, ISO_19794_2_2005 }

    /** FBI image-quality profile of the fingerprint scanner; NONE when it reports none. */
    enum FingerprintScannerType { NONE, FAP10, FAP20, FAP30, FAP45 }

    // Listeners

    interface OnInitializedListener {
        void onInitialized(ResultCode resultCode, String sdkVersion, String requiredVersion);
    }

    /**
     * The four grab listener interfaces share onCloseFingerprintReader and differ in what
     * onFingerprintGrabbed carries: the raw one adds rawImage, the WSQ one adds a WSQ path and an
     * int nfiqScore, and the full one adds a separate bitmap, ISO bytes and path for each of two
     * fingers.
     */
    interface OnFingerprintGrabbedListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso, String filepath, String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedRawListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso, String filepath, byte[] rawImage,
                                  String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedFullListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, Bitmap bitmapFinger1, Bitmap bitmapFinger2,
                                  byte[] iso, byte[] isoFinger1, byte[] isoFinger2, String filepath,
                                  String filepathFinger1, String filepathFinger2, String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnFingerprintGrabbedWSQListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso, String filepath, String wsqFilepath,
                                  String hint, int nfiqScore);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    /**
     * Its onCloseFingerprintReader has the same signature as the grab listeners', so a class
     * implementing this and a grab listener has one method serving both interfaces and must handle
     * closes reported through either.
     */
    interface FingerprintReaderStatusListener {
        void onOpenFingerprintReader(ResultCode resultCode, String hint);

        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface CardReaderStatusListner {
        void onCardReaderOpen(ResultCode resultCode);

        void onCardReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    /**
     * No ResultCode here: each change arrives as the previous and the current status int, with the
     * card's ATR as a String.
     */
    interface OnCardStatusListener {
        void onCardStatusChange(String atr, int previousStatus, int currentStatus);
    }

    /**
     * sw1 and sw2 come as separate signed Java bytes, so a status byte of 0x90 arrives as -112;
     * mask with 0xFF before comparing to hex constants or combining them into one status word.
     */
    interface OnCardCommandListener {
        void onCardCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
    }

    /**
     * The reply to the same card command, delivered as one CardCommandResponse instead of separate
     * status bytes and data.
     */
    interface OnCardCommandSyncResultListener {
        void onCardCommandSyncResult(CardCommandResponse response);
    }

    interface OnEktpCardReadListener {
        void OnEktpCardRead(ResultCode resultCode, String status, byte[] response);
    }

    interface OnNfcUpdateListener {
        void onNfcUpdateStatus(ResultCode resultCode, String status);
    }

    interface MRZStatusListener {
        void onMRZOpen(ResultCode resultCode);

        void onMRZClose(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnMrzReadListener {
        void onMrzRead(ResultCode resultCode, String status, byte[] rawData, String rawString, String parsedString);
    }

    interface OnMrzDocumentStatusListener {
        void onMrzDocumentStatusChange(int previousStatus, int currentStatus);
    }

    interface EpassportReaderStatusListner {
        void onEpassportReaderOpen(ResultCode resultCode);

        void onEpassportReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnEpassportCardStatusListener {
        void onEpassportCardStatusChange(int previousStatus, int currentStatus);
    }

    /**
     * Same reply shape as OnCardCommandListener, so the signed-byte rule for sw1 and sw2 holds
     * here too.
     */
    interface OnEpassportCommandListener {
        void onEpassportCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
    }

    interface OnIrisesCapturedListener {
        void onIrisesCaptured(ResultCode resultCode, Bitmap leftBitmap, Bitmap rightBitmap, String leftFilepath,
                              String rightFilepath, String status);

        void onCloseIrisScanner(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnConvertToWsqListener {
        void onConvertToWsq(ResultCode resultCode, String wsqFilepath);
    }

    interface OnDecompressWsqListener {
        void onDecompressWsq(ResultCode resultCode, byte[] decompressedData);
    }

    interface OnConvertToKind7Listener {
        void onConvertToKind7(ResultCode resultCode, String leftFilepath, IrisQuality leftQuality,
                              String rightFilepath, IrisQuality rightQuality);
    }

    interface OnConvertToJpegListener {
        void onConvertToJpeg(ResultCode resultCode, String outputFilepath);
    }

    interface OnConvertToFmdListener {
        void onConvertToFmd(ResultCode resultCode, byte[] fmd);
    }

    interface OnCompareFmdListener {
        void onCompareFmd(ResultCode resultCode, float score);
    }

    interface OnFmdToCcfConversionListener {
        void onFmdToCcfConversion(ResultCode resultCode, byte[] ccf);
    }

    interface OnCcfToFmdConverionListener {
        void onCcfToFmdConversion(ResultCode resultCode, byte[] fmd);
    }

    /**
     * This and OnFingerQualityListener both declare onGetFingerQuality, with an int versus a
     * FingerQuality second parameter, so one class can implement both as overloads;
     * getFingerQuality with a Bitmap answers through this one, with a file name through the other.
     */
    interface OnGetFingerQualityListener {
        void onGetFingerQuality(ResultCode resultCode, int quality);
    }

    interface OnFingerQualityListener {
        void onGetFingerQuality(ResultCode resultCode, FingerQuality fingerQuality);
    }

    interface OnGetFaceQualityListener {
        void onGetFaceQuality(ResultCode resultCode, FaceQuality faceQuality);
    }

    interface OnEnrollListener {
        void onEnroll(int enrollId, String status);
    }

    /**
     * resultCode is a plain int here, not a ResultCode, so it cannot be compared with
     * ResultCode.OK; OnEnrollListener likewise has no ResultCode.
     */
    interface OnMatchListener {
        void onMatch(int resultCode, String name, long subjectId, String gps, int fingerprintScore, int irisScore,
                     int faceScore, String faceImagePath);
    }

    interface PreferencesListener {
        void onPreferences(ResultCode resultCode, String key, String value);
    }

    interface OnCheckAlgorithmLicensesListener {
        void onCheckAlgorithmLicenses(ResultCode resultCode);
    }

    // Set-up and device information

    void initializeBiometrics(OnInitializedListener listener);

    void finalizeBiometrics(boolean stopService);

    String getSDKVersion();

    String getDeviceLibraryVersion();

    String getDeviceId_2();

    String getProductName();

    boolean hasCardReader();

    boolean hasFingerprintScanner();

    FingerprintScannerType getFingerprintScannerType();

    boolean hasIrisScanner();

    boolean hasNfcCard();

    boolean hasMrzReader();

    boolean hasUsbCamera();

    boolean hasFmdMatcher();

    boolean hasUsbFileAccessEnabling();

    // Fingerprint scanner

    void openFingerprintReader(FingerprintReaderStatusListener listener);

    void closeFingerprintReader();

    /**
     * The grab overloads are chosen at compile time by the listener's static type, so passing null
     * as the listener does not compile without a cast. The raw listener is accepted only by the
     * form that also takes saveToDisk.
     */
    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedListener listener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedListener listener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedRawListener listener);

    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedFullListener listener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedFullListener listener);

    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedWSQListener listener);

    void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedWSQListener listener);

    /** Blocks up to timeout ms for a single-finger capture with its raw image. */
    FingerprintSyncResponse grabFingerprintSync(int timeout);

    void cancelCapture();

    void getFingerQuality(Bitmap fingerImage, OnGetFingerQualityListener listener);

    void getFingerQuality(String filename, OnFingerQualityListener listener);

    // Smart card

    void cardOpenCommand(CardReaderStatusListner listener);

    void cardCloseCommand();

    void registerCardStatusListener(OnCardStatusListener listener);

    /**
     * The two cardCommand forms differ only in listener type, so the listener picks the reply
     * shape and a bare null listener is ambiguous.
     */
    void cardCommand(ApduCommand apduCommand, boolean t0AndT1, OnCardCommandListener listener);

    void cardCommand(ApduCommand apduCommand, boolean t0AndT1, OnCardCommandSyncResultListener listener);

    /**
     * These answer through the returned boolean instead of calling a listener.
     */
    boolean cardConnectSync(int timeout);

    boolean cardDisconnectSync(int timeout);

    // NFC

    void ektpCardReadCommand(int readerDeviceId, byte[] binaryApduCommand, OnEktpCardReadListener listener);

    void updateNfcStatus(OnNfcUpdateListener listener);

    // MRZ reader

    void openMRZ(MRZStatusListener listener);

    void closeMRZ();

    void readMRZ(OnMrzReadListener listener);

    void registerMrzReadListener(OnMrzReadListener listener);

    void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener listener);

    // ePassport reader

    void ePassportOpenCommand(EpassportReaderStatusListner listener);

    void ePassportCloseCommand();

    void ePassportCommand(ApduCommand apduCommand, boolean t0AndT1, OnEpassportCommandListener listener);

    void registerEpassportCardStatusListener(OnEpassportCardStatusListener listener);

    // Iris scanner

    void captureIrises(EyeSelection eyeSelection, OnIrisesCapturedListener listener);

    void closeIrisScanner();

    // Conversions

    void convertToWsq(String inputPathname, float bitrate, OnConvertToWsqListener listener);

    void decompressWsq(String inputPathname, OnDecompressWsqListener listener);

    void convertToKind7(String leftInputPathname, String rightInputPathname, OnConvertToKind7Listener listener);

    void convertToJpeg(String inputPathname, int quality, OnConvertToJpegListener listener);

    /**
     * convertToFmd takes either a Bitmap or a WSQ byte array; with null as the first argument the
     * call is ambiguous and needs a cast to pick the overload.
     */
    void convertToFmd(Bitmap inputBitmapImage, FmdFormat format, OnConvertToFmdListener listener);

    void convertToFmd(byte[] wsqArray, FmdFormat format, OnConvertToFmdListener listener);

    /**
     * One format argument covers both arrays, naming the encoding of fmdData1 and fmdData2 alike.
     */
    void compareFmd(byte[] fmdData1, byte[] fmdData2, FmdFormat format, OnCompareFmdListener listener);

    void convertFmdToCcf(byte[] fmd, OnFmdToCcfConversionListener listener);

    void convertCcfToFmd(byte[] ccf, OnCcfToFmdConverionListener listener);

    /**
     * Dimensions and resolutions are shorts, so each must fit in -32768 to 32767; a width of 40000
     * cannot be passed directly, and casting it to short wraps it to -25536.
     */
    void convertCcfToFmd(byte[] ccf, short sizeX, short sizeY, short resolutionX, short resolutionY,
                         OnCcfToFmdConverionListener listener);

    // Algorithms

    void getFaceQuality(String inputPathname, OnGetFaceQualityListener listener);

    void enrollBiometric(String name, String gps, String fingerFileName, String irisLeftFileName,
                         String irisRightFileName, String faceFileName, OnEnrollListener listener);

    void matchBiometric(String fingerFileName, String irisLeftFileName, String irisRightFileName, String faceFileName,
                        OnMatchListener listener);

    void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener listener);

    // Device controls

    boolean cameraFlashControl(boolean flashState);

    void enableFileAccessOverUsb(boolean enable);

    /**
     * setPreferences and getPreferences reply through the same PreferencesListener, so one
     * listener can serve both and tell replies apart by key.
     */
    void setPreferences(String key, String value, PreferencesListener listener);

    void getPreferences(String key, PreferencesListener listener);
}
