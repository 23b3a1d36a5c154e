/*
 * A card's block handler, chosen by ProtocolFactory: decryptBlock runs the protocol's exchange of
 * one command, encryptBlock sends it unframed, and getBlockSize names the protocol (1 for T=1).
 */
package reader;

public interface BlockCipher {
    int getBlockSize();

    int encryptBlock(byte[] input, int inputLength, byte[] output, int[] outputLength);

    int decryptBlock(byte[] input, int inputLength, byte[] output, int[] outputLength);
}
