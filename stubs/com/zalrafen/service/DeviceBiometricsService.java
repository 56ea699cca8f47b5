// Stand-in for the two services that ship with the ZalraFen device and that BiometricsManager binds
// to: the biometrics service (com.zalrafen.service, action "com.zalrafen.service.SERVICE") and the
// algorithms service (com.zalrafen.algorithms, action "com.zalrafen.algorithms.SERVICE"). Their
// request codes do not overlap, so this one Messenger service answers both; under Robolectric the
// test host registers its binder for both bind intents.
//
// Sensors are files under external storage (see the README):
//   sensor/finger.png                        the finger on the scanner (any image BitmapFactory reads);
//                                            a grab waits for it (30 s at most, or until cancelled)
//   sensor/iris_left.png, sensor/iris_right.png  the iris camera's images
//   sensor/mrz.txt                           the MRZ lines (ICAO 9303 TD3) of the document on the reader
// The contact, ePassport and NFC readers hold a simulated card that echoes each APDU with status 90 00.
// Captures are saved in external storage "biometrics/"; conversions write beside their input.
// WSQ is a stand-in format, since no Java WSQ codec is to be had: "ZWSQ", width, height, bitrate, then
// the grayscale pixels deflated at a level set by the bitrate. It is lossless, so conversion and
// decompression round-trip. FMDs are made and compared by com.digitalpersona.uareu; CCF is a wrapping
// ("CCF0", length, FMD). Byte arrays over 64 KB (raw images, decompressed WSQ) go out in two halves.
// The screen-off and shutdown broadcasts close the readers and send notices 96 and 97 to every client:
// a test raises them by broadcasting Intent.ACTION_SCREEN_OFF or Intent.ACTION_SHUTDOWN.
// The algorithm licence check always answers FAIL.
package com.zalrafen.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.zalrafen.biometrics.ApduCommand;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Answers every Messenger request on one worker thread, switching on its what code and replying to
 * the sender's replyTo. Fingerprint grabs run one at a time on a separate executor that polls for
 * the sensor file. A grab stops when a newer grab starts or when its number is at or below
 * cancelledUpTo. The reader flags are plain fields, read and written on the worker thread, and the
 * power receiver also posts closeAll to that thread.
 */
public class DeviceBiometricsService extends Service {
    private static final String TAG = "DeviceBiometricsService";

    // Result codes (arg1) and close reasons (arg2) as BiometricsManager reads them.
    private static final int OK = 1, FAIL = 0, INTERMEDIATE = 3;
    private static final int NORMAL = 0, SCREEN_OFF = 96, SYSTEM_OFF = 97;
    // Card and document status values in the status-change notices.
    private static final int ABSENT = 1, PRESENT = 2;
    private static final int PART_LIMIT = 64 * 1024;
    private static final long FINGER_WAIT_MS = 30000, FINGER_POLL_MS = 50;
    private static final String CARD_ATR = "3B8F8001804F0CA000000306030001000000006A";

    private HandlerThread worker;
    private Messenger messenger;
    private final ExecutorService sensor = Executors.newSingleThreadExecutor();
    // Each grab takes the next number; a newer grab silently ends a waiting one, a cancel fails it.
    private final AtomicInteger grabNumber = new AtomicInteger();
    private volatile int cancelledUpTo;
    private final Set<Messenger> clients = new CopyOnWriteArraySet<>();
    private SharedPreferences settings;
    private boolean cardOpen, cardConnected, mrzOpen, ePassportOpen;
    private final List<Subject> subjects = new ArrayList<>();

    private static class Subject {
        final int id;
        final String name, gps, faceImage;
        final byte[] fmd;

        Subject(int id, String name, String gps, String faceImage, byte[] fmd) {
            this.id = id;
            this.name = name;
            this.gps = gps;
            this.faceImage = faceImage;
            this.fmd = fmd;
        }
    }

    /** A grayscale image, one byte per pixel, row by row. */
    private static class Gray {
        final int width, height;
        final byte[] pixels;

