/*
 * Passes command bytes straight to a FrameTransport in both directions, with no block framing;
 * ProtocolFactory returns it for every protocol value other than 1.
 */
package reader;

public class ProtocolAdapter implements CardProtocol{



    public final FrameTransport  transport;
    public ProtocolAdapter(FrameTransport transport) {
        this.transport = transport;
    }

    /**
     * Reports protocol 0, while T1Protocol reports 1.
     */
    @Override
    public int getProtocolNumber(){
        return 0;
    }

    // Non-T=1 protocols: just delegate directly
    @Override
    public int transmitUnframed(byte[] commandBytes, int commandLength, byte[] response, int[] responseLength) {
        return transport.exchange(commandBytes, commandLength, response, responseLength);
    }

    @Override public int transmit(byte[] commandBytes, int commandLength, byte[] response, int[] responseLength) {
        return transport.exchange(commandBytes, commandLength, response, responseLength);
    }
}
