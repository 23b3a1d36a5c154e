/*
 * Block checks of the T=1 protocol.
 */
package com.drarivia.readerdk.Tool;

public final class Javacrc {
    /** The LRC: XOR of the first length bytes of data. */
    public static int csum_lrc_compute(byte[] data, int length) {
        int lrc = 0;
        for (int i = 0; i < length; i++) {
            lrc ^= data[i];
        }
        return lrc & 0xFF;
    }
}
