/*
 * Checks BiometricsManager's message rules against Script, a main-looper Handler wrapped in a
 * Messenger and served through DeviceHost. Script records each request code. It answers through
 * the request's replyTo with the replies a test queued for that code, then drops them, so a later
 * request with the same code gets nothing. Its replies are handled only while the main looper is
 * idled, so blocking calls made on the test thread time out, while calls made from a worker thread
 * are answered. connect queues the configuration reply for code 1 before the manager binds.
 */
package com.zalrafen.biometrics;

import static com.zalrafen.biometrics.Biometrics.ResultCode;
import static com.zalrafen.biometrics.DeviceHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** BiometricsManager's rules, against a scripted device service that sends exactly the replies a test queues. */
@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {
    private final Script device = new Script();
    private final List<String> calls = new ArrayList<>();
    private final AtomicReference<String> init = new AtomicReference<>();

    /** Answers each request code with the replies queued for it, on the main looper. */
    private static class Script extends Handler {
        /**
         * Queued replies per request code, sent in the order they were queued.
         */
        final Map<Integer, List<Message>> replies = new HashMap<>();
        final List<Integer> requests = new ArrayList<>();

        Script() {
            super(Looper.getMainLooper());
        }

        Script on(int what, int arg1, int arg2, Bundle data) {
            // Queued with no target; a copy of it is sent to each request's replyTo.
            Message reply = Message.obtain(null, what, arg1, arg2);
            reply.setData(data);
            replies.computeIfAbsent(what, k -> new ArrayList<>()).add(reply);
            return this;
        }

        @Override
        public void handleMessage(Message msg) {
            requests.add(msg.what);
            // A code with nothing queued is still recorded, but no reply is sent.
            for (Message reply : replies.getOrDefault(msg.what, new ArrayList<>())) {
                try {
                    // Message.obtain(reply) sends a copy, so the queued message itself is never
                    // handed over.
                    msg.replyTo.send(Message.obtain(reply));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
            // Removing the entry makes each queued set of replies answer only the first request
            // with that code.
            replies.remove(msg.what);
        }
    }

    /**
     * Example: parts("FP_HINT", "WSQ_ARRAY_1", "FP_ARRAY", 4, 1) gives a hint and four bytes of
     * value 1.
     */
    private static Bundle parts(String hintKey, String hint, String key, int length, int fill) {
        Bundle part = new Bundle();
        part.putString(hintKey, hint);
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) fill);
        part.putByteArray(key, bytes);
        return part;
    }

    /** Connects to the script, which reports the given version code (name "1.0" + code) and a card reader. */
    private BiometricsManager connect(int version, boolean withAlgorithms) {
        Bundle config = new Bundle();
        config.putInt("VERSION_CODE", version);
        // Version 3 gives the name "1.03"; version 2 gives "1.02".
        config.putString("VERSION_NAME", "1.0" + version);
        config.putBoolean("CARD_READER", true);
        device.on(1, 1, 0, config);
        IBinder binder = new Messenger(device).getBinder();
        // Without algorithms, binding to that service fails.
        DeviceHost.serve(binder, withAlgorithms ? binder : null);
        return DeviceHost.connect(init);
    }

    @Test
    public void serviceBelowTheMinimumVersionFailsYetItsConfigurationIsKept() {
        BiometricsManager bm = connect(2, true);
        // Version 2 is below the minimum 1.03, so initialisation reports FAIL.
        assertEquals("FAIL 1.02 1.03", init.get());
        // The configuration is still applied despite the FAIL.
        assertTrue(bm.hasCardReader());
        assertFalse(bm.hasUsbCamera()); // true until a configuration without USB_CAMERA arrives
        // The configuration names no scanner type, so the type reads NONE.
        assertEquals(Biometrics.FingerprintScannerType.NONE, bm.getFingerprintScannerType());
    }

    @Test
    public void resultCodeComesFromArg1AndReasonFromArg2() {
        BiometricsManager bm = connect(3, true);
        // Three replies to code 28 with arg1 1, 3 and 7 become OK, INTERMEDIATE and FAIL.
        device.on(28, 1, 0, null).on(28, 3, 0, null).on(28, 7, 0, null);
        bm.getPreferences("KEY", (rc, key, value) -> calls.add(rc.name()));
        for (int reason : new int[]{96, 97, 95, 0}) {
            // arg2 values 96, 97, 95 and 0 map to SCREEN_OFF, SYSTEM_OFF, TIMEDOUT and NORMAL.
            device.on(34, 1, reason, null);
        }
        bm.ePassportOpenCommand(new Biometrics.EpassportReaderStatusListner() {
            public void onEpassportReaderOpen(ResultCode rc) {
            }

            public void onEpassportReaderClosed(ResultCode rc, Biometrics.CloseReasonCode reason) {
                calls.add(reason.name()); // this listener is kept after a close
            }
        });
        bm.ePassportCloseCommand();
        // Seven entries in total: three result codes and four close reasons.
        until(() -> calls.size() == 7);
        assertEquals("[OK, INTERMEDIATE, FAIL, SCREEN_OFF, SYSTEM_OFF, TIMEDOUT, NORMAL]", calls.toString());
    }

    @Test
    public void rawImagePartsAreJoinedFirstThenSecond() {
        BiometricsManager bm = connect(3, true);
        // 300 bytes of 1 (part 1), then 200 bytes of 2 (part 2), then a one-part image of 7 bytes.
        device.on(4, 1, 0, parts("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE_1", "FP_RAW_IMAGE", 300, 1))
                .on(4, 1, 0, parts("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE_2", "FP_RAW_IMAGE", 200, 2))
                .on(4, 1, 0, parts("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE", "FP_RAW_IMAGE", 7, 3));
        List<byte[]> images = new ArrayList<>();
        bm.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, false, new Biometrics.OnFingerprintGrabbedRawListener() {
            public void onFingerprintGrabbed(ResultCode rc, Bitmap b, byte[] iso, String path, byte[] raw, String hint) {
                calls.add(rc + " " + raw.length);
                images.add(raw);
            }

            public void onCloseFingerprintReader(ResultCode rc, Biometrics.CloseReasonCode reason) {
            }
        });
        until(() -> calls.size() == 3);
        // Part 1 is reported as INTERMEDIATE; part 2 completes the image at 300 + 200 = 500 bytes.
        assertEquals("[INTERMEDIATE 300, OK 500, OK 7]", calls.toString());
        assertEquals(1, images.get(1)[299]);
        // Index 299 is the last byte of part 1 and index 300 the first of part 2, so the first
        // part comes first.
        assertEquals(2, images.get(1)[300]);
    }

    @Test
    public void wsqHalvesAreJoinedAndAFailedHalfIsPassedOn() {
        BiometricsManager bm = connect(3, true);
        // Halves of 4 and 6 bytes join into 10. The third reply has arg1 0, a failed half.
        device.on(48, 1, 0, parts("FP_HINT", "WSQ_ARRAY_1", "FP_ARRAY", 4, 1))
                .on(48, 1, 0, parts("FP_HINT", "WSQ_ARRAY_2", "FP_ARRAY", 6, 2))
                .on(48, 0, 0, parts("FP_HINT", "WSQ_ARRAY_1", "FP_ARRAY", 4, 1));
        List<byte[]> images = new ArrayList<>();
        bm.decompressWsq("x.wsq", (rc, data) -> {
            calls.add(rc.name());
            images.add(data);
        });
        until(() -> calls.size() == 2);
        assertEquals("[OK, FAIL]", calls.toString());
        assertArrayEquals(new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 2, 2}, images.get(0));
        // The failed half reaches the listener as FAIL with null data.
        assertNull(images.get(1));
    }

    @Test
    public void wsqBitrateOutsideZeroToOneFailsWithoutAsking() {
        BiometricsManager bm = connect(3, true);
        Biometrics.OnConvertToWsqListener listener = (rc, path) -> calls.add(rc + " " + path);
        bm.convertToWsq("f.png", 1.01f, listener);
        bm.convertToWsq("f.png", -0.01f, listener);
        // Out-of-range bitrates fail at once, before the looper is idled.
        assertEquals("[FAIL null, FAIL null]", calls.toString());
        bm.convertToWsq("f.png", 1.0f, listener);
        bm.convertToWsq("f.png", 0.0f, listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Both boundary values are sent as code 6; code 1 is the configuration request.
        assertEquals("[1, 6, 6]", device.requests.toString());
    }

    @Test
    public void blockingCallsGiveUpAtTheirTimeout() {
        BiometricsManager bm = connect(3, true); // the script runs on the blocked main thread: no reply in time
        long start = System.nanoTime();
        assertFalse(bm.cardConnectSync(200));
        assertFalse(bm.cardDisconnectSync(200));
        assertNull(bm.cardCommandSync(new ApduCommand(new byte[]{0}), false, 200));
        FingerprintSyncResponse grab = bm.grabFingerprintSync(200);
        // Four calls with a 200 ms timeout each take at least 800 ms.
        assertTrue((System.nanoTime() - start) / 1000000 >= 800);
        assertEquals(ResultCode.FAIL + " Timeout", grab.resultCode + " " + grab.status);
        shadowOf(Looper.getMainLooper()).idle();
        // Requests reach Script only when idled: connect 50, disconnect 51, command 47 and grab
        // 49, then 99, which follows the timed-out grab.
        assertEquals("[1, 50, 51, 47, 49, 99]", device.requests.toString());
    }

    @Test
    public void aTimedOutBlockingCallDoesNotReturnTheEarlierAnswer() {
        BiometricsManager bm = connect(3, true);
        // One reply each for connect, command and disconnect.
        device.on(50, 1, 0, new Bundle()).on(47, 1, 0, new Bundle()).on(51, 1, 0, new Bundle());
        List<Object> answered = new CopyOnWriteArrayList<>(); // asked from a worker while the script answers on this thread
        // A worker thread blocks on the calls while until idles the main looper, so Script can
        // answer.
        new Thread(() -> answered.addAll(Arrays.asList(bm.cardConnectSync(5000),
                bm.cardCommandSync(new ApduCommand(new byte[]{0}), false, 5000), bm.cardDisconnectSync(5000)))).start();
        until(() -> answered.size() == 3);
        assertEquals(true, answered.get(0));
        assertEquals(ResultCode.OK, ((CardCommandResponse) answered.get(1)).resultCode);
        assertEquals(true, answered.get(2));
        // Now the script cannot answer: each call times out with nothing.
        assertFalse(bm.cardConnectSync(100));
        assertNull(bm.cardCommandSync(new ApduCommand(new byte[]{0}), false, 100));
        assertFalse(bm.cardDisconnectSync(100));
    }

    @Test
    public void aRequestBeforeTheConnectionIsSentAndTheConfigurationStillAsked() {
        // An empty configuration and one preferences reply are queued.
        device.on(1, 1, 0, new Bundle()).on(28, 1, 0, null);
        IBinder binder = new Messenger(device).getBinder();
        DeviceHost.serve(binder, binder);
        BiometricsManager bm = new BiometricsManager(RuntimeEnvironment.getApplication());
        bm.initializeBiometrics((rc, version, minimum) -> init.set(rc.name()));
        bm.getPreferences("KEY", (rc, key, value) -> calls.add(rc.name()));
        until(() -> init.get() != null && calls.size() == 1);
        // The preferences request (28) is sent ahead of the configuration request (1).
        assertEquals("[28, 1]", device.requests.toString());
    }

    @Test
    public void finalisingEndsTheBlockingCallsLooperThreads() {
        // Threads that exist before connect, so only those it starts are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        BiometricsManager bm = connect(3, true);
        List<Thread> loopers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getClass().getSimpleName().equals("SyncLooperThread")) {
                loopers.add(thread);
            }
        }
        // connect starts four SyncLooperThread threads.
        assertEquals(4, loopers.size());
        bm.finalizeBiometrics(false);
        // finalizeBiometrics(false) ends all four looper threads.
        until(() -> loopers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void matchReportsCode2WithoutTheAlgorithmsService() {
        BiometricsManager bm = connect(3, false);
        AtomicReference<String> match = new AtomicReference<>();
        bm.matchBiometric("f.png", null, null, null, (rc, name, id, gps, fp, iris, face, image) -> match.set(rc + " " + name));
        // Code 2 arrives synchronously, without the looper being idled.
        assertEquals("2 null", match.get());
        bm.checkAlgorithmLicenses(rc -> calls.add(rc.name()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        // The licence check reaches neither the listener nor Script; only the configuration
        // request was sent.
        assertEquals(1, device.requests.size());
    }
}
