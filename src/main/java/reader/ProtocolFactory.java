/*
 * Chooses the transmission protocol for a card. A Catr.getProtocol value of 1 gives a T1Protocol
 * whose IFS comes from Catr.getIfsc, and any other value gives a pass-through
 * ProtocolAdapter.
 */
package reader;

import android.util.Log;

import com.drarivia.reader.devicecontrol.Catr;

public abstract class ProtocolFactory {


    public static CardProtocol createProtocol(CardParams cardParams, FrameTransport transport) {

        int status = Catr.getProtocol(cardParams);
        Log.d("ProtocolFactory", "Creating protocol for T=" + status);


        switch (status) {
            case 1: {
                T1Protocol t1=new T1Protocol(transport);
                t1.setIfs(Catr.getIfsc(cardParams));
                return t1;
            }
            case 0:
            default: {
                return  new ProtocolAdapter(transport);
            }
        }
    }
}
