/*
 * A transmission protocol between the host and a card: protoTransmit exchanges one APDU.
 */
package com.drarivia.reader.protocol;

public interface IProto {
    int protoIctl(String name, String value);

    int protoRecv(byte[] Rx_BUFF, int[] Rx_Len);

    int protoSend(byte[] TX_buff, int len);

    int protoTransmit(byte[] apdu, int apduLen, byte[] respApdu, int[] respLen);
}