        Gray(int width, int height, byte[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int reason = Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? SCREEN_OFF : SYSTEM_OFF;
            new Handler(worker.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closeAll(reason);
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        settings = getSharedPreferences("zalrafen_device", MODE_PRIVATE);
        worker = new HandlerThread("device-biometrics");
        worker.start();
        messenger = new Messenger(new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleRequest(msg);
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(powerReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(powerReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(powerReceiver);
        cancelledUpTo = grabNumber.incrementAndGet();
        sensor.shutdownNow();
        worker.quitSafely();
        super.onDestroy();
    }

    private void handleRequest(Message msg) {
        int what = msg.what;
        Messenger client = msg.replyTo;
        Bundle data = msg.getData();
        if (client != null && what != 47 && what != 49 && what != 50 && what != 51) {
            clients.add(client); // blocking calls reply to a one-off messenger
        }
        switch (what) {
            case 1:
                reply(client, 1, OK, configuration());
                break;
            case 4:
            case 49:
                startGrab(what, client, data);
                break;
            case 98:
            case 99:
                cancelledUpTo = grabNumber.get();
                break;
            case 52:
                reply(client, 52, OK, bundle("FP_HINT", "Fingerprint reader open"));
                break;
            case 36:
                cancelledUpTo = grabNumber.get();
                reply(client, 36, OK, NORMAL, null);
                break;
            case 9:
                fingerQuality(client, data);
                break;
            case 5:
                captureIrises(client, data.getString("EyeSelection"));
                break;
            case 41:
                reply(client, 41, OK, NORMAL, null);
                break;
            case 24: {
                cardOpen = true;
                reply(client, 24, OK, null);
                Bundle status = bundle("CARD_ATR", CARD_ATR);
                status.putInt("CARD_PREVIOUS_STATUS", ABSENT);
                status.putInt("CARD_CURRENT_STATUS", PRESENT);
                reply(client, 22, OK, status);
                break;
            }
            case 27:
                cardOpen = false;
                cardConnected = false;
                reply(client, 27, OK, NORMAL, null);
                break;
            case 12:
            case 47:
                reply(client, what, cardOpen ? OK : FAIL, cardAnswer(data, cardOpen));
                break;
            case 50:
                cardConnected = cardOpen;
                reply(client, 50, cardConnected ? OK : FAIL, new Bundle());
                break;
            case 51:
                reply(client, 51, cardConnected ? OK : FAIL, new Bundle());
                cardConnected = false;
                break;
            case 18:
                readEktp(client, msg.arg1, data.getByteArray("NFC_DATA"));
                break;
            case 30:
                mrzOpen = true;
                reply(client, 30, OK, null);
                if (sensorFile("mrz.txt").exists()) {
                    reply(client, 35, OK, documentStatus(ABSENT, PRESENT));
                }
                break;
            case 31:
                mrzOpen = false;
                reply(client, 31, OK, NORMAL, null);
                break;
            case 26:
                readMrz(client);
                break;
            case 32:
                ePassportOpen = true;
                reply(client, 32, OK, null);
                // The service reports the ePassport chip with the MRZ status keys.
                reply(client, 37, OK, documentStatus(ABSENT, PRESENT));
                break;
            case 33:
                reply(client, 33, ePassportOpen ? OK : FAIL, cardAnswer(data, ePassportOpen));
                break;
            case 34:
                ePassportOpen = false;
                reply(client, 34, OK, NORMAL, null);
                break;
            case 6:
                convertToWsq(client, data.getString("FP_FILEPATH"), data.getFloat("WSQ_BITRATE"));
                break;
            case 48:
                decompressWsq(client, data.getString("WSQ_FILEPATH"));
                break;
            case 14:
                convertToJpeg(client, data.getString("FACE_PNG"), data.getInt("FACE_QUALITY"));
                break;
            case 16:
                convertToFmd(client, data);
                break;
            case 17:
                compareFmd(client, data);
                break;
            case 43: {
                byte[] fmd = data.getByteArray("BC_FMD_TO_CCF_INPUT");
                byte[] ccf = fmd == null ? null : ByteBuffer.allocate(8 + fmd.length)
                        .put("CCF0".getBytes(StandardCharsets.US_ASCII)).putInt(fmd.length).put(fmd).array();
                reply(client, 43, ccf != null ? OK : FAIL, bundle("BC_FMD_TO_CCF_OUTPUT", ccf));
                break;
            }
            case 44: {
                byte[] fmd = unwrapCcf(data.getByteArray("BC_CCF_TO_FMD_INPUT"));
                reply(client, 44, fmd != null ? OK : FAIL, bundle("BC_CCF_TO_FMD_OUTPUT", fmd));
                break;
            }
            case 25:
                settings.edit().putString("FLASH_STATE", String.valueOf(data.getBoolean("FLASH_STATE"))).apply();
                break;
            case 15:
                settings.edit().putString("USB_FILE_ACCESS", String.valueOf(data.getBoolean("USB_FILE_ACCESS"))).apply();
                break;
            case 28:
            case 29:
                preferences(client, what, data);
                break;
            // The algorithms service's requests.
            case 7:
                convertToKind7(client, data.getString("IRIS_LEFT_FILEPATH"), data.getString("IRIS_RIGHT_FILEPATH"));
                break;
            case 8:
                faceQuality(client, data.getString("FACE_FILEPATH"));
                break;
            case 13:
                reply(client, 13, FAIL, null);
                break;
            case 20:
                enroll(client, data);
                break;
            case 21:
                match(client, data);
                break;
            default:
                Log.w(TAG, "unknown request " + what);
        }
    }

    private Bundle configuration() {
        Bundle config = new Bundle();
        config.putString("VERSION_NAME", "1.03");
        config.putInt("VERSION_CODE", 3);
        config.putString("DEVICE_ID", "zalrafen-stand-in");
        config.putString("PRODUCT_NAME", Build.MODEL);
        config.putBoolean("CARD_READER", true);
        config.putBoolean("FINGERPRINT_SCANNER", true);
        config.putString("FINGERPRINT_SCANNER_TYPE", "FAP45");
        config.putBoolean("FACE_CAMERA", false);
        config.putBoolean("USB_CAMERA", false);
        config.putBoolean("USB_FILE_ACCESS", true);
        config.putBoolean("IRIS_SCANNER", true);
        config.putBoolean("NFC_CARD", true);
        config.putBoolean("MRZ_READER", true);
        config.putBoolean("FMD_MATCHER", true);
        return config;
    }

    // Fingerprint scanner

    private void startGrab(final int what, final Messenger client, final Bundle request) {
        final int number = grabNumber.incrementAndGet();
        sensor.execute(new Runnable() {
            @Override
            public void run() {
                grab(what, client, request, number);
            }
        });
    }

    private void grab(int what, Messenger client, Bundle request, int number) {
        File finger = sensorFile("finger.png");
        long deadline = System.nanoTime() + FINGER_WAIT_MS * 1000000L;
        boolean asked = false;
        while (true) {
            if (number != grabNumber.get()) {
                return; // a newer grab has the scanner
            }
            if (number <= cancelledUpTo) {
                reply(client, what, FAIL, bundle("FP_HINT", "Capture cancelled"));
                return;
            }
            if (finger.exists()) {
                break;
            }
            if (System.nanoTime() > deadline) {
                reply(client, what, FAIL, bundle("FP_HINT", "No finger on the scanner"));
                return;
            }
            if (!asked) {
                reply(client, what, INTERMEDIATE, bundle("FP_HINT", "Place your finger on the scanner"));
                asked = true;
            }
            try {
                Thread.sleep(FINGER_POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
        Bitmap image = decode(finger.getPath());
        if (image == null) {
            reply(client, what, FAIL, bundle("FP_HINT", "Unreadable sensor image " + finger));
            return;
        }
        Gray gray = gray(image);
        boolean save = request.getBoolean("SaveToDisk");
        Bundle out = bundle("FP_HINT", "Fingerprint captured");
        out.putParcelable("FP_BITMAP", image);
        out.putByteArray("FP_ISO", isoTemplate(gray));
        // This is not an NFIQ computation, which is a NIST algorithm. The score is mapped from
        // this file's contrast and detail measure onto NFIQ's range of 1 (best) to 5 (worst). For
        // example, a quality of 100 gives 5 - 4 = 1, and a quality of 10 gives 5 - 0 = 5.
        out.putInt("NFIQ_SCORE_DATA", 5 - Math.min(4, quality(gray) / 20));
        if (save) {
            out.putString("FP_FILEPATH", savePng(image, captureFile("fingerprint.png")));
            File wsq = captureFile("fingerprint.wsq");
            out.putString("WSQ_FILEPATH", writeWsq(gray, 0.75f, wsq) ? wsq.getPath() : null);
        }
        if ("TWO_FINGERS_SPLIT".equals(request.getString("ScanType"))) {
            out.putString("TWO_FINGERS_SPLIT", "TWO_FINGERS_SPLIT");
            int half = image.getWidth() / 2;
            Bitmap left = Bitmap.createBitmap(image, 0, 0, half, image.getHeight());
            Bitmap right = Bitmap.createBitmap(image, half, 0, image.getWidth() - half, image.getHeight());
            out.putParcelable("FP_BITMAP_FINGER1", left);
            out.putParcelable("FP_BITMAP_FINGER2", right);
            out.putByteArray("FP_ISO_FINGER1", isoTemplate(gray(left)));
            out.putByteArray("FP_ISO_FINGER2", isoTemplate(gray(right)));
            if (save) {
                out.putString("FP_FINGER1_FILEPATH", savePng(left, captureFile("finger1.png")));
                out.putString("FP_FINGER2_FILEPATH", savePng(right, captureFile("finger2.png")));
            }
        }
        if (request.getBoolean("ReturnRawImage")) {
            byte[] raw = gray.pixels;
            if (raw.length <= PART_LIMIT) {
                out.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE");
                out.putByteArray("FP_RAW_IMAGE", raw);
            } else {
                Bundle first = bundle("FP_HINT", "Sending raw image");
                first.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE_1");
                first.putByteArray("FP_RAW_IMAGE", Arrays.copyOfRange(raw, 0, raw.length / 2));
                reply(client, what, OK, first);
                out.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE_2");
                out.putByteArray("FP_RAW_IMAGE", Arrays.copyOfRange(raw, raw.length / 2, raw.length));
            }
        }
        reply(client, what, OK, out);
    }

    private void fingerQuality(Messenger client, Bundle data) {
        Bitmap image = data.getParcelable("FP_BITMAP");
        String path = data.getString("FP_FILEPATH");
        if (image == null && path != null) {
            image = decode(path);
        }
        if (image == null) {
            reply(client, 9, FAIL, null);
            return;
        }
        int score = quality(gray(image));
        Bundle out = new Bundle();
        if (path != null) {
            out.putStringArray("FINGER_QUALITY", new String[]{String.valueOf(score)});
        } else {
            out.putInt("FINGER_QUALITY", score);
        }
        reply(client, 9, OK, out);
    }

    // Iris camera and the algorithms service

    private void captureIrises(Messenger client, String eyes) {
        File left = "RIGHT_EYE".equals(eyes) ? null : sensorFile("iris_left.png");
        File right = "LEFT_EYE".equals(eyes) ? null : sensorFile("iris_right.png");
        Bitmap leftImage = left == null ? null : decode(left.getPath());
        Bitmap rightImage = right == null ? null : decode(right.getPath());
        if ((left != null && leftImage == null) || (right != null && rightImage == null)) {
            reply(client, 5, FAIL, bundle("IRIS_STATUS", "No iris image"));
            return;
        }
        Bundle out = bundle("IRIS_STATUS", "Irises captured");
        out.putParcelable("IRIS_LEFT_BITMAP", leftImage);
        out.putParcelable("IRIS_RIGHT_BITMAP", rightImage);
        out.putString("IRIS_LEFT_FILEPATH", left == null ? null : left.getPath());
        out.putString("IRIS_RIGHT_FILEPATH", right == null ? null : right.getPath());
        reply(client, 5, OK, out);
    }

    /** Kind 7 stand-in: each eye as a 640x480 grayscale JPEG beside its input, with its quality. */
    private void convertToKind7(Messenger client, String leftPath, String rightPath) {
        Bundle out = new Bundle();
        String[] paths = {leftPath, rightPath};
        String[] side = {"LEFT", "RIGHT"};
        boolean ok = leftPath != null || rightPath != null;
        for (int i = 0; i < 2 && ok; i++) {
            if (paths[i] == null) {
                continue;
            }
            Bitmap image = decode(paths[i]);
            if (image == null) {
                ok = false;
                break;
            }
            Gray gray = gray(Bitmap.createScaledBitmap(image, 640, 480, true));
            File kind7 = new File(withoutExtension(paths[i]) + "_kind7.jpg");
            if (savePicture(bitmap(gray), Bitmap.CompressFormat.JPEG, 90, kind7) == null) {
                ok = false;
                break;
            }
            double[] m = measures(gray);
            out.putString("KIND7_" + side[i] + "_FILEPATH", kind7.getPath());
            out.putIntArray("IRIS_QUALITY_" + side[i], new int[]{quality(gray), (int) Math.round(m[1]), (int) Math.round(m[2])});
        }
        reply(client, 7, ok ? OK : FAIL, ok ? out : null);
    }

    private void faceQuality(Messenger client, String path) {
        Bitmap image = path == null ? null : decode(path);
        if (image == null) {
            reply(client, 8, FAIL, null);
            return;
        }
        double[] m = measures(gray(image));
        Bundle out = new Bundle();
        // Brightness, contrast and sharpness, each from 0 to 1.
        out.putDoubleArray("FACE_QUALITY", new double[]{m[0] / 255, Math.min(1, m[1] / 64), Math.min(1, m[2] / 16)});
        reply(client, 8, OK, out);
    }

    private void enroll(Messenger client, Bundle data) {
        byte[] fmd = fmdOfFile(data.getString("FP_FILEPATH"));
        if (fmd == null) {
            reply(client, 20, -1, 0, bundle("STATUS STRING", "No fingerprint image"));
            return;
        }
        Subject subject = new Subject(subjects.size() + 1, data.getString("SUBJECT NAME"), data.getString("GPS"),
                data.getString("FACE_FILEPATH"), fmd);
        subjects.add(subject);
        reply(client, 20, subject.id, 0, bundle("STATUS STRING", "Enrolled"));
    }

    /** Answers 1 with the best enrolled subject whose dissimilarity is under 1 in 100000, else 0. */
    private void match(Messenger client, Bundle data) {
        byte[] probe = fmdOfFile(data.getString("FP_FILEPATH"));
        Subject best = null;
        int bestScore = Engine.PROBABILITY_ONE;
        try {
            Engine engine = UareUGlobal.GetEngine();
            for (int i = 0; probe != null && i < subjects.size(); i++) {
                int score = engine.Compare(importFmd(probe, Fmd.Format.ANSI_378_2004), 0,
                        importFmd(subjects.get(i).fmd, Fmd.Format.ANSI_378_2004), 0);
                if (score < bestScore) {
                    bestScore = score;
                    best = subjects.get(i);
                }
            }
        } catch (UareUException e) {
            Log.w(TAG, "match failed", e);
            best = null;
        }
        if (best == null || bestScore >= Engine.PROBABILITY_ONE / 100000) {
            reply(client, 21, 0, 0, null);
            return;
        }
        Bundle out = new Bundle();
        out.putLong("SUBJECT ID", best.id);
        out.putString("SUBJECT NAME", best.name);
        out.putString("GPS", best.gps);
        out.putInt("FPMATCH", bestScore);
        out.putInt("IRISMATCH", 0);
        out.putInt("FACEMATCH", 0);
        out.putString("FACEIMAGE", best.faceImage);
        reply(client, 21, 1, 0, out);
    }

    // Conversions

    private void convertToWsq(Messenger client, String path, float bitrate) {
        Bitmap image = path == null ? null : decode(path);
        File wsq = image == null ? null : new File(withoutExtension(path) + ".wsq");
        boolean ok = wsq != null && writeWsq(gray(image), bitrate, wsq);
        reply(client, 6, ok ? OK : FAIL, ok ? bundle("WSQ_FILEPATH", wsq.getPath()) : null);
    }

    private void decompressWsq(Messenger client, String path) {
        Gray gray = null;
        try (InputStream in = new FileInputStream(path)) {
            gray = readWsq(in);
        } catch (IOException | NullPointerException e) {
            Log.w(TAG, "decompressWsq: " + e);
        }
        if (gray == null) {
            reply(client, 48, FAIL, null);
            return;
        }
        byte[] pixels = gray.pixels;
        if (pixels.length <= PART_LIMIT) {
            Bundle out = bundle("FP_HINT", "WSQ_ARRAY");
            out.putByteArray("FP_ARRAY", pixels);
            reply(client, 48, OK, out);
            return;
        }
        Bundle first = bundle("FP_HINT", "WSQ_ARRAY_1");
        first.putByteArray("FP_ARRAY", Arrays.copyOfRange(pixels, 0, pixels.length / 2));
        reply(client, 48, OK, first);
        Bundle second = bundle("FP_HINT", "WSQ_ARRAY_2");
        second.putByteArray("FP_ARRAY", Arrays.copyOfRange(pixels, pixels.length / 2, pixels.length));
        reply(client, 48, OK, second);
    }

    private void convertToJpeg(Messenger client, String path, int quality) {
        Bitmap image = path == null ? null : decode(path);
        String jpeg = null;
        if (image != null && quality >= 0 && quality <= 100) {
            jpeg = savePicture(image, Bitmap.CompressFormat.JPEG, quality, new File(withoutExtension(path) + ".jpg"));
        }
        reply(client, 14, jpeg != null ? OK : FAIL, bundle("FACE_PNG", jpeg));
    }

    private void convertToFmd(Messenger client, Bundle data) {
        Bitmap image = data.getParcelable("FP_BITMAP");
        Gray gray = null;
        if (image != null) {
            gray = gray(image);
        } else if (data.getByteArray("WSQ_ARRAY") != null) {
            try {
                gray = readWsq(new ByteArrayInputStream(data.getByteArray("WSQ_ARRAY")));
            } catch (IOException e) {
                Log.w(TAG, "convertToFmd: " + e);
            }
        }
        byte[] fmd = gray == null ? null : fmd(gray, format(data));
        reply(client, 16, fmd != null ? OK : FAIL, bundle("FMD_DATA_1", fmd));
    }

    /** FP_SCORE is the engine's dissimilarity over PROBABILITY_ONE: 0 for the same finger, near 1 for others. */
    private void compareFmd(Messenger client, Bundle data) {
        Fmd.Format format = format(data);
        byte[] first = data.getByteArray("FMD_DATA_1"), second = data.getByteArray("FMD_DATA_2");
        if (first == null || second == null) {
            reply(client, 17, FAIL, null);
            return;
        }
        try {
            int score = UareUGlobal.GetEngine().Compare(importFmd(first, format), 0, importFmd(second, format), 0);
            Bundle out = new Bundle();
            out.putFloat("FP_SCORE", score / (float) Engine.PROBABILITY_ONE);
            reply(client, 17, OK, out);
        } catch (UareUException e) {
            Log.w(TAG, "compareFmd: " + e);
            reply(client, 17, FAIL, null);
        }
    }

    private static byte[] unwrapCcf(byte[] ccf) {
        if (ccf == null || ccf.length < 8
                || !"CCF0".equals(new String(ccf, 0, 4, StandardCharsets.US_ASCII))) {
            return null;
        }
        int length = ByteBuffer.wrap(ccf, 4, 4).getInt();
        return length == ccf.length - 8 ? Arrays.copyOfRange(ccf, 8, ccf.length) : null;
    }

    private static Fmd.Format format(Bundle data) {
        return "ISO_19794_2_2005".equals(data.getString("FP_FORMAT"))
                ? Fmd.Format.ISO_19794_2_2005 : Fmd.Format.ANSI_378_2004;
    }

    private static Fmd importFmd(byte[] data, Fmd.Format format) throws UareUException {
        return UareUGlobal.GetImporter().ImportFmd(data, format, format);
    }

    private static byte[] fmd(Gray gray, Fmd.Format format) {
        try {
            return UareUGlobal.GetEngine()
                    .CreateFmd(gray.pixels, gray.width, gray.height, 500, 0, 0, format).getData();
        } catch (UareUException e) {
            Log.w(TAG, "CreateFmd: " + e);
            return null;
        }
    }

    private static byte[] isoTemplate(Gray gray) {
        return fmd(gray, Fmd.Format.ISO_19794_2_2005);
    }

    private static byte[] fmdOfFile(String path) {
        Bitmap image = path == null ? null : decode(path);
        return image == null ? null : fmd(gray(image), Fmd.Format.ANSI_378_2004);
    }

    // WSQ stand-in format

    private static boolean writeWsq(Gray gray, float bitrate, File file) {
        // The bitrate here only picks a Deflater level from 0 to 9, so 0.75 gives round(6.75) = 7.
        // Real WSQ is a lossy wavelet codec whose bitrate sets the compression. Files written here
        // cannot be read by a WSQ decoder.
        Deflater deflater = new Deflater(Math.max(0, Math.min(9, Math.round(bitrate * 9))));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("ZWSQ".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(gray.width);
            out.writeInt(gray.height);
            out.writeFloat(bitrate);
            DeflaterOutputStream pixels = new DeflaterOutputStream(out, deflater);
            pixels.write(gray.pixels);
            pixels.finish();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "writeWsq: " + e);
            return false;
        } finally {
            deflater.end();
        }
    }

    private static Gray readWsq(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!"ZWSQ".equals(new String(magic, StandardCharsets.US_ASCII))) {
            throw new IOException("not a WSQ stand-in image");
        }
        int width = in.readInt(), height = in.readInt();
        in.readFloat();
        if (width <= 0 || height <= 0 || (long) width * height > 64L * 1024 * 1024) {
            throw new IOException("bad WSQ size");
        }
        byte[] pixels = new byte[width * height];
        new DataInputStream(new InflaterInputStream(in)).readFully(pixels);
        return new Gray(width, height, pixels);
    }

    // Readers with the simulated card and document

    private static Bundle cardAnswer(Bundle request, boolean open) {
        ApduCommand apdu = request.getParcelable("APDU");
        Bundle out = new Bundle();
        if (!open || apdu == null || apdu.getBytes() == null) {
            out.putByte("sw1", (byte) (open ? 0x67 : 0x6F)); // wrong length / no reader
            out.putByte("sw2", (byte) 0x00);
            return out;
        }
        out.putByteArray("data", apdu.getBytes());
        out.putByte("sw1", (byte) 0x90);
        out.putByte("sw2", (byte) 0x00);
        return out;
    }

    private void readEktp(Messenger client, int reader, byte[] command) {
        reply(client, 19, OK, bundle("NFC_STATUS_STRING", "Card present on reader " + reader));
        if (command == null) {
            reply(client, 18, FAIL, bundle("NFC_STATUS_STRING", "No command"));
            return;
        }
        byte[] response = Arrays.copyOf(command, command.length + 2);
        response[command.length] = (byte) 0x90;
        Bundle out = bundle("NFC_DATA", response);
        out.putString("NFC_STATUS_STRING", "Card read");
        reply(client, 18, OK, out);
    }

    private static Bundle documentStatus(int previous, int current) {
        Bundle status = new Bundle();
        status.putInt("MRZ_PREVIOUS_STATUS", previous);
        status.putInt("MRZ_CURRENT_STATUS", current);
        return status;
    }

    private void readMrz(Messenger client) {
        File file = sensorFile("mrz.txt");
        if (!mrzOpen || !file.exists()) {
            reply(client, 26, FAIL, bundle("MRZ_STATUS_STRING", mrzOpen ? "No document on the reader" : "MRZ reader not open"));
            return;
        }
        byte[] raw;
        try {
            raw = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            reply(client, 26, FAIL, bundle("MRZ_STATUS_STRING", "Unreadable document"));
            return;
        }
        String text = new String(raw, StandardCharsets.US_ASCII).trim();
        String parsed = parseTd3(text.split("\\s*\\n\\s*"));
        Bundle out = bundle("MRZ_STATUS_STRING", parsed != null ? "Document read" : "MRZ not readable");
        out.putByteArray("MRZ_DATA_RAW_BYTES", raw);
        out.putString("MRZ_DATA_RAW_STRING", text);
        out.putString("MRZ_DATA_PARSED_STRING", parsed);
        reply(client, 26, parsed != null ? OK : FAIL, out);
    }

    /** The fields of a two-line passport MRZ, one "name=value" a line; null when the format or a check digit is wrong. */
    private static String parseTd3(String[] lines) {
        // Only the check digits of the document number, birth date and expiry are verified. ICAO
        // 9303 TD3 also defines a check digit for the optional personal number and a composite
        // check digit at the end of line two, and neither is checked here.
        if (lines.length != 2 || lines[0].length() != 44 || lines[1].length() != 44) {
            return null;
        }
        String one = lines[0], two = lines[1];
        if (!checks(two, 0, 9) || !checks(two, 13, 6) || !checks(two, 21, 6)) {
            return null;
        }
        String[] names = one.substring(5).split("<<", 2);
        return "documentType=" + one.substring(0, 2).replace("<", "")
                + "\nissuingState=" + one.substring(2, 5)
                + "\nsurname=" + names[0].replace('<', ' ').trim()
                + "\ngivenNames=" + (names.length > 1 ? names[1].replace('<', ' ').trim() : "")
                + "\ndocumentNumber=" + two.substring(0, 9).replace("<", "")
                + "\nnationality=" + two.substring(10, 13)
                + "\ndateOfBirth=" + two.substring(13, 19)
                + "\nsex=" + two.charAt(20)
                + "\ndateOfExpiry=" + two.substring(21, 27);
    }

    /** ICAO 9303 check digit (weights 7, 3, 1) of line[start, start+length), found at start+length. */
    private static boolean checks(String line, int start, int length) {
        int sum = 0;
        int[] weights = {7, 3, 1};
        for (int i = 0; i < length; i++) {
            char c = line.charAt(start + i);
            int value = Character.isDigit(c) ? c - '0' : Character.isUpperCase(c) ? c - 'A' + 10 : 0;
            sum += value * weights[i % 3];
        }
        return line.charAt(start + length) == (char) ('0' + sum % 10);
    }

    private void preferences(Messenger client, int what, Bundle data) {
        String key = data.getString("PREFERENCES_KEY");
        String value = data.getString("PREFERENCES_VALUE");
        if (key != null && what == 29) {
            settings.edit().putString(key, value).apply();
        } else if (key != null) {
            value = settings.getString(key, null);
        }
        Bundle out = bundle("PREFERENCES_KEY", key);
        out.putString("PREFERENCES_VALUE", value);
        reply(client, what, key != null && (what == 29 || value != null) ? OK : FAIL, out);
    }

    /** Screen off or shutdown: pending grabs end, the readers close and every client hears why. */
    private void closeAll(int reason) {
        cancelledUpTo = grabNumber.get();
        cardOpen = cardConnected = mrzOpen = ePassportOpen = false;
        for (Messenger client : clients) {
            reply(client, reason, OK, reason, null);
        }
    }

    // Images and files

    private static File sensorFile(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "sensor"), name);
    }

    private static File captureFile(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), "biometrics");
        folder.mkdirs();
        return new File(folder, name);
    }

    private static String withoutExtension(String path) {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    private static String savePng(Bitmap image, File file) {
        return savePicture(image, Bitmap.CompressFormat.PNG, 100, file);
    }

    private static String savePicture(Bitmap image, Bitmap.CompressFormat format, int quality, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            return image.compress(format, quality, out) ? file.getPath() : null;
        } catch (IOException e) {
            Log.w(TAG, "save " + file + ": " + e);
            return null;
        }
    }

    /** The image in the file, or null when there is none or it can't be read (yet). */
    private static Bitmap decode(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (RuntimeException e) { // a file still being written can fail to decode this way
            Log.w(TAG, "decode " + path + ": " + e);
            return null;
        }
    }

    private static Gray gray(Bitmap image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] argb = new int[width * height];
        image.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] pixels = new byte[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            pixels[i] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
        }
        return new Gray(width, height, pixels);
    }

