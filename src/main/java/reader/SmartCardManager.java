/*
 * ReaderLib's ACS driver: a terminal found by the ACS terminal manager, kept open by ReaderLib's
 * keep-alive through reconnect (see ReaderDriver).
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

    /** "-3" when the terminal gives no identifying text. */
    @Override
    public String readerId(ReaderDevice readerDevice) {
        String id = super.readerId(readerDevice);
        return id.isEmpty() ? "-3" : id;
    }

    /** Closes the card and lets the terminal manager drop the terminal. */
    public int disconnect() {
        if (manager != null && device != null) {
            manager.disconnect(device.getCardTerminal());
        }
        return closeReader();
    }
}
