/*
 * Drives a BiometricsManager, connected in setup to a DeviceBiometricsService that DeviceHost
 * serves for both bind intents, through fingerprint grabs, card, MRZ, ePassport, iris and NFC
 * readers, conversions, quality checks, enrolment, preferences and system broadcasts. Replies
 * arrive on listeners that write into the shared AtomicReference boxes. DeviceHost.await idles the
 * main looper until a box is filled, then returns the value and empties the box, so the next await
 * on the same box waits for a new reply. Sensor input is files in external storage's sensor
 * folder, and each test writes them before the request that reads them.
 */
package com.zalrafen.biometrics;

import static com.zalrafen.biometrics.Biometrics.CloseReasonCode;
import static com.zalrafen.biometrics.Biometrics.ResultCode;
import static com.zalrafen.biometrics.DeviceHost.await;
import static com.zalrafen.biometrics.DeviceHost.sensorFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalsato.FingerImages;
import com.zalrafen.service.DeviceBiometricsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** BiometricsManager against the device-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BiometricsManagerDeviceTest {
    /**
     * Command bytes sent to the card, ePassport and e-KTP readers. The tests expect them echoed
     * back as response data, and the e-KTP read expects them followed by 0x90 0x00.
     */
    private static final byte[] APDU = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled once by DeviceHost.connect as "rc version minimum", for example "OK 1.03 1.03".
     */
    private final AtomicReference<String> init = new AtomicReference<>();
    /**
     * Main reply box for grab, command and conversion texts; await clears it after each read.
     */
    private final AtomicReference<String> got = new AtomicReference<>();
    /**
     * Open and close notices from rec, which the tests await separately from got, so an open
     * notice and a status change can both be checked.
     */
    private final AtomicReference<String> other = new AtomicReference<>();
    /**
     * Byte results such as ISO templates, raw images and APDU responses.
     */
    private final AtomicReference<byte[]> bytes = new AtomicReference<>();
    private ServiceController<DeviceBiometricsService> device;
    private BiometricsManager bm;
    private Bitmap finger;

    @Before
    public void connect() {
        // 256x360 gray bytes are over the stand-in's 64 KB part limit, so raw images come in two parts.
        finger = FingerImages.finger(11, 256, 360);
        // install has to run before connect, because connect binds and blocks until the
        // initialisation reply arrives.
        device = DeviceHost.install();
        bm = DeviceHost.connect(init);
    }

    @After
    public void release() {
        // Runs after every test, including the one that already finalised, and ends the manager
        // before the service controller is destroyed.
        bm.finalizeBiometrics(true);
        device.destroy();
    }

    /** One listener for the readers and every grab kind: texts go to got and other, bytes to bytes. */
    private class Recorder implements Biometrics.CardReaderStatusListner, Biometrics.MRZStatusListener,
            Biometrics.EpassportReaderStatusListner, Biometrics.FingerprintReaderStatusListener,
            Biometrics.OnFingerprintGrabbedListener, Biometrics.OnFingerprintGrabbedRawListener,
            Biometrics.OnFingerprintGrabbedFullListener, Biometrics.OnFingerprintGrabbedWSQListener {
        public void onCardReaderOpen(ResultCode rc) {
            // Every reader kind reports its open as "open <rc>" through this method, so one box
            // checks them all.
            other.set("open " + rc);
        }

        public void onMRZOpen(ResultCode rc) {
            onCardReaderOpen(rc);
        }

        public void onEpassportReaderOpen(ResultCode rc) {
            onCardReaderOpen(rc);
        }

        public void onOpenFingerprintReader(ResultCode rc, String hint) {
            // Unlike the other readers, the fingerprint open also carries the service's hint text.
            other.set("open " + rc + " " + hint);
        }

        public void onCardReaderClosed(ResultCode rc, CloseReasonCode reason) {
            // Card, MRZ, ePassport and fingerprint closes all end up here as "closed <rc>
            // <reason>".
            other.set("closed " + rc + " " + reason);
        }

        public void onMRZClose(ResultCode rc, CloseReasonCode reason) {
            onCardReaderClosed(rc, reason);
        }

        public void onEpassportReaderClosed(ResultCode rc, CloseReasonCode reason) {
            onCardReaderClosed(rc, reason);
        }

        public void onCloseFingerprintReader(ResultCode rc, CloseReasonCode reason) {
            onCardReaderClosed(rc, reason);
        }

        public void onFingerprintGrabbed(ResultCode rc, Bitmap bitmap, byte[] iso, String path, String hint) {
            // bytes is set before got, so once await(got) returns, the ISO template is already
            // waiting in bytes.
            bytes.set(iso);
            // Example: an OK grab of the 256x360 image saved as fingerprint.png gives "OK
            // Fingerprint captured 256x360 fingerprint.png".
            got.set(rc + " " + hint + (bitmap == null ? "" : " " + bitmap.getWidth() + "x" + bitmap.getHeight())
                    + (path == null ? "" : " " + new File(path).getName()));
        }

        public void onFingerprintGrabbed(ResultCode rc, Bitmap b, byte[] iso, String path, byte[] raw, String hint) {
            if (rc == ResultCode.OK) { // INTERMEDIATE until both parts are in
                bytes.set(raw);
            }
        }

        public void onFingerprintGrabbed(ResultCode rc, Bitmap b, Bitmap f1, Bitmap f2, byte[] iso, byte[] iso1,
                                         byte[] iso2, String path, String path1, String path2, String hint) {
            // Records both split-finger widths, the second finger's file name and whether its ISO
            // template is present.
            got.set(rc + " " + f1.getWidth() + " " + f2.getWidth() + " " + new File(path2).getName() + " " + (iso2 != null));
        }

        public void onFingerprintGrabbed(ResultCode rc, Bitmap b, byte[] iso, String path, String wsq, String hint, int nfiq) {
            // Reduces the NFIQ score to whether it lies in 1..2, so the text does not depend on
            // the exact value.
            got.set(rc + " " + new File(wsq).getName() + " " + (nfiq >= 1 && nfiq <= 2));
        }
    }

    /**
     * One instance serves every listener kind, so calls cast it to choose the grabFingerprint
     * overload.
     */
    private final Recorder rec = new Recorder();

    @Test
    public void initialisesFromTheConfigurationAndFinalises() {
        // Version and minimum both read 1.03, so the service meets the required version.
        assertEquals("OK 1.03 1.03", init.get());
        assertEquals(Biometrics.FingerprintScannerType.FAP45, bm.getFingerprintScannerType());
        assertTrue(bm.hasFingerprintScanner() && bm.hasCardReader() && bm.hasMrzReader() && bm.hasFmdMatcher());
        bm.finalizeBiometrics(true);
        // Finalising stops the main device service and unbinds exactly one service connection.
        assertEquals(DeviceHost.MAIN, shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void grabsWithEachListenerKind() throws Exception {
        DeviceHost.placeFinger(finger);
        // Without the cast, the call would be ambiguous, because rec implements every grab
        // listener interface.
        bm.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, (Biometrics.OnFingerprintGrabbedListener) rec);
        assertEquals("OK Fingerprint captured 256x360 fingerprint.png", await(got));
        // The ISO template is checked only by its first three ASCII bytes.
        assertEquals("FMR", new String(await(bytes), 0, 3, "US-ASCII"));
        bm.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, false, (Biometrics.OnFingerprintGrabbedRawListener) rec);
        // 256 × 360 = 92160 gray bytes, which is more than 65536, so this arrives in two parts.
        // The listener keeps only the OK reply, which carries the joined image.
        assertArrayEquals(FingerImages.gray(finger), await(bytes));
        bm.grabFingerprint(Biometrics.ScanType.TWO_FINGERS_SPLIT, (Biometrics.OnFingerprintGrabbedFullListener) rec);
        // The two-finger split of the 256-pixel-wide image yields two fingers of 128 each.
        assertEquals("OK 128 128 finger2.png true", await(got));
        bm.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, (Biometrics.OnFingerprintGrabbedWSQListener) rec);
        assertEquals("OK fingerprint.wsq true", await(got));
    }

    @Test
    public void opensCancelsAndCloses() {
        bm.openFingerprintReader(rec);
        // Opening the fingerprint reader reports OK along with its hint.
        assertEquals("open OK Fingerprint reader open", await(other));
        // No finger on the scanner yet: the grab waits for one.
        bm.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, (Biometrics.OnFingerprintGrabbedListener) rec);
        // With no finger.png present, the grab reports INTERMEDIATE and keeps waiting.
        assertEquals("INTERMEDIATE Place your finger on the scanner", await(got));
        bm.cancelCapture();
        // Cancelling the waiting grab ends it with FAIL on the same listener.
        assertEquals("FAIL Capture cancelled", await(got));
        bm.closeFingerprintReader();
        assertEquals("closed OK NORMAL", await(other));
    }

    @Test
    public void grabsSynchronouslyWithinItsTimeout() {
        DeviceHost.placeFinger(finger);
        // Blocks for up to 20000 ms; the finger was placed beforehand, so the reply comes well
        // within that.
        FingerprintSyncResponse response = bm.grabFingerprintSync(20000);
        assertEquals(ResultCode.OK + " Capture Success", response.resultCode + " " + response.status);
        assertArrayEquals(FingerImages.gray(finger), response.rawImage);
        assertTrue(sensorFile("finger.png").delete()); // the finger is lifted: the next grab waits
        // A 300 ms timeout with no finger placed, so this grab can only fail.
        response = bm.grabFingerprintSync(300);
        // The cancel sent after the timeout may answer first ("Capture cancelled") or not ("Timeout").
        assertEquals(ResultCode.FAIL, response.resultCode);
        assertNull(response.rawImage);
    }

    @Test
    public void smartCard() {
        // Records the first four ATR characters and the status change, which reads 1>2 once the
        // reader opens.
        bm.registerCardStatusListener((atr, before, now) -> got.set(atr.substring(0, 4) + " " + before + ">" + now));
        bm.cardOpenCommand(rec);
        assertEquals("open OK", await(other));
        assertEquals("3B8F 1>2", await(got));
        // The cast selects the asynchronous command listener. sw1 0x90 and sw2 0x00 print as "90"
        // and "0", giving "OK 900".
        bm.cardCommand(new ApduCommand(APDU), false, (Biometrics.OnCardCommandListener) (rc, sw1, sw2, data) -> {
            bytes.set(data);
            got.set(rc + " " + Integer.toHexString(sw1 & 0xff) + Integer.toHexString(sw2 & 0xff));
        });
        assertEquals("OK 900", await(got));
        assertArrayEquals(APDU, await(bytes));
        // With the synchronous-result listener the echoed bytes come in the result object's data
        // field.
        bm.cardCommand(new ApduCommand(APDU), true, (Biometrics.OnCardCommandSyncResultListener) r -> bytes.set(r.data));
        assertArrayEquals(APDU, await(bytes));
        // Each blocking call here has a 5000 ms timeout.
        assertTrue(bm.cardConnectSync(5000));
        CardCommandResponse response = bm.cardCommandSync(new ApduCommand(APDU), true, 5000);
        assertEquals(ResultCode.OK, response.resultCode);
        assertArrayEquals(APDU, response.data);
        assertTrue(bm.cardDisconnectSync(5000));
        bm.cardCloseCommand();
        assertEquals("closed OK NORMAL", await(other));
        // Once the reader is closed, a blocking connect returns false.
        assertTrue(!bm.cardConnectSync(5000));
    }

    @Test
    public void mrzReader() throws Exception {
        // The MRZ text has to be in sensor/mrz.txt before the reader opens and reads it.
        Files.write(sensorFile("mrz.txt").toPath(), ("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\n"
                + "L898902C36UTO7408122F1204159ZE184226B<<<<<10\n").getBytes("US-ASCII"));
        bm.registerMrzDocumentStatusListener((before, now) -> got.set(before + ">" + now));
        bm.openMRZ(rec);
        assertEquals("open OK", await(other));
        // The document status listener sees the change 1>2 when the reader opens.
        assertEquals("1>2", await(got));
        bm.readMRZ((rc, status, raw, rawText, parsed) -> got.set(rc + " " + status + "\n" + parsed));
        // The parsed result prints one key=value field per line after the status line.
        assertEquals("OK Document read\ndocumentType=P\nissuingState=UTO\nsurname=ERIKSSON\ngivenNames=ANNA MARIA\n"
                + "documentNumber=L898902C3\nnationality=UTO\ndateOfBirth=740812\nsex=F\ndateOfExpiry=120415", await(got));
        bm.closeMRZ();
        assertEquals("closed OK NORMAL", await(other));
    }

    @Test
    public void ePassportReader() {
        bm.registerEpassportCardStatusListener((before, now) -> got.set(before + ">" + now));
        bm.ePassportOpenCommand(rec);
        assertEquals("open OK", await(other));
        assertEquals("1>2", await(got));
        bm.ePassportCommand(new ApduCommand(APDU), false, (rc, sw1, sw2, data) ->
                got.set(rc + " " + Integer.toHexString(sw1 & 0xff) + " " + Arrays.equals(APDU, data)));
        assertEquals("OK 90 true", await(got));
        bm.ePassportCloseCommand();
        assertEquals("closed OK NORMAL", await(other));
    }

    @Test
    public void irisCaptureAndClose() {
        // Only a left-eye image is provided, so the right bitmap is expected to be null.
        DeviceHost.save(finger, sensorFile("iris_left.png"));
        bm.captureIrises(Biometrics.EyeSelection.LEFT_EYE, new Biometrics.OnIrisesCapturedListener() {
            public void onIrisesCaptured(ResultCode rc, Bitmap left, Bitmap right, String leftPath, String rightPath, String status) {
                got.set(rc + " " + status + " " + left.getWidth() + " " + right + " " + new File(leftPath).getName());
            }

            public void onCloseIrisScanner(ResultCode rc, CloseReasonCode reason) {
                other.set("closed " + rc + " " + reason);
            }
        });
        assertEquals("OK Irises captured 256 null iris_left.png", await(got));
        bm.closeIrisScanner();
        assertEquals("closed OK NORMAL", await(other));
    }

    @Test
    public void readsAnEktpCard() {
        // The NFC status listener is registered before the read, so it reports the card on reader
        // 1.
        bm.updateNfcStatus((rc, status) -> other.set(rc + " " + status));
        bm.ektpCardReadCommand(1, APDU, (rc, status, response) -> {
            bytes.set(response);
            got.set(rc + " " + status);
        });
        assertEquals("OK Card present on reader 1", await(other));
        assertEquals("OK Card read", await(got));
        // copyOf pads with two zero bytes, and the first pad is then set to 0x90, so the expected
        // response is the APDU followed by 0x90 0x00.
        byte[] answer = Arrays.copyOf(APDU, APDU.length + 2);
        answer[APDU.length] = (byte) 0x90;
        assertArrayEquals(answer, await(bytes));
    }

    @Test
    public void conversions() throws Exception {
        String png = DeviceHost.save(finger, sensorFile("scan.png")).getPath();
        // 0.75 lies inside the 0..1 bitrate range that the manager accepts.
        bm.convertToWsq(png, 0.75f, (rc, path) -> got.set(rc + " " + path));
        // substring(3) strips the "OK " prefix, leaving only the WSQ path.
        String wsq = await(got).substring(3);
        assertTrue(wsq.endsWith("scan.wsq"));
        bm.decompressWsq(wsq, (rc, data) -> bytes.set(data));
        // Decompressing the WSQ file gives back the original gray bytes.
        assertArrayEquals(FingerImages.gray(finger), await(bytes));

        bm.convertToFmd(finger, Biometrics.FmdFormat.ANSI_378_2004, (rc, fmd) -> bytes.set(fmd));
        byte[] fromBitmap = await(bytes);
        // The second FMD is made from the WSQ file's bytes rather than from the bitmap.
        bm.convertToFmd(Files.readAllBytes(new File(wsq).toPath()), Biometrics.FmdFormat.ANSI_378_2004, (rc, fmd) -> bytes.set(fmd));
        byte[] fromWsq = await(bytes);
        // The null argument is passed for compareFmd's third parameter; the text records only
        // whether the score is below 1e-5.
        bm.compareFmd(fromBitmap, fromWsq, null, (rc, score) -> got.set(rc + " " + (score < 1e-5f)));
        assertEquals("OK true", await(got));
        bm.convertFmdToCcf(fromBitmap, (rc, ccf) -> bytes.set(ccf));
        // await(bytes) takes the CCF out of the box before this call's reply refills it with the
        // FMD.
        bm.convertCcfToFmd(await(bytes), (rc, fmd) -> bytes.set(fmd));
        assertArrayEquals(fromBitmap, await(bytes));

        bm.convertToJpeg(png, 80, (rc, path) -> got.set(rc + " " + path));
        String jpeg = await(got).substring(3);
        // The JPEG keeps the source width of 256.
        assertEquals(256, BitmapFactory.decodeFile(jpeg).getWidth());
        bm.convertToKind7(png, null, (rc, left, leftQuality, right, rightQuality) ->
                got.set(rc + " " + BitmapFactory.decodeFile(left).getWidth() + " " + (leftQuality != null) + " " + right));
        // The converted left image is 640 wide and has a quality value; the right path is null
        // because no right image was given.
        assertEquals("OK 640 true null", await(got));
    }

    @Test
    public void fingerAndFaceQuality() {
        bm.getFingerQuality(finger, (rc, quality) -> got.set(rc + " " + quality));
        String score = await(got);
        // The assertion message is the full reply text; the score follows the "OK " prefix.
        assertTrue(score, Integer.parseInt(score.substring(3)) > 60);
        File file = DeviceHost.placeFinger(finger);
        bm.getFingerQuality(file.getPath(), (rc, quality) -> got.set(rc + " " + quality.getQualityScore()));
        // The same image read from a file path gives the same quality score as the bitmap.
        assertEquals(score, await(got));
        bm.getFaceQuality(file.getPath(), (rc, quality) -> got.set(rc + " " + (quality != null)));
        assertEquals("OK true", await(got));
    }

    @Test
    public void enrollsAndMatches() {
        DeviceHost.save(finger, sensorFile("ada.png"));
        DeviceHost.save(FingerImages.noisy(finger, 3), sensorFile("again.png"));
        DeviceHost.save(FingerImages.finger(99, 256, 360), sensorFile("stranger.png"));
        // The image paths are given relative to external storage, and the enrolment reply gives id
        // 1.
        bm.enrollBiometric("Ada", "6.45,3.39", "sensor/ada.png", null, null, "sensor/face.png",
                (id, status) -> got.set(id + " " + status));
        assertEquals("1 Enrolled", await(got));
        Biometrics.OnMatchListener matched = (rc, name, id, gps, fp, iris, face, image) ->
                got.set(rc + " " + name + " " + id + " " + gps);
        bm.matchBiometric("sensor/again.png", null, null, null, matched);
        // A noisy copy of the enrolled finger matches the record, returning its name, id and GPS
        // text.
        assertEquals("1 Ada 1 6.45,3.39", await(got));
        bm.matchBiometric("sensor/stranger.png", null, null, null, matched);
        // An unrelated finger yields code 0 and no name, id or GPS.
        assertEquals("0 null 0 null", await(got));
    }

    @Test
    public void setsAndGetsPreferences() {
        Biometrics.PreferencesListener prefs = (rc, key, value) -> got.set(rc + " " + key + "=" + value);
        bm.setPreferences("LANGUAGE", "en", prefs);
        assertEquals("OK LANGUAGE=en", await(got));
        bm.getPreferences("LANGUAGE", prefs);
        assertEquals("OK LANGUAGE=en", await(got));
        bm.getPreferences("UNSET", prefs);
        // A key that was never set fails and reports a null value.
        assertEquals("FAIL UNSET=null", await(got));
    }

    @Test
    public void algorithmLicenceCheckIsRefused() {
        bm.checkAlgorithmLicenses(rc -> got.set(String.valueOf(rc)));
        assertEquals("FAIL", await(got));
    }

    @Test
    public void flashUsbAndCloseNotices() {
        assertTrue(bm.cameraFlashControl(true));
        bm.enableFileAccessOverUsb(false);
        Biometrics.PreferencesListener prefs = (rc, key, value) -> got.set(key + "=" + value);
        bm.getPreferences("FLASH_STATE", prefs);
        // The flash switched on above shows up as the FLASH_STATE preference.
        assertEquals("FLASH_STATE=true", await(got));
        bm.getPreferences("USB_FILE_ACCESS", prefs);
        assertEquals("USB_FILE_ACCESS=false", await(got));

        bm.cardOpenCommand(rec);
        assertEquals("open OK", await(other));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A screen-off broadcast closes the open card reader with reason SCREEN_OFF.
        assertEquals("closed OK SCREEN_OFF", await(other));
        bm.openMRZ(rec);
        assertEquals("open OK", await(other));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // A shutdown broadcast closes the MRZ reader with reason SYSTEM_OFF.
        assertEquals("closed OK SYSTEM_OFF", await(other));
    }

    @Test
    public void activityHandsItsGrabToOnFingerprintGrabbed() {
        DeviceHost.placeFinger(finger);
        // setup() takes the activity through its lifecycle; a finger was placed first, so its grab
        // succeeds.
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        screen.get().grabFingerprint();
        assertEquals("OK 256 fingerprint.png", await(screen.get().grab));
        screen.destroy();
        // Destroying the activity unbinds exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    public static class Screen extends BiometricsActivity {
        /**
         * Set by the override below and read through await.
         */
        final AtomicReference<String> grab = new AtomicReference<>();

        @Override
        public void onFingerprintGrabbed(ResultCode rc, Bitmap bitmap, byte[] iso, String path, String hint) {
            grab.set(rc + " " + bitmap.getWidth() + " " + new File(path).getName());
        }
    }
}
