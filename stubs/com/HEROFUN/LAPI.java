// Stand-in for LAPI of the HEROFUN (HYF) fingerprint sensor SDK, which ships with the device. The
// "sensor" is a file: Environment.getExternalStorageDirectory()/sensor/hyf.raw, 92160 bytes of raw
// 8-bit grey, 256 wide and 360 high, row by row (0 = black ridge, 255 = white). With no such file
// the sensor sees an empty white frame, which IsPressFinger scores 0: no finger yet.
package com.HEROFUN;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class LAPI {
    private static final int WIDTH = 256, HEIGHT = 360;

    public LAPI(Activity activity) {
    }

    private static File sensorFile() {
        return new File(Environment.getExternalStorageDirectory(), "sensor/hyf.raw");
    }

    public void setHostUsb(HostUsb hostUsb) {
    }

    /** Returns the device handle; 0 would mean the open failed. */
    public int OpenDeviceEx() {
        return 1;
    }

    public int CloseDeviceEx(int hDevice) {
        return 1;
    }

    public void powerOnorOff(boolean on) {
    }

    /**
     * Fills image with the 256x360 frame of the sensor file, or white when there is none. Returns 1
     * on success, 0 for a closed device or a file shorter than a frame. (The real sensor also
     * returns -2 when not calibrated; this one always is.)
     */
    public int GetImage(int hDevice, byte[] image) {
        if (hDevice == 0) {
            return 0;
        }
        File file = sensorFile();
        if (!file.exists()) {
            Arrays.fill(image, 0, WIDTH * HEIGHT, (byte) 255);
            return 1;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < WIDTH * HEIGHT) {
                int n = in.read(image, off, WIDTH * HEIGHT - off);
                if (n < 0) {
                    return 0;
                }
                off += n;
            }
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Scores 0-100 how much finger the frame holds: the share of 8x8 blocks in the middle of the
     * window (a fifth of each side left out, where a pressed finger seldom reaches) that hold at
     * least 4 dark (below 128) pixels. A white frame scores 0, a pressed finger near 100.
     */
    public int IsPressFinger(int hDevice, byte[] image) {
        int blocks = 0, pressed = 0;
        for (int by = HEIGHT / 5; by + 8 <= HEIGHT - HEIGHT / 5; by += 8) {
            for (int bx = WIDTH / 5; bx + 8 <= WIDTH - WIDTH / 5; bx += 8) {
                int dark = 0;
                for (int y = by; y < by + 8; y++) {
                    for (int x = bx; x < bx + 8; x++) {
                        if ((image[y * WIDTH + x] & 0xff) < 128) {
                            dark++;
                        }
                    }
                }
                blocks++;
                if (dark >= 4) {
                    pressed++;
                }
            }
        }
        return pressed * 100 / blocks;
    }
}
