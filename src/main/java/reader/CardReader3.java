/*
 * ReaderLib's classic Bluetooth driver: a reader reached through BluetoothReader (see ReaderDriver).
 */
package reader;

import android.app.Activity;

public class CardReader3 extends ReaderDriver {
    public CardReader3(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }

    public int connectDevice(ReaderDevice readerDevice) {
        return openReader(readerDevice);
    }

    public int getStatus() {
        return connectCard();
    }

    public int getPower() {
        return cardStatus();
    }

    public String readData(int flag) {
        return readText(flag);
    }

    public String getInfo(int index) {
        return readText(index);
    }

    public String readSerialNumber() {
        return readNumber();
    }

    public byte[] readBytes() {
        return readPhoto();
    }

    public String readField(ReaderDevice readerDevice) {
        return readerId(readerDevice);
    }

    public String describe(ReaderDevice readerDevice) {
        return readerName(readerDevice);
    }

    public int exchange(int[] cmd, String[] data) {
        return protocolAndAtr(cmd, data);
    }

    public int closeChannel() {
        return endCardOperation();
    }

    public int disconnect() {
        return closeReader();
    }
}
