/*
 * ReaderLib's BLE driver: a reader reached through BluetoothReader, kept open by ReaderLib's
 * keep-alive through connectWithRetry (see ReaderDriver).
 */
package reader;

import android.app.Activity;

public class BluetoothLink extends ReaderDriver {
    public BluetoothLink(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }

    public int connectDevice(ReaderDevice readerDevice) {
        return openReader(readerDevice);
    }

    public int connectWithRetry(ReaderDevice readerDevice) {
        return reconnect(readerDevice);
    }

    public int getStatus() {
        return connectCard();
    }

    public int getErrorCode() {
        return cardStatus();
    }

    public String getStringData(int flag) {
        return readText(flag);
    }

    public String getVersion(int index) {
        return readText(index);
    }

    public String getSerial() {
        return readNumber();
    }

    public byte[] readResponseBytes() {
        return readPhoto();
    }

    public String getDeviceInfo(ReaderDevice readerDevice) {
        return readerId(readerDevice);
    }

    public String getDeviceName(ReaderDevice readerDevice) {
        return readerName(readerDevice);
    }

    public int queryValues(int[] cmd, String[] data) {
        return protocolAndAtr(cmd, data);
    }

    public int release() {
        return endCardOperation();
    }

    public int resetConnection() {
        return closeReader();
    }
}
