/*
 * ReaderLib's classic Bluetooth driver: a reader reached through BluetoothReader (see ReaderDriver).
 */
package reader;

import android.app.Activity;

public class BluetoothDriver extends ReaderDriver {
    public BluetoothDriver(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }
}
