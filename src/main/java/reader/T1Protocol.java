/*
 * Runs the T=1 block protocol over a FrameTransport. A command is split into I-blocks of at most
 * ifs bytes, each framed as NAD, PCB, LEN, data and an XOR check byte, and the card's replies drive
 * a state machine until the response is complete. transmit performs this exchange, while
 * transmitUnframed sends the bytes unframed. The firstBlock flag persists across calls, so only
 * the first exchange on an instance opens with an S-block that announces ifs.
 */
package reader;

import android.util.Log;

import java.util.Arrays;

import com.drarivia.readerdk.Tool.Javacrc;

public class T1Protocol implements CardProtocol {


    /**
     * Also limits the data in each I-block. It must stay at most 255, because the length byte
     * keeps only the low 8 bits.
     */
    public int ifs = 254;          // IFSD (Information Field Size for Device)
    public  boolean firstBlock = true;
    public final  FrameTransport transport;
    /** The block sequence numbers last the card session, across exchanges. */
    public int sendseq = 0;
    public int recvseq = 0;


    public enum T1State {
        ST_SEND_I, 	   // Start sending I block
        ST_SEND_R,       // Start sending R block
        ST_SEND_S,       // Start sending S block
        ST_TRANSMIT,     // Start transmitting the frame
        ST_ANALYSIS,     // Analyzing the received frame
        ST_BREAK,        // Protocol finish
        ST_ERROR;        // Protocol error


        /**
         * Like BlockType.allTypes, returns a new array in declaration order on every call.
         */
        public static T1State[] allStates() {
            return new T1State[]{ST_SEND_I, ST_SEND_R, ST_SEND_S, ST_TRANSMIT, ST_ANALYSIS, ST_BREAK, ST_ERROR};
        }
    }


    public enum BlockType {
        I_BLOCK,
        R_BLOCK,
        S_BLOCK,
        UNKNOWN;


        public static BlockType[] allTypes() {
            return new BlockType[]{I_BLOCK, R_BLOCK, S_BLOCK, UNKNOWN};
        }
    }


    public T1Protocol(FrameTransport transport) {
        this.transport = transport;
    }


    @Override
    public int getProtocolNumber() {
        return 1;
    }


    @Override
    public int transmitUnframed(byte[] input, int inputLength, byte[] output, int[] outputLength) {
        return transport.exchange(input, inputLength, output, outputLength);
    }


    @Override
    public int transmit(byte[] input, int inputLength, byte[] output, int[] outputLength) {
        return transceiveT1(input, inputLength, output, outputLength);
    }


    /**
     * Holds the state of one exchange: the command and the offset of its next unsent byte, the
     * last frame sent and received, and the response data gathered so far, which is limited to
     * 8192 bytes.
     */
    public static class FrameBuffer {
        public byte[] commandBytes;
        public int commandLength;
        public int txLength;
        public int rxLength;
        public int commandOffset = 0;
        public byte[] txBuffer = new byte[1024]; // TX buffer
        public byte[] rxBuffer = new byte[4096];    // RX buffer

        public byte[] responseBuffer = new byte[8192];
        public int responseLength = 0;
    }


    /**
     * XOR of the first length bytes; for 00 40 01 05 it is 0x40 ^ 0x01 ^ 0x05 = 0x44.
     */
    public final byte computeLrc(byte[] frame, int length) {
        return (byte) Javacrc.csum_lrc_compute(frame, length);
    }

    /**
     * Treats the last received byte as the check byte and compares it with the XOR of all the
     * bytes before it.
     */
    public final boolean verifyLrc(FrameBuffer buf) {
        int lrcIndex = buf.rxLength - 1;
        return computeLrc(buf.rxBuffer, lrcIndex) == buf.rxBuffer[lrcIndex];
    }

    /**
     * PCB bit 6 carries the send sequence and bit 5 the more-data flag, so sendseq 1 with more set
     * gives 0x60. The frame is 4 + length bytes long.
     */
    public final void buildIBlock(FrameBuffer buf, int sendseq, int more, int length) {
        buf.txBuffer[0] = 0x00;
        buf.txBuffer[1] = (byte) ((sendseq % 2 << 6) | (more & 0x01) << 5);
        buf.txBuffer[2] = (byte) (length & 0xFF);

        if (length > 0) {
            System.arraycopy(buf.commandBytes, buf.commandOffset, buf.txBuffer, 3, length);
        }

        buf.txBuffer[3 + length] = computeLrc(buf.txBuffer, 3 + length);
        buf.txLength = 4 + length;
    }

