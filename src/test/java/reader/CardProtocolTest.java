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

/** The rules the card connection rests on: ATR parsing, T=1 blocks, APDU framing, CCID fields. */
@RunWith(RobolectricTestRunner.class)
public class CardProtocolTest {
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

    /** A Transformer that hands each block to the simulated card, keeping what was sent. */
    private static class CardLink implements Transformer {
        final ThaiIdCard card = new ThaiIdCard();
        final List<byte[]> sent = new ArrayList<>();

        @Override
        public int transform(byte[] src, int srcLength, byte[] dst, int[] dstLength) {
            sent.add(Arrays.copyOf(src, srcLength));
            byte[] answer = card.block(src, srcLength);
            System.arraycopy(answer, 0, dst, 0, answer.length);
            dstLength[0] = answer.length;
            return 0;
        }
    }

    @Test
    public void exchangesT1BlocksWithChainedAnswersAcrossCommands() {
        CardLink link = new CardLink();
        T1Protocol t1 = (T1Protocol) ProtocolFactory.createProtocol(parsed(ThaiIdCard.ATR), link);
        byte[] response = new byte[512];
        int[] length = new int[1];

        byte[] select = bytes(0x00, 0xA4, 0x04, 0x00, 0x08, 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01);
        assertEquals(0, t1.decryptBlock(select, select.length, response, length));
        assertArrayEquals(bytes(0x61, 0x0A), Arrays.copyOf(response, length[0]));
        assertArrayEquals(bytes(0x00, 0xC1, 0x01, 0xFE, 0x3E), link.sent.get(0));

        // 255 bytes and the status word do not fit one 254-byte block: the card chains its answer
        byte[] read = bytes(0x00, 0xB0, 0x01, 0x7B, 0xFF);
        assertEquals(0, t1.decryptBlock(read, read.length, response, length));
        assertEquals(257, length[0]);
        assertEquals((byte) 0xFF, response[0]);
        assertEquals((byte) 0xD8, response[1]);
        assertEquals((byte) 0x90, response[255]);
        // the card's sequence numbers went on from the select, so its first part came as I(1)
        // and the host asked for the next one with R(0)
        byte[] ack = link.sent.get(link.sent.size() - 1);
        assertEquals((byte) 0x80, ack[1]);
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
        assertEquals(0x6A82, connection.sendCommand("A000000054480002"));
        assertEquals(0x9000, connection.sendCommand("A000000054480001"));
        assertArrayEquals(ApduCommands.selectAidCommand, connection.sent.get(1));
        assertArrayEquals(bytes(0x00, 0xC4, 0x00, 0x00, 0x0A), connection.sent.get(2));

        connection.sent.clear();
        byte[] number = connection.transceive(0, 4, 13);
        assertEquals("1101700230705", new String(number));
        assertArrayEquals(ApduCommands.readBinaryCommand, connection.sent.get(0));

        connection.sent.clear();
        byte[] photo = connection.transceive(1, 379, 300);
        assertEquals(300, photo.length);
        assertArrayEquals(bytes(0x81, 0xB0, 0x01, 0x7B, 0x02, 0x00, 0xFF), connection.sent.get(0));
        assertArrayEquals(bytes(0x81, 0xB0, 0x02, 0x7A, 0x02, 0x00, 45), connection.sent.get(2));

        assertNull(connection.transceive(0, 5900, 100));
    }

    @Test
    public void readsAndWritesLittleEndianFields() {
        byte[] message = new byte[10];
        ByteUtils.writeIntLE(0x01020304, message, 1);
        assertArrayEquals(bytes(0, 4, 3, 2, 1, 0, 0, 0, 0, 0), message);
        assertEquals(0x0304, ByteUtils.readShortLE(message, 1));
        message[2] = (byte) 0xFF;
        assertEquals(0xFF04, ByteUtils.readShortLE(message, 1));
        assertEquals("04 FF 02", ByteUtils.toHexString(Arrays.copyOfRange(message, 1, 4), 3));
    }
}
