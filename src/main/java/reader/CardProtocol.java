/*
 * A card's transmission protocol, chosen by ProtocolFactory: transmit runs the protocol's exchange
 * of one command, transmitUnframed sends it unframed, and getProtocolNumber names the protocol
 * (1 for T=1).
 */
package reader;

public interface CardProtocol {
    int getProtocolNumber();

    int transmitUnframed(byte[] input, int inputLength, byte[] output, int[] outputLength);

    int transmit(byte[] input, int inputLength, byte[] output, int[] outputLength);
}
