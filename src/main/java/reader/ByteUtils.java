/*
 * Little-endian fields of CCID messages and hex text of byte arrays.
 */
package reader;

public final class ByteUtils {
    /** Set while the last power-on answered without an ATR. */
    public static boolean disabled = false;

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public static void writeIntLE(int value, byte[] buffer, int offset) {
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    public static int readShortLE(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8;
    }

    /** Upper-case hex pairs separated by spaces, e.g. "01 AB". */
    public static String toHexString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }
}
