/*
 * Sends a command APDU through mCmd in pieces of at most 261 bytes (MAX_CCID_MESSAGE_LEN minus a
 * 10-byte header), tagging each piece with a chaining value. It then gathers the reply from one or
 * more messages into respApdu. Only protoTransmit does work; the other interface methods return 0.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;

/**
 * Sends APDUs longer than 261 bytes as a chain of CCID messages.
 */

public class ProtocolExtended implements IProto {


    public static final int CMD_BUF_SIZE = 4096;

    public static final int MAX_CCID_MESSAGE_LEN = 271;


    public CardCmd mCmd;

    public ProtocolExtended(CardCmd cmd) {
        mCmd = cmd;
    }

    @Override
    public int protoIctl(String name, String value) {
        return 0;
    }

    @Override
    public int protoRecv(byte[] Rx_BUFF, int[] Rx_Len) {
        return 0;
    }

    @Override
    public int protoSend(byte[] TX_buff, int len) {
        return 0;
    }

    @Override
    public int protoTransmit(byte[] apdu, int apduLen, byte[] respApdu, int[] respLen) {
        byte[] cmdData = new byte[CMD_BUF_SIZE];
        byte[] rspData = new byte[CMD_BUF_SIZE];
        int[] rspLen = new int[1];

        int actCmdLen = apduLen;

        int offset = 0;
        int leftCmdLen;

        if (apduLen > CMD_BUF_SIZE) {
            leftCmdLen = CMD_BUF_SIZE;
        } else {
            leftCmdLen = apduLen;
        }

        int chance;

        // Chaining values passed to BuildApdu are 0 for a single piece, 1 for the first, 3 for a
        // middle one and 2 for the last. Example: 600 bytes go as 261 (1), 261 (3) and 78 (2).
        if (apduLen > MAX_CCID_MESSAGE_LEN - 10) {
            actCmdLen = MAX_CCID_MESSAGE_LEN - 10;
            chance = 1;
        } else {
            chance = 0;
        }

        while (true) {

            System.arraycopy(apdu, offset, cmdData, 0, actCmdLen);
            mCmd.BuildApdu(cmdData, actCmdLen, chance, 0);

            int ret = mCmd.CmdSend();
            if (ret != 0) {
                return ret;
            }

            offset += actCmdLen;
            leftCmdLen -= actCmdLen;

            // A single or last piece ends the sending loop, and its reply is read by the receive
            // loop below; the reply to each earlier piece is read here into rspData and not kept.
            if ((2 == chance) || (0 == chance)) {
                break;
            }

            ret = mCmd.CmdRecv(rspData, rspLen);
            if (ret != 0) {
                return ret;
            }

            if (leftCmdLen > MAX_CCID_MESSAGE_LEN - 10) {
                actCmdLen = MAX_CCID_MESSAGE_LEN - 10;
                chance = 3;
            } else {
                actCmdLen = leftCmdLen;
                chance = 2;
            }
        }
        int offset2 = 0;

        while (true) {
            int sw = mCmd.CmdRecv(rspData, rspLen);

            if (sw != 0) {
                // When the receive fails, byte 8 of rspData being 0xfe turns any code other than
                // 612 into 61445; otherwise the code is returned as it is.
                if (sw != 612 && (0xff & rspData[8]) == 0xfe) {
                    return 61445;
                } else {
                    return sw;
                }
            }
            int rspDataLen = rspLen[0];
            // Each message starts with a 10-byte header, and only the bytes after it are appended
            // to respApdu at offset2. A message shorter than the header, or a payload that does
            // not fit in respApdu, returns 61441.
            if (rspDataLen < 10 || rspDataLen > rspData.length) {
                return 61441;
            }

            if (rspDataLen > 10) {
                if (rspDataLen - 10 > respApdu.length - offset2) {
                    return 61441;
                }
                System.arraycopy(rspData, 10, respApdu, offset2, rspDataLen - 10);
                offset2 += rspLen[0] - 10;
            }
            // Byte 9 of the header carries the reply's chaining value. 0x01, 0x03 and 0x10 mean
            // more parts follow; any other value ends the call with respLen set to the total
            // gathered.
            chance = rspData[9];
            if (chance != 0x01 && chance != 0x03 && chance != 0x10) {
                respLen[0] = offset2;
                return 0;
            }
            // ask the reader for the next part of the chained response
            mCmd.BuildApdu(null, 0, 0x10, 0);
            sw = mCmd.CmdSend();
            if (0 != sw)
                return sw;
        }
    }


}
