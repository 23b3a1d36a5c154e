/*
 * Stand-in for a USB CCID smart-card reader, which these machines don't have: it answers the CCID
 * bulk messages (power on and off, slot status, parameters, XfrBlock) for the ThaiIdCard in its
 * slot, at TPDU level (XfrBlock carries T=1 blocks) or at extended APDU level (XfrBlock carries
 * APDUs, chained by wLevelParameter and bChainParameter in parts of 261 bytes), and gives its USB
 * descriptors. The host attaches it to a UsbDevice.
 */
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public class CcidReader {
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x0001;
    public static final String MANUFACTURER = "Simulated Devices";
    public static final String PRODUCT = "Simulated CCID Reader";
    /** The largest data part of one message: dwMaxCCIDMessageLength 271 less the header. */
    public static final int MAX_DATA = 261;

    /** null while the slot is empty. */
    public ThaiIdCard card;
    public final boolean apduLevel;
    public final String serial;
    public boolean powered = false;
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] response = new byte[0];

    public CcidReader(ThaiIdCard card, boolean apduLevel, String serial) {
        this.card = card;
        this.apduLevel = apduLevel;
        this.serial = serial;
    }

    /** Takes one bulk OUT message from the host. */
    public synchronized void write(byte[] message, int length) {
        if (length < 10) {
            return;
        }
        byte type = message[0];
        byte seq = message[6];
        byte[] data = Arrays.copyOfRange(message, 10, length);
        int level = (message[8] & 0xFF) | (message[9] & 0xFF) << 8;
        if (type == 0x62) {
            powered = card != null;
            answers.add(card == null ? status(0x81, seq, 0x42, 0xFE) : block(seq, ThaiIdCard.ATR, 0));
        } else if (type == 0x63) {
            powered = false;
            answers.add(status(0x81, seq, card == null ? 2 : 1, 0));
        } else if (type == 0x65) {
            answers.add(status(0x81, seq, card == null ? 2 : powered ? 0 : 1, 0));
        } else if (type == 0x61) {
            byte[] answer = block(seq, data, 0);
            answer[0] = (byte) 0x82;
            answer[9] = message[7];
            answers.add(answer);
        } else if (type == 0x6F && (card == null || !powered)) {
            answers.add(status(0x80, seq, card == null ? 0x42 : 0x41, 0xFE));
        } else if (type == 0x6F && !apduLevel) {
            answers.add(block(seq, card.block(data, data.length), 0));
        } else if (type == 0x6F) {
            transferApdu(seq, data, level);
        } else {
            answers.add(status(0x81, seq, 0x40, 0x00));
        }
    }

    /** Hands the next answer to a bulk IN transfer: its length, or -1 when none is waiting. */
    public synchronized int read(byte[] buffer, int length) {
        byte[] answer = answers.poll();
        if (answer == null) {
            return -1;
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, 0, n);
        return n;
    }

    /** Levels: 0 a whole APDU, 1 its first part, 3 a middle part, 2 its last part, 0x10 the next part of the answer. */
    private void transferApdu(byte seq, byte[] data, int level) {
        if (level != 0x10) {
            command.write(data, 0, data.length);
            if (level == 1 || level == 3) {
                answers.add(block(seq, new byte[0], 0x10));
                return;
            }
            response = card.process(command.toByteArray());
            command.reset();
        }
        boolean first = level != 0x10;
        int n = Math.min(MAX_DATA, response.length);
        boolean more = n < response.length;
        answers.add(block(seq, Arrays.copyOf(response, n), first ? (more ? 1 : 0) : (more ? 3 : 2)));
        response = Arrays.copyOfRange(response, n, response.length);
    }

    private static byte[] block(byte seq, byte[] data, int chain) {
        byte[] answer = new byte[10 + data.length];
        answer[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            answer[1 + i] = (byte) (data.length >> (8 * i));
        }
        answer[6] = seq;
        answer[9] = (byte) chain;
        System.arraycopy(data, 0, answer, 10, data.length);
        return answer;
    }

    private static byte[] status(int type, byte seq, int status, int error) {
        byte[] answer = new byte[10];
        answer[0] = (byte) type;
        answer[6] = seq;
        answer[7] = (byte) status;
        answer[8] = (byte) error;
        return answer;
    }

    /**
     * Device, configuration, CCID interface and class descriptors, then the two bulk endpoints.
     * The class descriptor's dwFeatures announce automatic parameter negotiation and the level
     * of exchange.
     */
    public byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {18, 1, 0x10, 0x01, 0, 0, 0, 64, (byte) VENDOR_ID, (byte) (VENDOR_ID >> 8),
                (byte) PRODUCT_ID, (byte) (PRODUCT_ID >> 8), 0x00, 0x01, 1, 2, 3, 1});
        out.writeBytes(new byte[] {9, 2, 86, 0, 1, 1, 0, (byte) 0x80, 50});
        out.writeBytes(new byte[] {9, 4, 0, 0, 2, 0x0B, 0, 0, 0});
        byte[] ccid = new byte[54];
        ccid[0] = 54;
        ccid[1] = 0x21;
        ccid[2] = 0x10;
        ccid[3] = 0x01;
        ccid[5] = 0x07;
        ccid[6] = 0x02;
        int features = 0x000000BA | (apduLevel ? 0x00040000 : 0x00010000);
        for (int i = 0; i < 4; i++) {
            ccid[40 + i] = (byte) (features >> (8 * i));
            ccid[44 + i] = (byte) ((MAX_DATA + 10) >> (8 * i));
        }
        out.writeBytes(ccid);
        out.writeBytes(new byte[] {7, 5, 0x01, 2, 64, 0, 0});
        out.writeBytes(new byte[] {7, 5, (byte) 0x82, 2, 64, 0, 0});
        return out.toByteArray();
    }

    /** String descriptor index (1 manufacturer, 2 product, 3 serial) in UTF-16LE; null for others. */
    public byte[] stringDescriptor(int index) {
        String text = index == 1 ? MANUFACTURER : index == 2 ? PRODUCT : index == 3 ? serial : null;
        if (text == null) {
            return null;
        }
        byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] descriptor = new byte[2 + chars.length];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 3;
        System.arraycopy(chars, 0, descriptor, 2, chars.length);
        return descriptor;
    }
}
