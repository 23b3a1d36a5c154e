/*
 * ReaderLib's USB driver: a CCID reader reached through its UsbDevice (see ReaderDriver).
 */
package reader;

import android.app.Activity;

public class UsbCardReader2 extends ReaderDriver {
    public UsbCardReader2(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }

    public int connect(ReaderDevice readerDevice, int mode) {
        readerMode = mode;
        return openReader(readerDevice);
    }

    public boolean isAvailable() {
        return card != null && card.isReady();
    }

    public int getReaderType() {
        return connectCard();
    }

    public int isConnected() {
        return cardStatus();
    }

    public String getAtr(int flag) {
        return readText(flag);
    }

    public String getField(int index) {
        return readText(index);
    }

    public String getAtrBytes() {
        return readNumber();
    }

    public byte[] readData() {
        return readPhoto();
    }

    public String getVersion(ReaderDevice readerDevice) {
        return readerId(readerDevice);
    }

    public String getReaderName(ReaderDevice readerDevice) {
        return readerName(readerDevice);
    }

    public int transmit(int[] cmd, String[] data) {
        return protocolAndAtr(cmd, data);
    }

    public int startSession() {
        return endCardOperation();
    }

    public int getVersionInfo() {
        return closeReader();
    }
}
