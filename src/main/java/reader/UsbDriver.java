/*
 * ReaderLib's USB driver: a CCID reader reached through its UsbDevice (see ReaderDriver).
 */
package reader;

import android.app.Activity;

public class UsbDriver extends ReaderDriver {
    public UsbDriver(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey);
    }

    public int connect(ReaderDevice readerDevice, int mode) {
        readerMode = mode;
        return openReader(readerDevice);
    }

    public boolean isAvailable() {
        return card != null && card.isReady();
    }
}
