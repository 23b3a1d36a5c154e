/*
 * Test double: the simulated card on a troubled line. With garbleFirst set, the first block the
 * host sends reaches the card with a bad check byte, so the card asks for it again; with waits set,
 * the card asks for that many waiting time extensions (S(WTX) requests) before it hands out each
 * I-block of an answer.
 */
package sim;

public class TroubledCard extends ThaiIdCard {
    /** S(WTX request) for one more waiting time, with its check byte. */
    private static final byte[] WAIT = {0x00, (byte) 0xC3, 0x01, 0x01, (byte) 0xC3};
    public boolean garbleFirst;
    public int waits;
    private int waited;
    private byte[] held;

    @Override
    public byte[] block(byte[] frame, int length) {
        if (held != null && (frame[1] & 0xFF) == 0xE3) {
            if (++waited < waits) {
                return WAIT.clone();
            }
            byte[] answer = held;
            held = null;
            return answer;
        }
        if (garbleFirst) {
            garbleFirst = false;
            frame = frame.clone();
            frame[length - 1] ^= 1;
        }
        byte[] answer = super.block(frame, length);
        if (waits > 0 && (answer[1] & 0x80) == 0) {
            held = answer;
            waited = 0;
            return WAIT.clone();
        }
        return answer;
    }
}
