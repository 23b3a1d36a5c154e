/*
 * The host's part of a run of the demo under Robolectric: it attaches the stand-in readers of
 * stubs/ (a USB CCID reader through Robolectric's USB manager, a classic Bluetooth and a BLE
 * FTReader reader found by discovery, an ACS terminal among the bonded devices, each holding a
 * simulated Thai ID card), grants the permissions a user would, points the licence setting at
 * the refusing licence server, and pumps the worker and main loopers after each click, sending
 * the discovery broadcasts the Bluetooth stack would.
 */
package rd.NADemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import licence.LicenceServer;
import sim.CcidReader;
import sim.ShadowCcidConnection;
import sim.ThaiIdCard;
import reader.FirmwareUpdater;
import res.ViewIds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class DemoHost implements AutoCloseable {
    public static final String CLASSIC_NAME = "FT301_0A1B2C";
    public static final String BLE_NAME = "FT301BLE_3D4E5F";
    public static final String ACS_NAME = "ACR1255U-J1 6A7B8C";

    public final Application app = RuntimeEnvironment.getApplication();
    public final CcidReader usbReader = new CcidReader(new ThaiIdCard(), false, "SIM0001");
    public final UsbDevice usbDevice;
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice classic = device("00:11:22:0A:1B:2C", CLASSIC_NAME, BluetoothDevice.DEVICE_TYPE_CLASSIC);
    public final BluetoothDevice ble = device("00:11:22:3D:4E:5F", BLE_NAME, BluetoothDevice.DEVICE_TYPE_LE);
    public final BluetoothDevice acs = device("00:11:22:6A:7B:8C", ACS_NAME, BluetoothDevice.DEVICE_TYPE_LE);
    public final LicenceServer licence;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private boolean discovering = false;

    public DemoHost() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        usbDevice = usbDevice("/dev/bus/usb/001/002", usbReader);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(classic, acs)));
        licence = new LicenceServer();
        System.setProperty(FirmwareUpdater.URL_SETTING, licence.url());
    }

    /** A CCID reader with bulk endpoints, attached with permission. */
    public UsbDevice usbDevice(String name, CcidReader reader) {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        ccid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x82, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {ccid});
        UsbDevice device = new UsbDevice.Builder(name, CcidReader.VENDOR_ID, CcidReader.PRODUCT_ID, 0, 0, 0,
                CcidReader.MANUFACTURER, CcidReader.PRODUCT, "1.00", new UsbConfiguration[] {configuration},
                reader.serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return reader.serial;
                    }
                });
        ShadowCcidConnection.readers.put(name, reader);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** Creates and resumes MainActivity and lets it open the library. */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Clicks the button whose label, without spaces and in any case, is label; then settles. */
    public void click(String label) {
        Button button = find(activity.getWindow().getDecorView(), label.replace(" ", ""));
        if (button == null) {
            throw new IllegalArgumentException("no button " + label);
        }
        button.performClick();
        settle();
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().replace(" ", "").equalsIgnoreCase(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the worker and the main looper, and the main clock on in half seconds, until the
     * command has answered (the buttons are enabled again), for 60 seconds of the clock at most.
     */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int step = 0; step < 120; step++) {
            shadowOf(activity.workerThread.getLooper()).idle();
            main.idle();
            if (adapter.isDiscovering() != discovering) {
                discovering = !discovering;
                if (discovering) {
                    broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
                    broadcast(BluetoothDevice.ACTION_FOUND, classic);
                    broadcast(BluetoothDevice.ACTION_FOUND, ble);
                } else {
                    broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
                }
                continue;
            }
            if (activity.getReaderListButton.isEnabled() && main.isIdle()) {
                return;
            }
            main.idleFor(Duration.ofMillis(500));
        }
    }

    private void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String log() {
        return ((TextView) activity.findViewById(ViewIds.logText)).getText().toString();
    }

    @Override
    public void close() {
        licence.close();
        System.clearProperty(FirmwareUpdater.URL_SETTING);
    }
}
