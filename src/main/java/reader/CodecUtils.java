/*
 * Converts between bytes and text: hex for keys and payloads, the characters' own bytes for
 * version strings.
 */
package reader;

import java.nio.charset.StandardCharsets;

public final class CodecUtils {
    public static String toHex(byte[] bytes) {
        return ByteUtils.toHexString(bytes, bytes.length).replace(" ", "");
    }

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