    /**
     * PCB is 0xC0 with motion in bit 5 and the low five bits of pcb, so motion 0 and pcb 1 give
     * 0xC1.
     */
    public final void buildSBlock(FrameBuffer buf, int motion, int pcb, byte[] payload, int length) {
        buf.txBuffer[0] = 0x00;
        buf.txBuffer[1] = (byte) (0xC0 | ((motion & 0x01) << 5) | (pcb & 0x1F));
        buf.txBuffer[2] = (byte) length;

        if (length > 0 && payload != null) {
            System.arraycopy(payload, 0, buf.txBuffer, 3, length);
        }

        buf.txBuffer[3 + length] = computeLrc(buf.txBuffer, 3 + length);
        buf.txLength = 4 + length;
    }

    /**
     * Carries recvseq in bit 4 and no data, so recvseq 1 gives PCB 0x90.
     */
    public final void buildRBlock(FrameBuffer buf, int recvseq) {
        buf.txBuffer[0] = 0x00;
        buf.txBuffer[1] = (byte) (0x80 | ((recvseq & 0x01) << 4));
        buf.txBuffer[2] = 0x00;
        buf.txBuffer[3] = computeLrc(buf.txBuffer, 3);
        buf.txLength = 4;
    }

    /**
     * A clear bit 7 means an I-block. Otherwise bits 7 and 6 set together mean an S-block, and bit
     * 7 alone means an R-block.
     */
    public final BlockType blockType(byte pcb) {
        if ((pcb & 0x80) == 0) {
            return BlockType.I_BLOCK;
        }
        switch (pcb & 0xC0) {
            case 0x80:
                return BlockType.R_BLOCK;
            case 0xC0:
                return BlockType.S_BLOCK;
            default:
                return BlockType.UNKNOWN;
        }
    }

    /**
     * I-blocks keep their sequence in bit 6 and R-blocks in bit 4; expectedSeq is compared only by
     * its parity.
     */
    public final boolean matchesSequence(byte pcb, int expectedSeq) {
        if ((pcb & 0x80) == 0) {
            return ((pcb & 0x40) >> 6) == (expectedSeq % 2);
        } else if ((pcb & 0x80) == 0x80) {
            return ((pcb & 0x10) >> 4) == (expectedSeq % 2);
        }
        return false;
    }

    public final boolean hasMoreData(byte pcb) {
        return (pcb & 0x20) != 0;
    }

    /**
     * A non-zero transport status is returned as it is. On success, rxLength is set from the
     * length the transport reports, and -1 is returned if the first received byte is not 0.
     */
    public final int sendFrame(FrameBuffer buf) {
        int[] rxLenBox = new int[2];
        String transfer = "";
        for (int i = 0; i < buf.txLength; i++) {
            transfer += String.format("%02X ", buf.txBuffer[i]);
        }
        Log.d("ProtocolT1", "SEND T=1: " + transfer);

        int status = transport.exchange(buf.txBuffer, buf.txLength, buf.rxBuffer, rxLenBox);
        if (status == 0) {
            buf.rxLength = rxLenBox[0];
            String receipt = "";
            for (int i = 0; i < buf.rxLength; i++) {
                receipt += String.format("%02X ", buf.rxBuffer[i]);
            }
            Log.d("ProtocolT1", "RECV T=1: " + receipt);


            // a non-zero first response byte is an error
            if (buf.rxBuffer[0] != 0x00) {
                return -1;
            }
        }

        return status;
    }



