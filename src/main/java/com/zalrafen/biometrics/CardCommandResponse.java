package com.zalrafen.biometrics;

/** The card's answer to a blocking card command: status words, response data and result. */
public class CardCommandResponse {
    public final byte sw1;
    public final byte sw2;
    public final byte[] data;
    public final Biometrics.ResultCode resultCode;

    public CardCommandResponse(byte sw1, byte sw2, byte[] data, Biometrics.ResultCode resultCode) {
        this.sw1 = sw1;
        this.sw2 = sw2;
        this.data = data;
        this.resultCode = resultCode;
    }
}
