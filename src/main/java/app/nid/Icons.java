/*
 * Transport icons of the reader picker rows, over the R class that aapt generates.
 */
package app.nid;

import rd.NADemo.R;

public final class Icons {
    public static final int usb = R.drawable.ic_usb;
    public static final int bluetooth = R.drawable.ic_bluetooth;
    public static final int ble = R.drawable.ic_ble;
}
