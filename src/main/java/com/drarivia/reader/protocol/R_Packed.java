/*
 * Builds and recognizes T=1 R blocks: PCB top bits 10 with N(R) in bit 4, LEN 0, no information
 * field and a Javacrc checksum, 4 bytes in all.
 */
package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

class R_Packed {
    public static boolean isRpacked( byte PCB){
        if((PCB & (byte) (0xC0)) == (byte) 0x80){
            return true;
        }else{
            return false;
        }
    }
    public static boolean isRpacked(byte[] data){
        return isRpacked(data[1]);
    }
    public R_Packed(){
        super();
    }
   public static void  R_Build(int NAD,int N_R, byte[] tx_BUFF, int[] tx_Len){
       tx_BUFF[0] = (byte)(NAD&0xFF);
    // Example: N_R 1 gives PCB 0x90, and N_R 0 gives 0x80.
    tx_BUFF[1] = (byte)(0x80 | (N_R&0x01)<<4);
    tx_BUFF[2] = 0x00;
    byte crc = (byte)Javacrc.csum_lrc_compute(tx_BUFF,3);
    tx_BUFF[3] = crc;
    tx_Len[0] = 4;
  }
}
