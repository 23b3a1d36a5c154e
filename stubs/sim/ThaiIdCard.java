/*
 * Stand-in for a Thai national ID card, which these machines don't have: a made-up holder's
 * record (TIS-620 text, a small JPEG photo) at the offsets that reader.CardReader reads, behind
 * the ID application A000000054480001. It answers SELECT, the card's READ BINARY (80 B0 offset
 * 02 00 length) and ISO READ BINARY with short or extended Le (00 B0 offset Le), each answer
 * fetched with GET RESPONSE (00 C0 / 00 C4 length), and speaks T=1 blocks (block) as well as
 * whole APDUs (process). Its ATR announces T=1, IFSC 254 and extended length.
 */
package sim;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ThaiIdCard {
    public static final byte[] ATR = withCheck(new byte[] {0x3B, (byte) 0x85, (byte) 0x81, 0x31, (byte) 0xFE, 0x45,
            (byte) 0x80, 0x73, 0x00, 0x00, 0x40, 0});
    public static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    public static final int PHOTO_OFFSET = 379;
    public static final int ADDRESS_OFFSET = 5497;

    /** The card's file: the holder's record, the photo, the address and the flag byte. */
    public final byte[] file = new byte[5932];
    public boolean selected = false;
    /** What GET RESPONSE hands out next. */
    private byte[] pending = new byte[0];
    /** T=1 state: the card's next send sequence, the host's expected one, the block sizes. */
    private int sendSeq = 0;
    private int hostSeq = 0;
    private int ifsd = 32;
    private final ByteArrayOutputStream chainedCommand = new ByteArrayOutputStream();
    private byte[] chainedResponse = new byte[0];
    private byte[] lastBlock;

    public ThaiIdCard() {
        put(4, 13, "1101700230705");
        put(17, 100, "นาย#สมมติ##ตัวอย่าง");
        put(117, 100, "Mr.#Sample##Example");
        put(217, 8, "25300115");
        put(225, 1, "1");
        put(226, 20, "0000-00-00000000");
        put(246, 100, "สำนักทะเบียนตัวอย่าง");
        put(346, 13, "1000000000001");
        put(359, 8, "25650115");
        put(367, 8, "25740114");
        put(375, 2, "01");
        byte[] photo = photo();
        System.arraycopy(photo, 0, file, PHOTO_OFFSET, Math.min(photo.length, 5118));
        put(ADDRESS_OFFSET, 160, "99#หมู่ที่ 9####ตำบลตัวอย่าง#อำเภอตัวอย่าง#จังหวัดตัวอย่าง");
        put(ADDRESS_OFFSET + 160, 14, "11007000000001");
        file[5931] = '1';
    }

    /** The card's answer to one APDU, ending in its status word. */
    public byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int ins = apdu[1] & 0xFF;
        int p1p2 = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
        if (ins == 0xA4 && apdu.length >= 5 && apdu.length >= 5 + (apdu[4] & 0xFF)) {
            selected = Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)), AID);
            if (!selected) {
                return sw(0x6A82);
            }
            return hold(Arrays.copyOf(AID, 10));
        }
        if (ins == 0xC0 || ins == 0xC4) {
            int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            if (pending.length == 0 || le > pending.length) {
                return sw(0x6F00);
            }
            byte[] out = Arrays.copyOf(pending, le + 2);
            out[le] = (byte) 0x90;
            pending = Arrays.copyOfRange(pending, le, pending.length);
            return out;
        }
        if (ins == 0xB0 && !selected) {
            return sw(0x6986);
        }
        if (ins == 0xB0 && (apdu[0] & 0x80) != 0 && apdu.length == 7 && apdu[4] == 2) {
            return read(p1p2, apdu[6] == 0 ? 256 : apdu[6] & 0xFF, false);
        }
        if (ins == 0xB0 && apdu.length == 5) {
            return read(p1p2, apdu[4] == 0 ? 256 : apdu[4] & 0xFF, true);
        }
        if (ins == 0xB0 && apdu.length == 7 && apdu[4] == 0) {
            int le = (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF;
            return read(p1p2, le == 0 ? 65536 : le, true);
        }
        return sw(0x6D00);
    }

    /**
     * The card's answer to one T=1 block from the host: S(IFS) and S(RESYNCH) are answered, chained
     * I-blocks are gathered (each acknowledged with an R-block) and the APDU's answer goes back in
     * I-blocks of at most ifsd bytes, the next one sent on each R-block that asks for it.
     */
    public byte[] block(byte[] frame, int length) {
        if (length < 4 || length != (frame[2] & 0xFF) + 4 || lrc(frame, length - 1) != frame[length - 1]) {
            return frame(0x80 | hostSeq << 4 | 0x01, new byte[0]);
        }
        int pcb = frame[1] & 0xFF;
        byte[] inf = Arrays.copyOfRange(frame, 3, length - 1);
        if ((pcb & 0xC0) == 0xC0) {
            if ((pcb & 0x1F) == 0x01 && inf.length == 1) {
                ifsd = inf[0] & 0xFF;
            } else if ((pcb & 0x1F) == 0x00) {
                sendSeq = 0;
                hostSeq = 0;
            }
            return frame(0xE0 | pcb & 0x1F, inf);
        }
        if ((pcb & 0x80) == 0x80) {
            return ((pcb >> 4) & 1) == sendSeq && chainedResponse.length > 0 ? nextBlock() : lastBlock;
        }
        if (((pcb >> 6) & 1) != hostSeq) {
            return frame(0x80 | hostSeq << 4 | 0x02, new byte[0]);
        }
        hostSeq ^= 1;
        chainedCommand.write(inf, 0, inf.length);
        if ((pcb & 0x20) != 0) {
            return frame(0x80 | hostSeq << 4, new byte[0]);
        }
        chainedResponse = process(chainedCommand.toByteArray());
        chainedCommand.reset();
        return nextBlock();
    }

    private byte[] nextBlock() {
        int n = Math.min(ifsd, chainedResponse.length);
        boolean more = n < chainedResponse.length;
        lastBlock = frame(sendSeq << 6 | (more ? 0x20 : 0), Arrays.copyOf(chainedResponse, n));
        chainedResponse = Arrays.copyOfRange(chainedResponse, n, chainedResponse.length);
        sendSeq ^= 1;
        return lastBlock;
    }

    private static byte[] frame(int pcb, byte[] inf) {
        byte[] out = new byte[inf.length + 4];
        out[1] = (byte) pcb;
        out[2] = (byte) inf.length;
        System.arraycopy(inf, 0, out, 3, inf.length);
        out[out.length - 1] = lrc(out, out.length - 1);
        return out;
    }

    private static byte lrc(byte[] data, int length) {
        byte lrc = 0;
        for (int i = 0; i < length; i++) {
            lrc ^= data[i];
        }
        return lrc;
    }

    /** Reads length bytes at offset: held for GET RESPONSE, or answered at once. */
    private byte[] read(int offset, int length, boolean direct) {
        if (offset + length > file.length) {
            return sw(0x6B00);
        }
        byte[] data = Arrays.copyOfRange(file, offset, offset + length);
        if (!direct) {
            return hold(data);
        }
        byte[] out = Arrays.copyOf(data, length + 2);
        out[length] = (byte) 0x90;
        return out;
    }

    private byte[] hold(byte[] data) {
        pending = data;
        return sw(0x6100 | data.length & 0xFF);
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private void put(int offset, int length, String text) {
        byte[] bytes = text.getBytes(Charset.forName("TIS-620"));
        Arrays.fill(file, offset, offset + length, (byte) ' ');
        System.arraycopy(bytes, 0, file, offset, Math.min(bytes.length, length));
    }

    private static byte[] withCheck(byte[] atr) {
        atr[atr.length - 1] = lrc(Arrays.copyOfRange(atr, 1, atr.length), atr.length - 2);
        return atr;
    }

    /** The holder's photo: a small grey JPEG with a darker head and shoulders. */
    private static byte[] photo() {
        BufferedImage image = new BufferedImage(60, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xD0D8E0));
        g.fillRect(0, 0, 60, 72);
        g.setColor(new Color(0x505860));
        g.fillOval(18, 10, 24, 28);
        g.fillRoundRect(8, 44, 44, 40, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
