/*
 * The transport of a CardReader2 connection, which CardReader.connect checks before verifying a
 * reader's key.
 */
package reader;

public enum DeviceType {
    BT_DEVICE,
    USB_DEVICE,
    BTLE_DEVICE,
    ACS_DEVICE
}