    private static Bitmap bitmap(Gray gray) {
        int[] argb = new int[gray.pixels.length];
        for (int i = 0; i < argb.length; i++) {
            int v = gray.pixels[i] & 0xff;
            argb[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(argb, gray.width, gray.height, Bitmap.Config.ARGB_8888);
    }

    /** Mean gray level, its standard deviation and the mean difference between neighbouring pixels. */
    private static double[] measures(Gray gray) {
        byte[] p = gray.pixels;
        int w = gray.width, h = gray.height;
        double sum = 0, squares = 0, steps = 0;
        long count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = p[y * w + x] & 0xff;
                sum += v;
                squares += (double) v * v;
                if (x + 1 < w) {
                    steps += Math.abs(v - (p[y * w + x + 1] & 0xff));
                    count++;
                }
                if (y + 1 < h) {
                    steps += Math.abs(v - (p[(y + 1) * w + x] & 0xff));
                    count++;
                }
            }
        }
        double mean = sum / p.length;
        return new double[]{mean, Math.sqrt(Math.max(0, squares / p.length - mean * mean)), count == 0 ? 0 : steps / count};
    }

    /** 0 (flat, no ridges) to 100: contrast times ridge detail, each capped at 1. */
    private static int quality(Gray gray) {
        double[] m = measures(gray);
        return (int) Math.round(100 * Math.min(1, m[1] / 48) * Math.min(1, m[2] / 16));
    }

    // Messages

    private static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    private static Bundle bundle(String key, byte[] value) {
        Bundle b = new Bundle();
        b.putByteArray(key, value);
        return b;
    }

    private static void reply(Messenger client, int what, int result, Bundle data) {
        reply(client, what, result, NORMAL, data);
    }

    private static void reply(Messenger client, int what, int arg1, int arg2, Bundle data) {
        if (client == null) {
            return;
        }
        Message reply = Message.obtain(null, what, arg1, arg2);
        if (data != null) {
            reply.setData(data);
        }
        try {
            client.send(reply);
        } catch (RemoteException e) {
            Log.w(TAG, "client gone: " + e);
        }
    }
}
