/*
 * Passes command bytes straight to a Transformer in both directions, with no block framing;
 * ProtocolFactory returns it for every protocol value other than 1.
 */
package reader;

public class ProtocolAdapter implements BlockCipher{



    public final Transformer  transport;
    public ProtocolAdapter(Transformer transport) {
        this.transport = transport;
    }

    /**
     * Reports a block size of 0, while T1Protocol reports 1.
     */
    @Override
    public int getBlockSize(){
        return 0;
    }

    // Non-T=1 protocols: just delegate directly
    @Override
    public int encryptBlock(byte[] commandBytes, int commandLength, byte[] C, int[] retLen) {
        int result = transport.transform(commandBytes, commandLength, C, retLen);
        return result;
    }

    @Override public int decryptBlock(byte[] commandBytes, int commandLength, byte[] C, int[] retLen) {
        int result = transport.transform(commandBytes, commandLength, C, retLen);
        return result;
    }
}
