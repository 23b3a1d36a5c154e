/*
 * Builds and recognizes T=1 S blocks: PCB top bits 11, bit 5 set for a response and the low five
 * bits giving the function taken from Byte2. These are followed by LEN, the information field and
 * a Javacrc checksum.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class S_Packed {
    public static boolean isSpacked( byte PCB){
        if((PCB & (byte)(0xC0)) == (byte)0xC0){
            return true;
        }else{
            return false;
        }
    }
    public static boolean isSpacked(byte[] data){
        return isSpacked(data[1]);
    }
    public S_Packed(){
        super();
    }
    public static void S_Build(int NAD,int R_S,int Byte2,byte[] INF,int INF_len,byte[] Tx_BUFF,int[] Tx_Len){
        Tx_BUFF[0] = (byte)(NAD&0xFF);
        // Example: R_S 1 with Byte2 0xC1 gives PCB 0xE1.
        Tx_BUFF[1] = (byte)(0xC0 | ((R_S&0x01)<<5)|Byte2&0x1F);
        Tx_BUFF[2] = (byte)INF_len;
        if(INF_len != 0){
            System.arraycopy(INF,0,Tx_BUFF,3,INF_len);
        }
        // The checksum covers the 3 header bytes plus INF, and the block length comes out as
        // INF_len plus 4.
        byte crc       = (byte)Javacrc.csum_lrc_compute(Tx_BUFF,3+INF_len);
        Tx_BUFF[3+INF_len] = crc;
        Tx_Len[0]          = 3+INF_len+1;
    }
}
