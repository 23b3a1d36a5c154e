/*
 * Host part for the simulated USB reader: Robolectric's UsbDeviceConnection can't answer bulk
 * transfers or give descriptors, so this shadow hands them to the sim.CcidReader attached to the
 * connection's UsbDevice.
 */
package sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * readers is static, so every connection in the JVM looks up its reader here by the UsbDevice's
 * name, and entries stay until they are removed.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCcidConnection {
    /** The simulated readers by USB device name. */
    public static final Map<String, CcidReader> readers = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    private CcidReader reader() {
        // The platform class keeps its device in the private field mDevice, which is read by
        // reflection; a device with no registered reader gives null.
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return readers.get(device.getDeviceName());
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        CcidReader reader = reader();
        return reader == null ? null : reader.rawDescriptors();
    }

    /** Answers GET_DESCRIPTOR for string descriptors only. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        CcidReader reader = reader();
        // 0x80 is a standard device-to-host request, 6 is GET_DESCRIPTOR, and a high value byte of
        // 3 asks for a string descriptor; for example, value 0x0302 asks for string index 2.
        byte[] descriptor = reader == null || requestType != 0x80 || request != 6 || value >> 8 != 3
                ? null : reader.stringDescriptor(value & 0xFF);
        if (descriptor == null) {
            return -1;
        }
        // Copies at most length bytes: a 30-byte descriptor asked with length 255 returns 30.
        int n = Math.min(length, descriptor.length);
        System.arraycopy(descriptor, 0, buffer, 0, n);
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (length < 0 || length > buffer.length) {
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        }
        CcidReader reader = reader();
        if (reader == null) {
            return -1;
        }
        // OUT sends the whole buffer to the reader and reports length as sent; IN returns however
        // many bytes reader.read supplies.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reader.write(buffer, length);
            return length;
        }
        return reader.read(buffer, length);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Claiming succeeds only when a simulated reader is attached to the device.
        return reader() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }
}
