package com.zalrafen.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A command APDU for the smart card and ePassport readers, carried to the device service in a
 * Bundle: the bytes as sent to the card (CLA INS P1 P2, then any Lc, data and Le).
 */
public class ApduCommand implements Parcelable {
    private final byte[] bytes;

    public ApduCommand(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    public static final Creator<ApduCommand> CREATOR = new Creator<ApduCommand>() {
        @Override
        public ApduCommand createFromParcel(Parcel in) {
            return new ApduCommand(in.createByteArray());
        }

        @Override
        public ApduCommand[] newArray(int size) {
            return new ApduCommand[size];
        }
    };
}