    public final String hexDump(byte[] arr, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X ", arr[i]));
        }
        return sb.toString();
    }



    public void setIfs(int ifs) {
        this.ifs = ifs;
    }


    /**
     * Each call starts with fresh buffers; the sequence numbers go on from the last exchange.
     */
    public final int transceiveT1(byte[] command, int commandLength, byte[] response, int[] responseLength) {
        FrameBuffer buf = new FrameBuffer();

        buf.commandBytes = command;
        buf.commandLength = commandLength;
        buf.commandOffset = 0;
        buf.responseLength = 0;

        int blockLength = 0;
        int motion;

        Log.d("ProtocolT1","Command Transfer: " + hexDump(command, commandLength));

        T1State state = firstBlock ? T1State.ST_SEND_S : T1State.ST_SEND_I;

        while (state != T1State.ST_BREAK && state != T1State.ST_ERROR) {
            Log.d("ProtocolT1","State: " + state);
            switch (state) {
                case ST_SEND_I: {
                    int remaining = buf.commandLength - buf.commandOffset;
                    // A 300-byte command with ifs 254 goes out as a 254-byte block with the more
                    // flag set, then a 46-byte block without it.
                    blockLength = Math.min(remaining, this.ifs);
                    motion = remaining > this.ifs ? 1 : 0;
                    buildIBlock(buf, sendseq, motion, blockLength);
                    state = T1State.ST_TRANSMIT;
                    break;
                }

                case ST_SEND_S: {
                    byte[] ifsPayload = new byte[]{(byte) (this.ifs & 0xFF)};
                    // Sends ifs as the one-byte payload; clearing firstBlock here makes later
                    // calls on this instance start with an I-block.
                    buildSBlock(buf, 0, 1, ifsPayload, 1);
                    firstBlock = false;
                    state = T1State.ST_TRANSMIT;
                    break;
                }

                case ST_SEND_R: {
                    buildRBlock(buf, recvseq);
                    state = T1State.ST_TRANSMIT;
                    break;
                }

                case ST_TRANSMIT: {
                    int status = sendFrame(buf);
                    if (status != 0) {
                        state = T1State.ST_ERROR;
                    } else {
                        state = T1State.ST_ANALYSIS;
                    }
                    break;
                }

                case ST_ANALYSIS: {
                    // verify LRC before interpreting the block
                    if (!verifyLrc(buf)) {
                        Log.e("ProtocolT1", "LRC Error - Checksum mismatch!");
                        state = T1State.ST_SEND_R;  // ask card to re-send
                        break;
                    }

                    byte pcb = buf.rxBuffer[1];
                    BlockType type = blockType(pcb);

                    switch (type) {
                        case I_BLOCK: {
                            // A block with the expected sequence is accepted and recvseq toggled;
                            // any other block is asked for again with an R-block.
                            if (matchesSequence(pcb, recvseq)) {
                                recvseq ^= 1;
                                int len = buf.rxBuffer[2] & 0xFF;

                                // The data length must fit inside the received frame, less its 4
                                // bytes of header and check byte, and inside the room left in
                                // responseBuffer.
                                if (len > buf.rxLength - 4
                                        || len > buf.responseBuffer.length - buf.responseLength) {
                                    Log.e("ProtocolT1", "Block length out of range: " + len);
                                    state = T1State.ST_ERROR;
                                    break;
                                }

                                if (len > 0) {
                                        System.arraycopy(buf.rxBuffer, 3,  buf.responseBuffer,  buf.responseLength, len);
                                        buf.responseLength += len;
                                }

                                // When the card chains its reply, an R-block carrying the new
                                // recvseq asks for the next part. The command offset and sendseq
                                // advance past the last block only once the card's reply ends.
                                if (hasMoreData(pcb)) {
                                    state = T1State.ST_SEND_R;
                                } else {
                                    buf.commandOffset += blockLength;
                                    sendseq ^= 1;

                                    if (buf.commandOffset < buf.commandLength) {
                                        state = T1State.ST_SEND_I;
                                    } else {
                                        state = T1State.ST_BREAK;
                                    }
                                }
                            } else {
                                state = T1State.ST_SEND_R;
                            }
                            break;
                        }

                        case R_BLOCK: {
                            // Takes the card's sequence bit as the next send sequence; when it
                            // differs from the block just sent, the card acknowledged that block
                            // of a chained command and the offset moves past it. The exchange ends
                            // only if the whole command counts as sent and PCB bit 5 is clear;
                            // otherwise an I-block is built from the current offset.
                            if (((pcb & 0x10) >> 4) != sendseq) {
                                buf.commandOffset += blockLength;
                            }
                            sendseq = (pcb & 0x10) >> 4;
                            if (buf.commandOffset >= buf.commandLength && !hasMoreData(pcb)) {
                                state = T1State.ST_BREAK;
                            } else {
                                state = T1State.ST_SEND_I;
                            }
                            break;
                        }

                        case S_BLOCK: {
                            // An S-request of the card, such as a waiting time extension, is
                            // answered with its S-response, which carries the same data.
                            if ((pcb & 0x20) == 0) {
                                byte[] payload = Arrays.copyOfRange(buf.rxBuffer, 3, 3 + (buf.rxBuffer[2] & 0xFF));
                                buildSBlock(buf, 1, pcb, payload, payload.length);
                                state = T1State.ST_TRANSMIT;
                                break;
                            }
                            // An S-block reply, including the one that answers the opening
                            // S-block, resets both sequence numbers before the next I-block.
                            sendseq = 0;
                            recvseq = 0;
                            state = T1State.ST_SEND_I;
                            break;
                        }

                        default:
                            state = T1State.ST_ERROR;
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
        }

        if (state == T1State.ST_BREAK) {
            // The assembled response is copied out only if both caller arrays exist and response
            // is large enough. In that case, or after any protocol error, -1 is returned instead.
            if (response == null || response.length < buf.responseLength
                    || responseLength == null || responseLength.length < 1) {
                return -1;
            }
            System.arraycopy(buf.responseBuffer, 0, response, 0, buf.responseLength);
            responseLength[0] = buf.responseLength;
            Log.d("ProtocolT1","APDU RESPONSE (FULL): " + hexDump(response, buf.responseLength));
            return 0;
        } else {
            return -1;
        }
    }
}
