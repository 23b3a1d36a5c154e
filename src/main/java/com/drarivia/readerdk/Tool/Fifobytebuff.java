/*
 * A first-in first-out byte buffer that grows as data is added.
 */
package com.drarivia.readerdk.Tool;

import java.util.Arrays;

public class Fifobytebuff {
    private byte[] data;
    private int start = 0;
    private int end = 0;

    public Fifobytebuff(int capacity) {
        data = new byte[Math.max(capacity, 1)];
    }

    public void addData(byte[] src, int length) {
        if (end + length > data.length) {
            data = Arrays.copyOf(Arrays.copyOfRange(data, start, end), Math.max(2 * (end - start), end - start + length));
            end -= start;
            start = 0;
        }
        System.arraycopy(src, 0, data, end, length);
        end += length;
    }

    /** Moves the first length bytes to dst; fewer when the buffer holds fewer. */
    public void getData(byte[] dst, int length) {
        int n = Math.min(length, end - start);
        System.arraycopy(data, start, dst, 0, n);
        start += n;
    }

    public int getDataLen() {
        return end - start;
    }
}
