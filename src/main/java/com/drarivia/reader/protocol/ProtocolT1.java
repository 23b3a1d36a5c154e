package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.Fifobytebuff;
import com.drarivia.readerdk.Tool.Javacrc;

public class ProtocolT1 implements IProto {


    public static final int MAX_SEND_BUFFER = 1024;
    public static final int MAX_RECEIVE_BUFFER = 4096;

    private int ifsc = 32; //used by TPDU
    public int mSn = 0;
    public int mCn = 0;

    public static final int MORE = 1;
    public static final int NOMORE = 0;

    public CardCmd mCmd;


    /**
     * PCB type values, as returned by getPackType.
     */
    public final int iIpack = 0x00, iRpack = 0x80, iSpack_Q = 0xC0, iSpack_R = 0xE0; //PCB type
    /**
     * BD_* states build a block, TRANSMIT sends it, and the R_BD_* states handle resends and
     * failures.
     */
    public final int TRANSMIT = 0x00, BD_I = 0x01, BD_R = 0x02, BD_S_Q = 0x03, BD_S_R = 0x04, R_BD_I = 0x05, R_BD_R = 0x06, R_BD_S_Q = 0x07, R_BD_S_R = 0x08;
    public final int BEGIN = 0x09, END = 0x0a, ERROR = 0x0b, OUT = 0x0c;           //others

    //S Packet
    public final byte S_PACK_CMD_RSYNC = (byte) 0x00;
    public final byte S_PACK_CMD_IFSC = (byte) 0x01;
    public final byte S_PACK_CMD_CANCELREQUEST = (byte) 0x02;
    public final byte S_PACK_CMD_BWT = (byte) 0x03;

    public int Cs; // current state
    public int Ls; // last processed state

    private int getPackType(byte PCB) {
        if ((PCB & 0x80) == (byte) 0x00) {
            return 0x00;
        } else {
            if ((PCB & 0xC0) == 0x80)
                return 0x80;
            else {
                if ((PCB & 0xE0) == 0xE0) {
                    return 0xE0;
                } else {
                    return 0xC0;
                }
            }

        }
    }

    private int getPackType(byte[] data) {
        return getPackType(data[1]);
    }

    public ProtocolT1(CardCmd cmd) {
        super();
        mCmd = cmd;
    }


    /**
     * Applies an S request from the card, whose function is the low four PCB bits. Resync zeroes
     * both sequence bits, IFS takes the new ifsc from the first INF byte read as unsigned, and
     * other requests change nothing. The function code is returned.
     */
    private byte ICC_SpackWork(byte[] buff) {
        byte PCB = buff[1];
        switch (PCB & 0x0F) {
            case S_PACK_CMD_RSYNC:
                mSn = mCn = 0;
                break;
            case S_PACK_CMD_IFSC:
                ifsc = buff[3] & 0x000000FF;
                break;
            case S_PACK_CMD_BWT:
            default:
                break;
        }
        return (byte) (PCB & 0x0F);
    }

    /**
     * Compares the last byte of a len-byte block with the Javacrc checksum of the bytes before it;
     * len must be at least 1.
     */
    private boolean checkDataCrc(byte[] data, int len) {
        byte crc = data[len - 1];
        byte crc1 = (byte) Javacrc.csum_lrc_compute(data, len - 1);
        return crc == crc1;
    }

    private boolean checkDataSq(byte PCB, int SN) {
        if ((PCB & 0x80) == 0x00) {
            if (((PCB & 0x40) >> 6) == (SN % 2)) {
                return true;
            } else {
                return false;
            }
        } else if ((PCB & 0x80) == 0x80) {
            if (((PCB & 0x10) >> 4) == (SN % 2)) {
                return true;
            } else {
                return false;
            }
        }
        return true;

    }

    private boolean moreIData(byte PCB) {
        return ((PCB & 0x20) != 0);
    }

