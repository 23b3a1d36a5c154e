/*
 * ReaderLib's ACS driver: a terminal found by the ACS terminal manager, kept open by ReaderLib's
 * keep-alive through tryConnect (see ReaderDriver).
 */
package reader;

import android.app.Activity;

import com.acs.smartcardio.BluetoothTerminalManager;

public class SmartCardManager extends ReaderDriver {
    public BluetoothTerminalManager manager;

    public SmartCardManager(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }

    public int connectTerminal(ReaderDevice readerDevice, BluetoothTerminalManager manager) {
        this.manager = manager;
        return openReader(readerDevice);
    }

    public int tryConnect(ReaderDevice readerDevice) {
        return reconnect(readerDevice);
    }

    public int getStatusCode() {
        return connectCard();
    }

    public int checkCardPresent() {
        return cardStatus();
    }

    public String readBlock(int flag) {
        return readText(flag);
    }

    public String getResultPart(int index) {
        return readText(index);
    }

    public String getDeviceInfo() {
        return readNumber();
    }

    public byte[] readResponse() {
        return readPhoto();
    }

    /** "-3" when the terminal gives no identifying text. */
    public String getCardSerial(ReaderDevice readerDevice) {
        String id = readerId(readerDevice);
        return id.isEmpty() ? "-3" : id;
    }

    public String getCardData(ReaderDevice readerDevice) {
        return readerName(readerDevice);
    }

    public int executeCommand(int[] cmd, String[] data) {
        return protocolAndAtr(cmd, data);
    }

    public int initialize() {
        return endCardOperation();
    }

    /** Closes the card and lets the terminal manager drop the terminal. */
    public int disconnect() {
        if (manager != null && device != null) {
            manager.disconnect(device.getCardTerminal());
        }
        return closeReader();
    }
}
