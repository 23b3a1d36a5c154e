/*
 * Carries one frame to the card and back in a CCID XfrBlock exchange of the reader's CcidCard.
 */
package reader;

public class CardTransport implements FrameTransport {
    public final CcidCard card;

    public CardTransport(CcidCard card) {
        this.card = card;
    }

    @Override
    public int exchange(byte[] src, int srcLength, byte[] dst, int[] dstLength) {
        return card.transceive(src, srcLength, dst, dstLength, 1);
    }
}
