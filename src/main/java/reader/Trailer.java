/*
 * Splits packet[0..length) into a payload and a trailing two-byte code; final bytes 0x12 0x34 give
 * getCode 0x1234. Below length 2, everything stays zero or empty.
 */
package reader;

public class Trailer {
    
    public byte[] payload;
    public int high;
    public int low;

    public Trailer(byte[] packet, int length) {
		high = 0;
		low = 0;
		payload = new byte[0];
		if (length < 2) {
			return;
		}

		if (length > 2) {
			payload = new byte[length - 2];
			System.arraycopy(packet, 0, payload, 0, length - 2);
		}

		high = packet[length-2] & 0xff;
		low  = packet[length-1] & 0xff;
	}

	public byte[] getPayload() {
        return payload;
    }
    
    public int getValue() {
        return getCode();
    }

	public int getCode() {
		return ((high << 8) | low);
	}

	public int getLow() {
		return low;
	}
}
