/*
 * Finds the recordIndex-th record in a buffer of length-prefixed entries and decodes its 54-byte
 * little-endian body into public fields. The constructor only runs parse, and parse can be called
 * again later on the same object. reset stamps every field with -99, and getState maps that marker
 * to 0.
 */
package reader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RecordHeader {
    
    public RecordHeader(byte[] data, int recordIndex) {
        parse(data, recordIndex);
    }

    // Walks the length-prefixed entries from offset 18 and fills the fields from the
    // 0x21 entry that follows the recordIndex-th type 0x04 entry; other matches are reset, and
    // so is every field when no entry matches.
    public final void parse(byte[] data, int recordIndex) {
        reset();
        int cnt = 0;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        
        // Scanning starts at offset 18, so the first 18 bytes are never read as entries. Each step
        // advances by the entry's own first byte.
        for(int idx = 18; idx < data.length;) {
            
            int len = data[idx] & 0xff;
            // A zero length would never advance idx, so it ends the walk. So does a length byte
            // with no type byte after it.
            if(len == 0 || idx + 1 >= data.length) break;
            final int kind = data[idx+1] & 0xff;
            final boolean isRec = kind == 0x04;
            
            if(isRec) {
                // second header: type byte at offset 5 must be 0x0b
                if(idx + 5 >= data.length) break;
                final int skind = data[idx+5] & 0xff;
                if(skind == 0xb) {
                    // following entry must be of type 0x21
                    idx += len;
                    // idx now sits on the entry after the 0x04 entry, and len becomes that entry's
                    // length. The idx += len at the bottom therefore skips it whether or not it is
                    // a 0x21 entry.
                    if(idx + 1 < data.length) {
                        len = data[idx] & 0xff;
                        // 54 is exactly what the reads below consume: 1+1+2+1+1, three ints, 1,
                        // two ints, 1, five ints, then 1+1+2+1+1.
                        final int entrySize = 54;
                        if((data[idx+1] & 0xff) == 0x21 && idx + entrySize <= data.length) {
                            ((Buffer) bb).position(idx);
                            this.kind = Byte.toUnsignedInt(bb.get());
                            this.subKind = Byte.toUnsignedInt(bb.get());
                            // Little-endian, so bytes 0x34 0x12 give 0x1234 (4660). The masks and
                            // toUnsigned calls keep every parsed value non-negative, so -99 can
                            // only come from reset.
                            this.index = bb.getShort() & 0xffff;
                            this.flagByte = Byte.toUnsignedInt(bb.get());
                            this.flagByte2 = Byte.toUnsignedInt(bb.get());
                            this.lengthA = Integer.toUnsignedLong(bb.getInt());
                            this.lengthB = Integer.toUnsignedLong(bb.getInt());
                            this.lengthC = Integer.toUnsignedLong(bb.getInt());
                            this.typeI = Byte.toUnsignedInt(bb.get());
                            this.valueJ = Integer.toUnsignedLong(bb.getInt());
                            this.valueK = Integer.toUnsignedLong(bb.getInt());
                            this.typeL = Byte.toUnsignedInt(bb.get());
                            this.valueM = Integer.toUnsignedLong(bb.getInt());
                            this.valueN = Integer.toUnsignedLong(bb.getInt());
                            this.valueO = Integer.toUnsignedLong(bb.getInt());
                            this.stateBits = Integer.toUnsignedLong(bb.getInt());
                            this.valueQ = Integer.toUnsignedLong(bb.getInt());
                            this.codeR = Byte.toUnsignedInt(bb.get());
                            this.codeS = Byte.toUnsignedInt(bb.get());
                            bb.getShort(); // skipped
                            this.codeT = Byte.toUnsignedInt(bb.get());
                            this.codeU = Byte.toUnsignedInt(bb.get());
                            if(cnt == recordIndex) return; // done
                            // A match for another index is cleared, so its values do not linger.
                            // For recordIndex 1, the first pair is read and reset, then the second
                            // is read and kept.
                            reset();
                        }
                    }
                }
                cnt += 1;
            } 
            
            idx += len;
        }
    }

    public int kind;
    public int subKind;
    public int index;
    public int flagByte;
    public int flagByte2;
    public long lengthA;
    public long lengthB;
    public long lengthC;
    public int typeI;
    public long valueJ;
    public long valueK;
    public int typeL;
    public long valueM;
    public long valueN;
    public long valueO;
    public long stateBits; // -99 after reset, bit 0x80 is checked by getState
    public long valueQ;
    public int codeR;
    public int codeS;
    public int codeT;
    public int codeU;
    
    public final void reset() {
        this.kind = -99;
        this.subKind = -99;
        this.index = -99;
        this.flagByte = -99;
        this.flagByte2 = -99;
        this.lengthA = -99;
        this.lengthB = -99;
        this.lengthC = -99;
        this.typeI = -99;
        this.valueJ = -99;
        this.valueK = -99;
        this.typeL = -99;
        this.valueM = -99;
        this.valueN = -99;
        this.valueO = -99;
        this.stateBits = -99;
        this.valueQ = -99;
        this.codeR = -99;
        this.codeS = -99;
        this.codeT = -99;
        this.codeU = -99;
    }
    
    // 0 when reset, 1 when bit 0x80 is set, 2 otherwise
    public int getState() {
        if(this.stateBits == -99) {
            return 0;
        }
        // stateBits 0x81 gives 1 and 0x01 gives 2. Only the -99 marker gives 0.
        return (this.stateBits & 0x80) != 0 ? 1 : 2;
    }
}