    /**
     * Only the IFSC name is acted on; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Override
    public int protoIctl(String name, String value) {
        if (name.equalsIgnoreCase("IFSC")) {
            ifsc = Integer.parseInt(value);
        }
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

        final int NAD = 0;
        // T_buff holds the APDU to be sent and R_buff collects the card's information fields.
        // Tx_BUFF holds the block to send and Rx_BUFF receives the reply.
        Fifobytebuff T_buff = new Fifobytebuff(apduLen + 1);
        T_buff.addData(apdu, apduLen);
        Fifobytebuff R_buff = new Fifobytebuff(MAX_SEND_BUFFER);

        byte[] Tx_BUFF = new byte[260];
        int[] Tx_Len = new int[1];
        byte[] Rx_BUFF = new byte[260];
        int[] Rx_Len = new int[1];

        // Each call starts a fresh exchange at BEGIN, but mSn, mCn and ifsc keep their values from
        // earlier calls.
        Cs = BEGIN;
        Ls = Cs;
        all:
        while (true) {
            switch (Cs) {
                case BEGIN:
                    Cs = BD_I;
                    Ls = BEGIN;
                    break;
                case TRANSMIT:
                    // The block in Tx_BUFF is handed to mCmd.BuildApdu and exchanged with
                    // mCmd.Transmit. A reply longer than 10 bytes has a 10-byte header followed by
                    // the card's block, which is shifted down so that the block starts at index 0.
                    mCmd.BuildApdu(Tx_BUFF, Tx_Len[0], 0, 0);
                    if (mCmd.Transmit(Tx_BUFF, Tx_Len[0], Rx_BUFF, Rx_Len) != 0)
                        Cs = ERROR;
                    else if ((Rx_Len[0] > 10)) //success
                    {
                        Rx_Len[0] -= 10;
                        System.arraycopy(Rx_BUFF, 10, Rx_BUFF, 0, Rx_Len[0]);
                        // Ls names the block just sent, and that decides how the reply is read.
                        switch (Ls)//next operation depends on last operation,then judge
                        {
                            case BD_I: //transmit I BLOCK CHECK BLOCK DATA
                                switch (getPackType(Rx_BUFF[1])) {
                                    case iIpack:
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            if (checkDataSq(Rx_BUFF[1], mCn)) {
                                                mCn ^= 1;
                                                if (moreIData(Rx_BUFF[1])) {

                                                    System.arraycopy(Rx_BUFF, 3, Rx_BUFF, 0, Rx_Len[0] -= 4);
                                                    R_buff.addData(Rx_BUFF, Rx_Len[0]);
                                                    Cs = BD_R;
                                                } else {
                                                    System.arraycopy(Rx_BUFF, 3, Rx_BUFF, 0, Rx_Len[0] -= 4);
                                                    R_buff.addData(Rx_BUFF, Rx_Len[0]);
                                                    Cs = END;
                                                }
                                            } else {
                                                Cs = R_BD_R;
                                            }
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    case iRpack:  //R block: resend on a wrong sequence number, else go on sending
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            if (!checkDataSq(Rx_BUFF[1], mSn)) {
                                                Cs = R_BD_I;
                                            } else if (T_buff.getDataLen() != 0) {
                                                Cs = BD_I;
                                            } else {
                                                Cs = END;
                                            }
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    case iSpack_Q://S request from the card, answer it
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            // The request is applied to a copy, and Rx_BUFF still
                                            // holds it for BD_S_R, which echoes its PCB and
                                            // information field.
                                            byte[] rxBuffCopy = new byte[Rx_Len[0]];
                                            System.arraycopy(Rx_BUFF, 0, rxBuffCopy, 0, Rx_Len[0]);
                                            ICC_SpackWork(rxBuffCopy);
                                            Cs = BD_S_R;
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    // An S response here, where no S request was sent, fails the
                                    // exchange.
                                    case iSpack_R:
                                        Cs = ERROR;
                                        break;
                                    default:
                                        return -1;

                                }
                                break;
                            case BD_R: //transmit R BLOCK CHECK BLOCK DATA
                                switch (getPackType(Rx_BUFF[1])) {
                                    case iIpack: //I block corect process
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            if (checkDataSq(Rx_BUFF[1], mCn)) {
                                                mCn ^= 1;
                                                if (moreIData(Rx_BUFF[1])) {
                                                    System.arraycopy(Rx_BUFF, 3, Rx_BUFF, 0, Rx_Len[0] -= 4);
                                                    R_buff.addData(Rx_BUFF, Rx_Len[0]);
                                                    Cs = BD_R;
                                                } else {
                                                    System.arraycopy(Rx_BUFF, 3, Rx_BUFF, 0, Rx_Len[0] -= 4);
                                                    R_buff.addData(Rx_BUFF, Rx_Len[0]);
                                                    Cs = END;
                                                }
                                            } else {
                                                Cs = R_BD_R;
                                            }
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    case iRpack:
                                        // After our own R block, an R block from the card with a
                                        // good checksum returns -1 at once. This skips the ERROR
                                        // step that clears respApdu[0] and respLen.
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            return -1;
                                        }
                                        Cs = ERROR;
                                        break;
                                    case iSpack_Q:
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            // ICC_SpackWork only reads the buffer, so the request
                                            // is applied in place.
                                            ICC_SpackWork(Rx_BUFF);
                                            Cs = BD_S_R;
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    case iSpack_R:
                                        Cs = ERROR;
                                        break;
                                    default:
                                        return -1;
                                }
                                break;
                            case BD_S_Q: //transmit S protocol request,not concerning whether the block is correct or not
                                switch (getPackType(Rx_BUFF[1]))//Spackets
                                {
                                    case iSpack_R:
                                        if (T_buff.getDataLen() == 0) {
                                            Cs = END;
                                        } else {
                                            Cs = BD_I;
                                        }
                                        Ls = BD_S_Q;
                                        continue all;
                                    default:
                                        return -1;
                                }
                            case BD_S_R: //answer to an S request of the card
                                switch (getPackType(Rx_BUFF[1]))//Spackets
                                {
                                    case iIpack:
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) //data correct
                                        {
                                            if (checkDataSq(Rx_BUFF[1], mCn)) {
                                                mCn ^= 1;
                                                if (moreIData(Rx_BUFF[1])) {
                                                    System.arraycopy(Rx_BUFF, 3, Rx_BUFF, 0, Rx_Len[0] -= 4);
                                                    R_buff.addData(Rx_BUFF, Rx_Len[0]);
                                                    Cs = BD_R;
                                                } else {
                                                    System.arraycopy(Rx_BUFF, 3, Rx_BUFF, 0, Rx_Len[0] -= 4);
                                                    R_buff.addData(Rx_BUFF, Rx_Len[0]);
                                                    Cs = END;
                                                }
                                            } else {
                                                Cs = R_BD_R;
                                            }
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    case iRpack:  //R block: resend on a wrong sequence number, else go on sending
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            if (!checkDataSq(Rx_BUFF[1], mSn)) {
                                                Cs = R_BD_I;
                                            } else if (T_buff.getDataLen() != 0) {
                                                Cs = BD_I;
                                            } else {
                                                Cs = END;
                                            }
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    case iSpack_Q://a further S request of the card, answer it too
                                        if (checkDataCrc(Rx_BUFF, Rx_Len[0])) {
                                            ICC_SpackWork(Rx_BUFF);
                                            Cs = BD_S_R;
                                        } else {
                                            Cs = ERROR;
                                        }
                                        break;
                                    // An S response is read as acknowledging our S response:
                                    // sending resumes if T_buff still reports data, otherwise the
                                    // exchange ends. continue all skips the Ls = TRANSMIT
                                    // assignment below.
                                    case iSpack_R:
                                        if (T_buff.getDataLen() != 0) {
                                            Cs = BD_I;
                                        } else {
                                            Cs = END;
                                        }
                                        Ls = BD_S_Q;
                                        continue all;
                                    default:
                                        return -1;

                                }
                                break;
                            default:
                                return -1;

                        }
                    } else {
                        // A reply of 10 bytes or fewer carries no block and fails the exchange.
                        Cs = ERROR;
                    }
                    Ls = TRANSMIT;
                    break;
                case BD_I:

                    //transmit i block. determind whether the frame is ifsc or not
                    //judegment whether the data is last data is by checking data length;
                    if (T_buff.getDataLen() > ifsc) {
                        //NOT LAST I FRAME
                        T_buff.getData(Tx_BUFF, ifsc);
                        I_Packed.I_Build(NAD, mSn, MORE, Tx_BUFF, ifsc, Tx_BUFF, Tx_Len);

                    } else {
                        //LAST I FRAME
                        Tx_Len[0] = T_buff.getDataLen();
                        T_buff.getData(Tx_BUFF, T_buff.getDataLen());
                        // Tx_Len[0] first holds the remaining count used as INF_len; I_Build then
                        // overwrites it with the whole block length, INF plus 4.
                        I_Packed.I_Build(NAD, mSn, NOMORE, Tx_BUFF, Tx_Len[0], Tx_BUFF, Tx_Len);
                    }

                    //transmit the data
                    mSn ^= 1;
                    // mSn is toggled before the block is sent, and the R-block sequence check in
                    // TRANSMIT relies on that.
                    Cs = TRANSMIT;
                    Ls = BD_I;
                    break;
                case BD_R:
                    /*transmit data_received*/
                    R_Packed.R_Build(NAD, mCn, Tx_BUFF, Tx_Len);
                    Cs = TRANSMIT;
                    Ls = BD_R;
                    break;
                case BD_S_Q:
                    break;
                case BD_S_R:
                    /*transmit S response*/
                    byte[] inf = new byte[Rx_Len[0]];
                    // Rx_BUFF still holds the card's S request, and its information field (Rx_Len
                    // minus 4 bytes) is echoed with R_S set to 1. Example: request PCB 0xC1 gets a
                    // response with PCB 0xE1 and the same INF byte.
                    System.arraycopy(Rx_BUFF, 3, inf, 0, Rx_Len[0] - 4);
                    S_Packed.S_Build(NAD, 1, Rx_BUFF[1], inf, Rx_Len[0] - 4, Tx_BUFF, Tx_Len);
                    Cs = TRANSMIT;
                    Ls = BD_S_R;
                    break;
                case R_BD_I:
                    //resend the last block, whose answer is read as the answer to an I block
                    Cs = TRANSMIT;
                    Ls = BD_I;
                    break;
                case R_BD_R://i block data corrupt
                    /*transmit R to asking i frame again*/
                    R_Packed.R_Build(NAD, mCn, Tx_BUFF, Tx_Len);
                    Cs = TRANSMIT;
                    Ls = BD_R;
                    break;
                // Both S retry states lead straight to ERROR.
                case R_BD_S_Q://get data about s request
                    Cs = ERROR;
                    Ls = R_BD_S_R;
                    break;
                case R_BD_S_R://get data about s response
                    Cs = ERROR;
                    Ls = R_BD_S_R;
                    break;
                case OUT: return 0;
                case ERROR:
                    // respApdu[0] is cleared as well as respLen, so respApdu must hold at least
                    // one byte.
                    respApdu[0] = 0;
                    respLen[0] = 0;
                    return -1;
                case END:
                    // The gathered data is copied only when it fits in respApdu; otherwise the
                    // exchange fails through ERROR. After a copy, OUT returns 0 on the next pass.
                    if (R_buff.getDataLen() > respApdu.length) {
                        Cs = ERROR;
                        break;
                    }
                    respLen[0] = R_buff.getDataLen();
                    R_buff.getData(respApdu, respLen[0]);
                    Cs = OUT;

                    break;
                default:
                    return -1;

            }
        }

    }


}
