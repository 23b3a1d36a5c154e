package reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarivia.reader.devicecontrol.Catr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.ThaiIdCard;
import sim.TroubledCard;

/** The rules the card connection rests on: ATR parsing, T=1 blocks, APDU framing, CCID fields. */
@RunWith(RobolectricTestRunner.class)
public class CardProtocolTest {
    private static final byte[] SELECT = bytes(0x00, 0xA4, 0x04, 0x00, 0x08, 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01);

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void parsesTheAtrOfAT1AndAT0Card() {
        CardParams t1 = new CardParams();
        assertEquals(0, Catr.analysis_atr(ThaiIdCard.ATR, ThaiIdCard.ATR.length, t1));
        assertEquals(1, Catr.getProtocol(t1));
        assertEquals(254, Catr.getIfsc(t1));
        assertArrayEquals(bytes(0x80, 0x73, 0x00, 0x00, 0x40), Catr.getHistory(t1));
        assertTrue(Catr.hasExtendedLength(t1));
        assertEquals(7, Catr.getPpsParam(t1).length);
        // no TA1: the default rate 0x11 is proposed, as it is below the 0x96 ceiling
        assertEquals(0x11, Catr.getPpsParam(t1)[0]);

        // T0 0x12: TA1 0x96 and two historical bytes, no TD1, so T=0 and the default IFSC
        CardParams t0 = new CardParams();
        byte[] atr = bytes(0x3B, 0x12, 0x96, 0x11, 0x22);
        assertEquals(0, Catr.analysis_atr(atr, atr.length, t0));
        assertEquals(0, Catr.getProtocol(t0));
        assertEquals(32, Catr.getIfsc(t0));
        assertEquals((byte) 0x96, Catr.getPpsParam(t0)[0]);
        assertFalse(Catr.hasExtendedLength(t0));

        assertEquals(-1, Catr.analysis_atr(bytes(0x3B, 0x90, 0x11), 3, new CardParams()));
    }

    /** A FrameTransport that hands each block to the simulated card, keeping what was sent. */
    private static class CardLink implements FrameTransport {
        final ThaiIdCard card;
        final List<byte[]> sent = new ArrayList<>();

        CardLink(ThaiIdCard card) {
            this.card = card;
        }

        @Override
        public int exchange(byte[] src, int srcLength, byte[] dst, int[] dstLength) {
            // an exchange that runs away ends as a failed transfer
            if (sent.size() > 50) {
                return -1;
            }
            sent.add(Arrays.copyOf(src, srcLength));
            byte[] answer = card.block(src, srcLength);
            System.arraycopy(answer, 0, dst, 0, answer.length);
            dstLength[0] = answer.length;
            return 0;
        }
    }

    @Test
    public void exchangesT1BlocksWithChainedAnswersAcrossCommands() {
        CardLink link = new CardLink(new ThaiIdCard());
        T1Protocol t1 = (T1Protocol) ProtocolFactory.createProtocol(parsed(ThaiIdCard.ATR), link);
        byte[] response = new byte[512];
        int[] length = new int[1];

        assertEquals(0, t1.transmit(SELECT, SELECT.length, response, length));
        assertArrayEquals(bytes(0x61, 0x0A), Arrays.copyOf(response, length[0]));
        assertArrayEquals(bytes(0x00, 0xC1, 0x01, 0xFE, 0x3E), link.sent.get(0));

        // 255 bytes and the status word do not fit one 254-byte block: the card chains its answer
        byte[] read = bytes(0x00, 0xB0, 0x01, 0x7B, 0xFF);
        assertEquals(0, t1.transmit(read, read.length, response, length));
        assertEquals(257, length[0]);
        assertEquals((byte) 0xFF, response[0]);
        assertEquals((byte) 0xD8, response[1]);
        assertEquals((byte) 0x90, response[255]);
        // the card's sequence numbers went on from the select, so its first part came as I(1)
        // and the host asked for the next one with R(0)
        byte[] ack = link.sent.get(link.sent.size() - 1);
        assertEquals((byte) 0x80, ack[1]);
    }

    @Test
    public void sendsAChainedCommandAndAnswersTheCardsWaitRequest() {
        TroubledCard card = new TroubledCard();
        card.waits = 1;
        CardLink link = new CardLink(card);
        T1Protocol t1 = (T1Protocol) ProtocolFactory.createProtocol(parsed(ThaiIdCard.ATR), link);
        t1.setIfs(8);
        byte[] response = new byte[512];
        int[] length = new int[1];

        // the 13-byte select goes out as blocks of 8 and 5 bytes, the first acknowledged by R(1);
        // the card asks for more time before it answers
        assertEquals(0, t1.transmit(SELECT, SELECT.length, response, length));
        assertArrayEquals(bytes(0x61, 0x0A), Arrays.copyOf(response, length[0]));
        assertEquals(4, link.sent.size());
        assertArrayEquals(Arrays.copyOfRange(SELECT, 8, 13), Arrays.copyOfRange(link.sent.get(2), 3, 8));
        assertArrayEquals(bytes(0x00, 0xE3, 0x01, 0x01, 0xE3), link.sent.get(3));
    }

    private static CardParams parsed(byte[] atr) {
        CardParams params = new CardParams();
        Catr.analysis_atr(atr, atr.length, params);
        return params;
    }

    /** A connection whose card is the simulated card, answering APDUs directly. */
    private static class DirectConnection extends TerminalConnection {
        final ThaiIdCard card = new ThaiIdCard();
        final List<byte[]> sent = new ArrayList<>();

        DirectConnection() {
            super(null);
        }

        @Override
        public byte[] exchange(byte[] apdu) {
            sent.add(apdu);
            return card.process(apdu);
        }
    }

    @Test
    public void framesSelectAndReadBinaryAndFetchesTheAnswers() {
        DirectConnection connection = new DirectConnection();
        assertEquals(0x6A82, connection.selectApplication("A000000054480002"));
        assertEquals(0x9000, connection.selectApplication("A000000054480001"));
        assertArrayEquals(ApduCommands.selectAidCommand, connection.sent.get(1));
        assertArrayEquals(bytes(0x00, 0xC4, 0x00, 0x00, 0x0A), connection.sent.get(2));

        connection.sent.clear();
        byte[] number = connection.readBinary(0, 4, 13);
        assertEquals("1101700230705", new String(number));
        assertArrayEquals(ApduCommands.readBinaryCommand, connection.sent.get(0));

        connection.sent.clear();
        byte[] photo = connection.readBinary(1, 379, 300);
        assertEquals(300, photo.length);
        assertArrayEquals(bytes(0x81, 0xB0, 0x01, 0x7B, 0x02, 0x00, 0xFF), connection.sent.get(0));
        assertArrayEquals(bytes(0x81, 0xB0, 0x02, 0x7A, 0x02, 0x00, 45), connection.sent.get(2));

        assertNull(connection.readBinary(0, 5900, 100));
    }

    @Test
    public void readsAndWritesLittleEndianFields() {
        byte[] message = new byte[10];
        ByteUtils.writeIntLE(0x01020304, message, 1);
        assertArrayEquals(bytes(0, 4, 3, 2, 1, 0, 0, 0, 0, 0), message);
        // descriptors without a CCID class record read as the reset state
        assertEquals(0, new RecordHeader(new byte[18], 0).getState());
        assertEquals(0x0304, ByteUtils.readShortLE(message, 1));
        message[2] = (byte) 0xFF;
        assertEquals(0xFF04, ByteUtils.readShortLE(message, 1));
        assertEquals("04 FF 02", ByteUtils.toHexString(Arrays.copyOfRange(message, 1, 4), 3));
    }
}
