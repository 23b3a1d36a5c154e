/*
 * ReaderLib's BLE driver: a reader reached through BluetoothReader, kept open by ReaderLib's
 * keep-alive through reconnect (see ReaderDriver).
 */
package reader;

import android.app.Activity;

public class BluetoothLink extends ReaderDriver {
    public BluetoothLink(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }
}
