package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class I_Packed {

    public static boolean isIpacked(byte PCB) {
        if ((PCB & 0x80) == (byte) 0x00) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isIpacked(byte[] data) {
        return isIpacked(data[1]);
    }

    public I_Packed() {
    }

    public static void I_Build(int NAD, int SN, int M_bit, byte[] INF, int INF_len, byte[] Tx_BUFF, int[] Tx_Len) {
        // Staging the block in its own array lets INF and Tx_BUFF be the same array, as ProtocolT1
        // passes them.
        byte[] tempBuff = new byte[259];
        tempBuff[0] = (byte) (NAD & 0xFF);
        // Example: SN 3 and M_bit 1 give PCB 0x40 | 0x20 = 0x60.
        tempBuff[1] = (byte) ((SN % 2) << 6 | ((M_bit & 0x01) << 5));
        tempBuff[2] = (byte) (INF_len & 0xFF);

        System.arraycopy(INF, 0, tempBuff, 3, INF_len);
        byte crc = (byte) Javacrc.csum_lrc_compute(tempBuff, 3 + INF_len);
        tempBuff[3 + INF_len] = crc;

        System.arraycopy(tempBuff, 0, Tx_BUFF, 0, 3 + INF_len + 1);
        Tx_Len[0] = 3 + INF_len + 1;

    }

}
