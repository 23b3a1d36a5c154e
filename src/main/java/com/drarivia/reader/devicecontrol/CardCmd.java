/*
 * The CCID XfrBlock exchange with a reader that ProtocolT1 and ProtocolExtended run on;
 * reader.CcidCard performs it. BuildApdu keeps the block to send and its level parameter (the
 * chaining of an extended APDU), CmdSend sends it, CmdRecv receives the reader's whole message
 * (10-byte header, then data) and Transmit does both.
 */
package com.drarivia.reader.devicecontrol;

public interface CardCmd {
    void BuildApdu(byte[] data, int length, int level, int slot);

    int CmdSend();

    int CmdRecv(byte[] response, int[] length);

    int Transmit(byte[] tx, int txLength, byte[] rx, int[] rxLength);
}
