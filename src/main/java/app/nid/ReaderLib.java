/*
 * Discovers smart-card readers over USB, Bluetooth classic, Bluetooth LE and Bluetooth smart-card
 * terminals, lists them in a picker dialog or hands the list to a RecordListener, then connects to
 * one reader and routes every read or query to the matching static driver. initialize builds the
 * drivers, the dialog and the broadcast receiver; startScan fills the parallel lists knownReaders
 * and listItems; publishReaders copies them into orderedReaders, which connectReader searches.
 * Once connected, driverType and selectedReader select the driver for all read calls, and
 * sessionActive keeps background keep-alive threads running. Call setCallback first, then
 * initialize, wait for onEnd(0), then scan, connect and read. Results come back through callback
 * methods as codes, with negative values for errors.
 */
package app.nid;

import reader.CodedText;
import reader.BluetoothLink;
import reader.BluetoothDriver;
import reader.DictionaryFile;
import reader.FirmwareUpdater;
import reader.LicenseConfig;
import reader.ReaderDevice;
import reader.RecordListener;
import reader.SmartCardManager;
import reader.UsbDriver;
import reader.VersionInfo;

import compat.PermissionHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.acs.smartcardio.BluetoothSmartCard;
import com.acs.smartcardio.BluetoothTerminalManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance holds all scan, dialog and connection state. The driver fields are static, so every
 * instance shares whichever drivers the latest initialize created.
 */
public class ReaderLib {
    /**
     * Static driver slots indexed in practice by driverType: usbDriver for 1, btDriver for 2,
     * bleDriver for 3, acsDriver for 4. Each initialize call replaces all four, and the keep-alive
     * threads reach the BLE and terminal drivers through the static getters.
     */
    public static UsbDriver usbDriver = null;
    public static BluetoothDriver btDriver = null;
    public static BluetoothLink bleDriver = null;
    public static SmartCardManager acsDriver = null;
    /**
     * Formats the data-file date into the "yyyy-MM-dd" part of the string built by getVersionInfo.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public final Activity activity;
    public final String tag = "Lib";
    /**
     * Replaced with a fresh Handler by startScan and startTerminalScan; the dialog buttons and the
     * dismiss listener read this field when they run, so they clear whichever handler is current
     * at that moment.
     */
    public Handler handler = new Handler();
    /**
     * Holds either stopScanTask or discoveryTask. startTerminalScan posts it after its timeout,
     * and stopDiscovery starts a second terminal scan that reuses it, which is how a combined scan
     * moves from one stage to the next.
     */
    public Runnable pendingTask = null;
    /**
     * Parallel to listItems: the entry at index i is the reader shown in row i of the dialog, and
     * the dialog click handler indexes this list by row position. Every add here has a matching
     * add to listItems at the same index.
     */
    public final ArrayList knownReaders = new ArrayList();
    /**
     * Only appended to, by publishReaders; connectReader searches it and keeps the last entry
     * whose key matches, so a reader must have been published before it can be connected.
     */
    public final ArrayList orderedReaders = new ArrayList();
    public BluetoothAdapter btAdapter;
    public ReaderDevice selectedReader = null;
    public final BluetoothTerminalManager terminalManager;
    public final TerminalFactory terminalFactory;
    public ArrayAdapter deviceAdapter;
    public ArrayList listItems;
    public AlertDialog dialog;
    public TextView statusText;
    public ProgressBar progressBar;
    public TextView refreshButton;
    public final UsbManager usbManager;
    public boolean noUsbFound = false;
    public RecordListener callback;
    public LicenseConfig settings;
    /**
     * Last mode passed to scanWithMode, reused by the dialog's refresh button so a refresh repeats
     * the same kind of scan.
     */
    public int lastScanMode;
    /**
     * Transport flags that startScan resets to false and then sets from the mode bits; the
     * broadcast receiver and the scan tasks read them to decide which found devices to accept.
     */
    public boolean scanUsb = false;
    public boolean scanClassic = false;
    public boolean scanLe = false;
    public boolean scanSmartCards;
    public boolean scanAcs = false;
    /**
     * Reset to false by every startScan; when true, the discovery paths restart discovery up to 10
     * times while idle stays false.
     */
    public boolean retryDiscovery = false;
    /**
     * Either 0 or 1, as enforced by setReaderMode, and passed to the USB driver's connect call.
     */
    public int readerMode = 0;
    /**
     * Taken from mode bit 0x80; when true, results go to the picker dialog and are published only
     * when the dialog is dismissed.
     */
    public boolean dialogMode = false;
    /**
     * Taken from mode bit 0x40; when true, the first reader found ends the scan and is published
     * without the user choosing.
     */
    public boolean autoConnect = false;
    public final String appId;
    public String appKey;
    /**
     * True while a Bluetooth LE or terminal session is open; the keep-alive threads loop on it and
     * stop after their current sleep once it turns false.
     */
    public boolean sessionActive = false;
    /**
     * Connection kind of the open reader: 0 none, 1 USB, 2 Bluetooth classic, 3 Bluetooth LE, 4
     * smart-card terminal, as assigned in connectReader. Every read method dispatches on it, and
     * resetState uses it to choose which driver to close.
     */
    public int driverType = 0;
    /**
     * Cleared by startScan and set again when a result is settled or the dialog closes; the retry
     * loops in the discovery paths stop as soon as it is true.
     */
    public boolean idle = true;
    /**
     * Tracks whether a Bluetooth discovery may be running. stopDiscovery acts only while it is
     * true, so calling stopDiscovery again does not cancel twice or start a second terminal scan.
     */
    public boolean discovering = false;
    /**
     * Guards the ACTION_DISCOVERY_FINISHED handler so that one discovery round is handled once,
     * even if the broadcast arrives again.
     */
    public boolean discoveryDone = false;
    /**
     * Unique key of the connected reader, or "" when none is connected. connectReader compares a
     * new reader against it, and the ACL-disconnect handler compares the disconnected device's
     * name against it.
     */
    public String selectedName = "";
    public boolean initialized = false;
    /**
     * Devices and terminals already added during the current scan; startScan replaces both lists,
     * so duplicates are filtered within one scan only.
     */
    public ArrayList seenBtDevices = new ArrayList();
    public ArrayList seenTerminals = new ArrayList();
    /**
     * Key of the reader the user picked in the dialog; publishReaders places the matching reader
     * first. startScan resets it to "".
     */
    public String preferredReader = "";
    /**
     * Set once the scan has a settled outcome (auto-connect match, Close, Cancel or dismissal).
     * While true, no new discovery starts and the refresh button stays hidden.
     */
    public boolean resultReady = false;
    /**
     * Set for the duration of driver calls; the keep-alive threads skip their reconnect while it
     * is true so they do not run alongside a read.
     */
    public boolean busy = false;
    /**
     * Set only by the dialog's Cancel button and cleared by the next scan; while true,
     * publishReaders reports an empty list with count 0.
     */
    public boolean cancelled = false;

    /**
     * Posted 12000 ms after each startDiscovery. It cancels through the adapter directly rather
     * than through stopDiscovery, so the discovering flag and any follow-up terminal scan are left
     * to the ACTION_DISCOVERY_FINISHED handler that the cancellation triggers.
     */
    public final Runnable discoveryTimeout = new Runnable() {
        @Override
        public void run() {
            btAdapter.cancelDiscovery();
        }
    };

    /**
     * Final stage of any scan that includes smart-card terminals: posted after the last terminal
     * scan times out, it stops that scan, publishes or updates the dialog, and then picks up late
     * USB readers.
     */
    public final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            terminalManager.stopScan();
            Log.d(tag, "stopScanACS");
            // Publishes in non-dialog mode unless an auto-connect match has already published.
            // Trace: autoConnect false publishes; autoConnect true with nothing seen publishes an
            // empty or USB-only list; autoConnect true with a device or terminal seen skips this,
            // because the match handler already published.
            if (!dialogMode && (autoConnect && seenBtDevices.size() == 0 && seenTerminals.size() == 0 || !autoConnect)) {
                publishReaders();
            }
            if (dialogMode) {
                if (knownReaders.size() > 0) {
                    statusText.setText("Please select a reader.");
                } else {
                    statusText.setText("Reader not found.");
                }
                // Overrides the status text when terminals were wanted, nothing was found and GPS
                // is off, since the terminal scan depends on location being enabled.
                if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                    statusText.setText("Please turn Location (GPS) on.");
                    statusText.setTextColor(Color.BLACK);
                }
                progressBar.setVisibility(View.INVISIBLE);
                // The refresh button appears only when no result has been settled, so a finished
                // auto-connect or closed dialog does not offer a rescan.
                if (!resultReady) {
                    refreshButton.setVisibility(View.VISIBLE);
                } else {
                    refreshButton.setVisibility(View.INVISIBLE);
                }
            }
            // Run last so USB readers attached during the wireless scan still reach the list, and
            // in USB-only runs still trigger publishing.
            refreshUsbReaders();
        }
    };

    /**
     * Registered by initialize for Bluetooth discovery, ACL connection and USB detach broadcasts.
     * It adds found readers to the lists during a scan and resets the connection when the
     * connected reader goes away.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // Marks discovery as running even if the STARTED broadcast was missed, so that
                    // a later stopDiscovery still cancels it.
                    case BluetoothDevice.ACTION_FOUND: {
                        Log.d(tag, "ACTION_FOUND");
                        discovering = true;
                        BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A device that reports no name is labelled "UnknownDevice"; that label
                        // lacks "FT", so such a device is never added.
                        String name = found.getName();
                        if (name == null) {
                            name = "UnknownDevice";
                        }
                        // The connected reader was already re-added by startScan when still
                        // reachable, so finding it again here would duplicate it.
                        if (selectedReader != null && selectedReader.readDeviceName().compareTo(name) == 0) {
                            return;
                        }
                        // Only devices whose name contains "FT" and that were not seen earlier in
                        // this scan are considered.
                        if (!seenBtDevices.contains(found) && name.contains("FT")) {
                            // Type 1 is BluetoothDevice.DEVICE_TYPE_CLASSIC. Such a device is
                            // accepted only when classic scanning is on and it is either bonded
                            // (bond state 12 is BOND_BONDED) or its name is listed in the bond XML
                            // file.
                            if (found.getType() == 1) {
                                if (!scanClassic || found.getBondState() != 12 && !isBondedInXml(name)) {
                                    return;
                                }
                                ReaderDevice rec = null;
                                // The name was already checked for "FT" above, so this record is
                                // always created here.
                                if (name.contains("FT")) {
                                    rec = new ReaderDevice(found, 2, appId, appKey);
                                }
                                knownReaders.add(rec);
                                CodedText label = new CodedText(Icons.bluetooth, rec.getUniqueKey());
                                // The label goes straight into the adapter's backing list; the
                                // change is announced with notifyDataSetChanged on the UI thread,
                                // because the adapter's views belong to that thread.
                                deviceAdapter.setNotifyOnChange(false);
                                listItems.add(label);
                                deviceAdapter.setNotifyOnChange(true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else if (found.getType() == 2) {
                                // Type 2 is DEVICE_TYPE_LE. LE devices need no bond and become
                                // connection type 3 when LE scanning is on.
                                if (!scanLe) {
                                    return;
                                }
                                ReaderDevice rdb = new ReaderDevice(found, 3, appId, appKey);
                                knownReaders.add(rdb);
                                CodedText label = new CodedText(Icons.ble, rdb.getUniqueKey());
                                deviceAdapter.setNotifyOnChange(false);
                                listItems.add(label);
                                deviceAdapter.setNotifyOnChange(true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                // Any remaining type other than 3 (DEVICE_TYPE_DUAL) is ignored.
                                // Dual-mode devices go through the same bond check as classic ones
                                // and are stored as connection type 2.
                                if (found.getType() != 3 || !scanClassic) {
                                    return;
                                }
                                if (found.getBondState() != 12 && !isBondedInXml(name)) {
                                    return;
                                }
                                ReaderDevice db = null;
                                if (name.contains("FT")) {
                                    db = new ReaderDevice(found, 2, appId, appKey);
                                }
                                knownReaders.add(db);
                                CodedText label = new CodedText(Icons.bluetooth, db.getUniqueKey());
                                deviceAdapter.setNotifyOnChange(false);
                                listItems.add(label);
                                deviceAdapter.setNotifyOnChange(true);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            // Recorded only after a successful add, so a device rejected by the
                            // mode or bond checks can still be accepted by a later broadcast.
                            seenBtDevices.add(found);
                            // With auto-connect, the first accepted device ends the scan. In
                            // dialog mode the dialog closes after 500 ms and its dismiss listener
                            // publishes; otherwise the list is published right away.
                            if (autoConnect) {
                                // When smart cards are also wanted, stopDiscovery starts a
                                // terminal scan with the current pendingTask, so terminals can
                                // still be collected after this match.
                                stopDiscovery();
                                resultReady = true;
                                if (dialogMode) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (dialogMode && dialog != null) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }, 500);
                                } else {
                                    publishReaders();
                                }
                                idle = true;
                            }
                        }
                        break;
                    }
                    // A new discovery round clears discoveryDone so that its FINISHED broadcast is
                    // handled.
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                        Log.d(tag, "ACTION_DISCOVERY_STARTED");
                        discoveryDone = false;
                        discovering = true;
                        break;
                    }
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                        Log.d(tag, "ACTION_DISCOVERY_FINISHED");
                        // Discovery can finish through the timeout, a cancel or the adapter
                        // itself; only the first FINISHED broadcast of a round is processed.
                        if (discoveryDone) {
                            return;
                        }
                        discoveryDone = true;
                        refreshUsbReaders();
                        // Without smart-card scanning the run ends here: publish in non-dialog
                        // mode unless an auto-connect match already did, or show the result in the
                        // dialog.
                        if (!scanSmartCards) {
                            if (!dialogMode && (autoConnect && seenBtDevices.size() == 0 || !autoConnect)) {
                                publishReaders();
                            }
                            if (dialogMode) {
                                if (knownReaders.size() > 0) {
                                    statusText.setText("Please select a reader.");
                                } else {
                                    statusText.setText("Reader not found.");
                                }
                                if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                                    statusText.setText("Please turn Location (GPS) on.");
                                    statusText.setTextColor(Color.BLACK);
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                                if (!resultReady) {
                                    refreshButton.setVisibility(View.VISIBLE);
                                } else {
                                    refreshButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            // With smart cards, the run continues with a terminal scan:
                            // stopScanTask becomes the pending task, and stopDiscovery starts a
                            // 3000 ms terminal scan that ends with it. Once a result is settled,
                            // the earlier pending task is kept.
                            if (!resultReady) {
                                pendingTask = stopScanTask;
                            }
                            // stopDiscovery acts only while discovering is true, so the follow-up
                            // terminal scan starts once per round.
                            if (discovering) {
                                stopDiscovery();
                            }
                        }
                        break;
                    }
                    case BluetoothDevice.ACTION_ACL_CONNECTED: {
                        Log.d(tag, "ACTION_ACL_CONNECTED");
                        break;
                    }
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                        Log.d(tag, "ACTION_ACL_DISCONNECTED");
                        // Reset happens only when the disconnected device's name equals
                        // selectedName; a null device, a null name or another device leaves the
                        // connection alone.
                        BluetoothDevice discon = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (discon == null || discon.getName() == null || discon.getName().compareTo(selectedName) != 0) {
                            return;
                        }
                        resetState();
                        break;
                    }
                    case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                        UsbDevice usbLost = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Detach resets state only when the removed device has the same device
                        // name as the connected USB reader; any other USB device is ignored.
                        if (usbLost != null && usbLost.getDeviceName() != null && selectedReader != null
                                && selectedReader.getUsbDevice() != null
                                && usbLost.getDeviceName().compareTo(selectedReader.getUsbDevice().getDeviceName()) == 0) {
                            resetState();
                        }
                        break;
                    }

                }
            }
        }
    };

    /**
     * Second stage of a combined Bluetooth plus smart-card scan: posted after the first 3000 ms
     * terminal scan, it starts Bluetooth discovery with a 12000 ms timeout, then stops the
     * terminal scan and checks USB. The FINISHED broadcast later sets up the last terminal scan
     * and stopScanTask.
     */
    public final Runnable discoveryTask = new Runnable() {
        @Override
        public void run() {
            boolean found = false;
            if (scanClassic || scanLe) {
                if (retryDiscovery) {
                    int attempts = 0;
                    // Each attempt cancels and restarts discovery and posts another timeout; the
                    // loop ends after 10 attempts or once idle turns true.
                    while (attempts < 10 && !idle) {
                        if (btAdapter.isEnabled() && !resultReady) {
                            stopDiscovery();
                            found = btAdapter.startDiscovery();
                            Log.d(tag, "startDiscoveryBT");
                            // Posted on a fresh Handler, not the handler field, so the removals
                            // that the dialog buttons make through the field do not cancel this
                            // timeout.
                            new Handler().postDelayed(discoveryTimeout, 12000);
                        }
                        attempts += 1;
                    }
                } else if (btAdapter.isEnabled() && !resultReady) {
                    found = btAdapter.startDiscovery();
                    Log.d(tag, "startDiscoveryBT");
                    new Handler().postDelayed(discoveryTimeout, 12000);
                }
                // startDiscovery returned false (or discovery was never started because the
                // adapter was off or a result was already settled); the dialog then shows the
                // location hint, and non-dialog mode gets no report from this task.
                if (!found) {
                    if (dialogMode) {
                        // On SDK 28 and below the hint appears only when readers are already
                        // listed or when GPS is off with nothing found. On newer SDKs it is always
                        // shown, in black when readers are listed or USB is being scanned, and in
                        // red otherwise.
                        final int SDK_INT = Build.VERSION.SDK_INT;
                        if (SDK_INT <= 28) {
                            if (knownReaders.size() > 0) {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.BLACK);
                            }
                            if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.BLACK);
                            }
                        } else if (knownReaders.size() > 0) {
                            statusText.setText("Please turn Location (GPS) on.");
                            statusText.setTextColor(Color.BLACK);
                        } else if (scanUsb) {
                            statusText.setText("Please turn Location (GPS) on.");
                            statusText.setTextColor(Color.BLACK);
                        } else {
                            statusText.setText("Please turn Location (GPS) on.");
                            statusText.setTextColor(Color.RED);
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        if (!resultReady) {
                            refreshButton.setVisibility(View.VISIBLE);
                        } else {
                            refreshButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // Stops the terminal scan in every case, so only Bluetooth discovery runs until its
            // FINISHED broadcast.
            terminalManager.stopScan();
            Log.d(tag, "stopScanACS");
            refreshUsbReaders();
        }
    };

    /**
     * Stores the app credentials and gets the USB service and the Bluetooth terminal manager and
     * factory. The dialog, the adapter and the broadcast receiver are created later, in
     * initialize, so most methods need initialize to finish first.
     */
    public ReaderLib(Activity act, String appId, String appKey) {
        activity = act;
        this.appId = appId;
        this.appKey = appKey;
        usbManager = (UsbManager) activity.getApplicationContext().getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        terminalManager = BluetoothSmartCard.getInstance(activity).getManager();
        terminalFactory = BluetoothSmartCard.getInstance(activity).getFactory();
    }

    /**
     * Calls BluetoothDevice's non-public isConnected method by reflection. Any failure, including
     * a missing method, becomes an IllegalStateException that propagates out of startScan to its
     * caller.
     */
    public static boolean isDeviceConnected(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("isConnected", null);
            return (boolean) m.invoke(device, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the 16-byte MD5 digest of the input's bytes in the platform default charset, or null
     * when MD5 is unavailable; readDigest maps that null to -3.
     */
    public static byte[] md5Bytes(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static BluetoothLink getBleDriver() {
        return bleDriver;
    }

    public static SmartCardManager getAcsDriver() {
        return acsDriver;
    }

    /**
     * Builds lowercase hex two characters per byte: the 0xFF mask removes sign extension and the
     * loop pads single digits. Example: byte -1 becomes 0xFF and gives "ff", byte 10 gives "a" and
     * is padded to "0a", so 16 bytes always yield 32 characters. Returns "" if MD5 is unavailable.
     */
    public static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte d : digest) {
                StringBuilder part = new StringBuilder(Integer.toHexString(Byte.valueOf(d).intValue() & 0xFF));
                while (part.length() < 2) {
                    part.insert(0, "0");
                }
                hex.append(part);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Loads license settings, decides from the path whether a data file is used, creates the four
     * drivers, and then builds the adapter, the dialog and the receiver on the UI thread. It
     * returns 0 before that UI work runs; initialized turns true and onEnd(0) arrives only
     * afterwards, so callers should wait for onEnd(0) before scanning.
     */
    public int initialize(String path) {
        try {
            settings = LicenseConfig.getInstance(appId, appKey);
            // For appId "CA" with allowed[1] set, a current date after the start date ends
            // initialization with onEnd(-99) and a return of 0, leaving the drivers uncreated.
            if (appId.compareTo("CA") == 0 && settings.getAllowed()[1]) {
                if (new Date().after(settings.getStartDate())) {
                    callback.onEnd(-99);
                    return 0;
                }
            }
            // An empty path or one starting with "V:" means no data file is used; any other path
            // is treated as a data-file path and is checked below.
            if (path.length() == 0) {
                settings.setVerified(false);
            } else {
                if (path.startsWith("V:")) {
                    settings.setVerified(false);
                } else {
                    settings.setVerified(true);
                }
            }
            if (settings.isVerified()) {
                File fi = new File(path).getParentFile();
                // A non-zero result means the storage permission is not granted; only then must
                // the file's parent directory itself be writable, or initialization ends with
                // onEnd(-31).
                if (PermissionHelper.checkPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    if (!fi.canWrite()) {
                        callback.onEnd(-31);
                        return 0;
                    }
                }
            }
            if (settings.isVerified()) {
                final File file = new File(path);
                // A verified path must name an existing file, otherwise onEnd(-12).
                if (!file.exists()) {
                    callback.onEnd(-12);
                    return 0;
                }
                // Splits the path into a base directory and a file name. Trace:
                // "/sdcard/app/data.bin" splits into "", "sdcard", "app", "data.bin"; the data
                // file becomes "/data.bin" and the base path "/sdcard/app", because the empty
                // first element is skipped.
                String[] arrPath = path.split("/");
                settings.setDataFile("/" + arrPath[arrPath.length - 1]);
                StringBuilder basePath = new StringBuilder();
                for (int i = 0; i < arrPath.length - 1; i++) {
                    if (i != 0 || arrPath[i].compareTo("") != 0) {
                        basePath.append("/").append(arrPath[i]);
                    }
                }
                settings.setBasePath(basePath.toString());
                // For appId "CA" with allowed[3] set, a firmware version check runs during
                // initialization; its result is not used here.
                if (appId.compareTo("CA") == 0 && settings.getAllowed()[3]) {
                    FirmwareUpdater firmwareUpdater = new FirmwareUpdater(activity, appId, appKey);
                    firmwareUpdater.checkVersion();
                }
            } else {
                settings.setDataFile("");
                settings.setBasePath("");
            }
            // All four drivers are recreated on every call and stored in the static fields,
            // replacing the ones any earlier initialize created.
            usbDriver = new UsbDriver(activity, appId, appKey);
            btDriver = new BluetoothDriver(activity, appId, appKey);
            bleDriver = new BluetoothLink(activity, appId, appKey);
            acsDriver = new SmartCardManager(activity, appId, appKey);
            // The list must exist before the adapter is built on the UI thread, and startScan
            // clears it in place, so the adapter keeps pointing at the same list object.
            listItems = new ArrayList();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Renders each row as an icon and text taken from a CodedText: getCode gives
                    // the image resource and getText the label. Inflated rows store a ViewHolder
                    // in their tag so recycled rows skip the view lookups.
                    deviceAdapter = new ArrayAdapter<CodedText>(activity, Layouts.readerItem, listItems) {
                        private class ViewHolder {
                            ImageView icon;
                            TextView label;
                        }

                        ViewHolder holder;

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            CodedText item = getItem(position);
                            if (convertView == null) {
                                if (mInflater != null) {
                                    convertView = mInflater.inflate(Layouts.readerItem, null);
                                }
                                holder = new ViewHolder();
                                if (convertView != null) {
                                    holder.icon = (ImageView) convertView.findViewById(ViewIds.icon);
                                    holder.label = (TextView) convertView.findViewById(ViewIds.label);
                                    convertView.setTag(holder);
                                }
                            } else {
                                // A recycled row brings its own holder from the tag; the holder
                                // field is overwritten on every call, so it is only valid for the
                                // current row.
                                holder = (ViewHolder) convertView.getTag();
                            }
                            if (item != null) {
                                holder.label.setText(item.getText());
                                holder.icon.setImageResource(item.getCode());
                            }
                            return convertView;
                        }
                    };
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity, Styles.dialog);
                    View titleView = activity.getLayoutInflater().inflate(Layouts.dialogTitle, null);
                    statusText = (TextView) titleView.findViewById(ViewIds.status);
                    progressBar = (ProgressBar) titleView.findViewById(ViewIds.progress);
                    refreshButton = (TextView) titleView.findViewById(ViewIds.refresh);
                    // Refresh repeats the last scan mode; startScan clears the lists and timers
                    // before it starts again.
                    refreshButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startScan(lastScanMode);
                        }
                    });
                    adb.setCustomTitle(titleView);
                    // The clicked row position indexes knownReaders, which relies on both lists
                    // being filled in step. The pick becomes preferredReader, and the dismissal
                    // that follows publishes the list with that reader first.
                    adb.setAdapter(deviceAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            ReaderDevice spk = (ReaderDevice) knownReaders.get(position);
                            preferredReader = spk.getUniqueKey();
                            idle = true;
                            stopDiscovery();
                        }
                    });
                    dialog = adb.create();
                    dialog.setCancelable(false);
                    // Close keeps what was found: it settles the scan, stops discovery and every
                    // pending timer and the terminal scan, and the dismiss listener then publishes
                    // the current list.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            resultReady = true;
                            idle = true;
                            stopDiscovery();
                            handler.removeCallbacksAndMessages(null);
                            handler.removeCallbacks(discoveryTimeout);
                            handler.removeCallbacks(pendingTask);
                            terminalManager.stopScan();
                            Log.d(tag, "stopScanACS");
                        }
                    });
                    // Cancel does the same as Close but first sets cancelled, so the dismissal
                    // publishes an empty list with count 0.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelled = true;
                            resultReady = true;
                            idle = true;
                            stopDiscovery();
                            handler.removeCallbacksAndMessages(null);
                            handler.removeCallbacks(discoveryTimeout);
                            handler.removeCallbacks(pendingTask);
                            terminalManager.stopScan();
                            Log.d(tag, "stopScanACS");
                        }
                    });
                    // Runs on every dismissal, whether from a row pick, a button, or the 500 ms
                    // auto-connect dismiss. In dialog mode this listener is what publishes the
                    // list, so stopping everything first keeps late broadcasts from adding readers
                    // after publication.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            resultReady = true;
                            stopDiscovery();
                            handler.removeCallbacksAndMessages(null);
                            handler.removeCallbacks(discoveryTimeout);
                            handler.removeCallbacks(pendingTask);
                            terminalManager.stopScan();
                            Log.d(tag, "stopScanACS");
                            publishReaders();
                        }
                    });
                    // Styles both buttons once the dialog is on screen and refreshes the rows,
                    // since readers may have been added before the dialog became visible.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            b.setAllCaps(false);
                            b.setTextSize(16);
                            b.setTypeface(Typeface.SANS_SERIF);
                            b.setTextColor(Color.parseColor("#FF008577"));
                            Button c = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            c.setAllCaps(false);
                            c.setTextSize(16);
                            c.setTypeface(Typeface.SANS_SERIF);
                            c.setTextColor(Color.parseColor("#FF008577"));
                            deviceAdapter.setNotifyOnChange(true);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    });
                    // The receiver is registered with the application context so it outlives the
                    // activity. From TIRAMISU on, the exported flag must be passed explicitly.
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                    // A second initialize replaces the registration of the first.
                    if (initialized) {
                        activity.getApplicationContext().unregisterReceiver(receiver);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        activity.getApplicationContext().registerReceiver(receiver, filter);
                    }
                    // Only here does initialized become true; an exception thrown inside this
                    // UI-thread block is not caught by the surrounding try, so onEnd(0) would then
                    // never arrive.
                    initialized = true;
                    callback.onEnd(0);
                }
            });
            return 0;
        } catch (Exception ex) {
            // Failures before the UI step, such as a license or driver construction error, report
            // onEnd(-1) and return -1.
            callback.onEnd(-1);
            return -1;
        }
    }

    /**
     * Stops Bluetooth discovery only if it is marked as running. With smart-card scanning on, it
     * then starts a 3000 ms terminal scan that ends with pendingTask, which is how discovery hands
     * over to the terminal stage.
     */
    public final void stopDiscovery() {
        if (discovering) {
            discovering = false;
            btAdapter.cancelDiscovery();
            Log.d(tag, "cancelDiscoveryBT");
            if (scanSmartCards) {
                startTerminalScan(pendingTask, 3000);
            }
        }
    }

    /**
     * Accepts 0 or 1 and returns it; any other value returns -13 and leaves the current mode
     * unchanged.
     */
    public int setReaderMode(int readerMode) {
        if (readerMode != 0 && readerMode != 1) {
            return -13;
        }
        this.readerMode = readerMode;
        return readerMode;
    }

    /**
     * Installs the same Close, Cancel and dismiss behaviour as initialize again after the handler
     * field has been replaced; the listeners read the handler field when they run, so they clear
     * the current handler.
     */
    public final void attachDialogListeners(Handler h) {
        if (dialog != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    resultReady = true;
                    idle = true;
                    stopDiscovery();
                    handler.removeCallbacksAndMessages(null);
                    handler.removeCallbacks(discoveryTimeout);
                    handler.removeCallbacks(pendingTask);
                    terminalManager.stopScan();
                    Log.d(tag, "stopScanACS");
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelled = true;
                    resultReady = true;
                    idle = true;
                    stopDiscovery();
                    handler.removeCallbacksAndMessages(null);
                    handler.removeCallbacks(discoveryTimeout);
                    handler.removeCallbacks(pendingTask);
                    terminalManager.stopScan();
                    Log.d(tag, "stopScanACS");
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resultReady = true;
                    stopDiscovery();
                    handler.removeCallbacksAndMessages(null);
                    handler.removeCallbacks(discoveryTimeout);
                    handler.removeCallbacks(pendingTask);
                    terminalManager.stopScan();
                    Log.d(tag, "stopScanACS");
                    publishReaders();
                }
            });
        }
    }

    /**
     * Asks the active driver for a status value and maps it to a code: 3 becomes -16, 612 and -1
     * both become -3, and anything else passes through. Trace: a USB driver returning 1 gives 1; a
     * driver returning 3 gives -16. The read methods call this to turn a failed read into -3 or
     * -16.
     */
    public int getLastErrorCode() {
        this.busy = true;
        if (!this.initialized) {
            this.busy = false;
            return -10;
        }
        int driverType = this.driverType;
        int ret;
        int val = -3;
        if (driverType == 0) {
            this.busy = false;
            return -3;
        } else if (driverType == 1) {
            ret = usbDriver.cardStatus();
        } else if (driverType == 2) {
            ret = btDriver.cardStatus();
        } else if (driverType == 3) {
            ret = bleDriver.cardStatus();
        } else if (driverType != 4) {
            this.busy = false;
            return -3;
        } else {
            ret = acsDriver.cardStatus();
        }
        // The mapping to -16 happens before the 612/-1 check, so a raw 3 is never turned into -3.
        if (ret == 3) {
            ret = -16;
        }
        this.busy = false;
        if (ret != 612 && ret != -1) {
            val = ret;
        }
        return val;
    }

    /**
     * Returns the active driver's status value, falling back to getLastErrorCode for negative
     * values. For appId "CA" with allowed[1] and a date past the end date, it reports onEnd(-99)
     * and returns 0 without querying the reader.
     */
    public int readStatusCode() {
        this.busy = true;
        if (!this.initialized) {
            this.busy = false;
            return -10;
        }
        if (this.appId.compareTo("CA") == 0 && this.settings.getAllowed()[1] && new Date().after(this.settings.getEndDate())) {
            this.callback.onEnd(-99);
            return 0;
        }
        int driverType = this.driverType;
        if (driverType == 0) {
            this.busy = false;
            return -3;
        } else {
            int profile;
            if (driverType == 1) {
                profile = usbDriver.connectCard();
            } else if (driverType == 2) {
                profile = btDriver.connectCard();
            } else if (driverType == 3) {
                // The BLE driver's -16 is returned as it is. Any other negative value is checked
                // against getLastErrorCode: unless that is 1, the result is -17 when the last code
                // is -3 and Bluetooth is off, and -4 otherwise.
                int ret = bleDriver.connectCard();
                if (ret == -16) {
                    return -16;
                }
                if (ret < 0) {
                    int bit = getLastErrorCode();
                    if (bit != 1) {
                        if (bit == -3 && ((driverType = this.driverType) == 2 || driverType == 3) && !isBluetoothOn()) {
                            this.busy = false;
                            return -17;
                        }
                        this.busy = false;
                        return -4;
                    }
                }
                profile = ret;
            } else if (driverType == 4) {
                profile = acsDriver.connectCard();
            } else {
                this.busy = false;
                return -3;
            }
            // Generic negative handling. Trace: status -5 with last code -3 and the adapter off
            // for a Bluetooth reader gives -17; status -5 with last code -2 gives -2; status -1
            // with last code 1 gives -4; status -5 with last code 1 gives -5.
            if (profile < 0) {
                int bit = getLastErrorCode();
                if (bit != 1) {
                    if (bit == -3 && ((driverType = this.driverType) == 2 || driverType == 3) && !isBluetoothOn()) {
                        this.busy = false;
                        return -17;
                    }
                    this.busy = false;
                    return bit;
                } else if (profile == -1 || profile == -16) {
                    return -4;
                }
            }
            this.busy = false;
            return profile;
        }
    }

    /**
     * False before initialize has fetched the adapter, so callers treat an uninitialized library
     * as having Bluetooth off.
     */
    public final boolean isBluetoothOn() {
        if (this.btAdapter == null) {
            return false;
        }
        return this.btAdapter.isEnabled();
    }

    /**
     * Checks only the GPS provider; network-based location being on does not count.
     */
    public final boolean isGpsEnabled() {
        return ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Closes the active driver's connection with the same per-type calls as disconnectReader
     * (without the terminal case), ends the session's keep-alive, unregisters the receiver and
     * marks the library uninitialized. driverType and selectedReader keep their values.
     */
    public int deinitialize() {
        int driverType = this.driverType;
        if (driverType == 1) {
            usbDriver.endCardOperation();
            usbDriver.closeReader();
        } else if (driverType == 2) {
            btDriver.endCardOperation();
            btDriver.closeReader();
        } else if (driverType == 3) {
            bleDriver.endCardOperation();
            bleDriver.closeReader();
        }
        // Ends the keep-alive thread of a BLE or terminal session, and the broadcasts that
        // initialize asked for.
        this.sessionActive = false;
        if (initialized) {
            activity.getApplicationContext().unregisterReceiver(receiver);
        }
        initialized = false;
        return 0;
    }

    /**
     * Records the mode and runs startScan on the UI thread, because startScan updates dialog
     * views. It returns 0 at once; readers arrive later through onList, and a negative startScan
     * result is reported as onList(null, code).
     */
    public int scanWithMode(int scanMode) {
        try {
            if (initialized) {
                lastScanMode = scanMode;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        int record = startScan(lastScanMode);
                        if (record < 0) {
                            new ArrayList().clear();
                            callback.onList(null, record);
                        }
                        // Set after startScan returns, even when a discovery it started is still
                        // running; from then on, retry loops stop.
                        idle = true;
                    }
                });
                return 0;
            }
            // Before initialize has finished, the scan is refused with onList(null, -10).
            callback.onList(null, -10);
            return 0;
        } catch (Exception ex) {
            callback.onList(null, -1);
            return -1;
        }
    }

    // Mode bits: 1 USB, 2 Bluetooth classic, 4 BLE, 8 ACS terminals, 0x10 active scan, 0x40 auto pick, 0x80 picker dialog
    public final int startScan(int scanMode) {
        // Starts every scan from a clean state: stops the terminal scan, drops pending timers and
        // clears both lists and the preferred pick. Example mode 0xC1 is 0x80, 0x40 and 1, so a
        // USB-only scan with auto-pick in the dialog.
        terminalManager.stopScan();
        Log.d(tag, "stopScanACS");
        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(discoveryTimeout);
        handler.removeCallbacks(pendingTask);
        scanUsb = false;
        scanClassic = false;
        scanLe = false;
        scanSmartCards = false;
        scanAcs = false;
        retryDiscovery = false;
        statusText.setTextColor(Color.BLACK);
        knownReaders.clear();
        listItems.clear();
        deviceAdapter.notifyDataSetChanged();
        preferredReader = "";
        // Each wireless bit needs permissions: from Android S on, BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT, or -33; before that, ACCESS_FINE_LOCATION, or -32. A refusal returns
        // before later bits are read, after the lists have already been cleared.
        if ((scanMode & 1) != 0) {
            scanUsb = true;
        }
        if ((scanMode & 2) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionHelper.checkPermission(activity, "android.permission.BLUETOOTH_SCAN") != 0 || PermissionHelper.checkPermission(activity, "android.permission.BLUETOOTH_CONNECT") != 0) {
                    return -33;
                }
            } else if (PermissionHelper.checkPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                return -32;
            }
            scanClassic = true;
        }
        if ((scanMode & 4) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionHelper.checkPermission(activity, "android.permission.BLUETOOTH_SCAN") != 0 || PermissionHelper.checkPermission(activity, "android.permission.BLUETOOTH_CONNECT") != 0) {
                    return -33;
                }
            } else if (PermissionHelper.checkPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                return -32;
            }
            scanLe = true;
        }
        if ((scanMode & 8) != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionHelper.checkPermission(activity, "android.permission.BLUETOOTH_SCAN") != 0 || PermissionHelper.checkPermission(activity, "android.permission.BLUETOOTH_CONNECT") != 0) {
                    return -33;
                }
            } else if (PermissionHelper.checkPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                return -32;
            }
            scanSmartCards = true;
        }
        // Bit 0x10 chooses active scanning; without it, only bonded classic devices are listed.
        if ((scanMode & 0x10) != 0) {
            scanAcs = true;
        }
        if ((scanMode & 0x40) != 0) {
            autoConnect = true;
        } else {
            autoConnect = false;
        }
        if ((scanMode & 0x80) != 0) {
            dialogMode = true;
        } else {
            dialogMode = false;
        }
        // New lists, not cleared ones, so callbacks still running from the previous scan cannot
        // affect this scan's deduplication.
        seenBtDevices = new ArrayList();
        seenTerminals = new ArrayList();
        idle = false;
        cancelled = false;
        // The dialog is shown before any result exists; the progress bar stays hidden unless the
        // active-scan branch shows it.
        if (dialogMode) {
            dialog.show();
            progressBar.setVisibility(View.INVISIBLE);
        }
        resultReady = false;
        noUsbFound = false;
        // Lists USB devices whose first interface has class 11 (UsbConstants.USB_CLASS_CSCID) and
        // whose vendor id is not 8186. x counts accepted readers and is passed to each record. An
        // exception while inspecting one device skips only that device.
        if (scanUsb) {
            int x = 0;
            for (UsbDevice obj : usbManager.getDeviceList().values()) {
                try {
                    if (obj.getInterface(0).getInterfaceClass() == 11 && obj.getVendorId() != 8186) {
                        ReaderDevice rec = new ReaderDevice(obj, 1, x, activity, appId, appKey);
                        knownReaders.add(rec);
                        CodedText label = new CodedText(Icons.usb, rec.getUniqueKey());
                        deviceAdapter.setNotifyOnChange(false);
                        listItems.add(label);
                        deviceAdapter.setNotifyOnChange(true);
                        deviceAdapter.notifyDataSetChanged();
                        // With auto-connect the first USB reader wins: the scan returns 0 before
                        // any Bluetooth work, and the dialog closes after 500 ms and publishes
                        // through its dismiss listener.
                        if (autoConnect) {
                            resultReady = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialogMode && dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }, 500);
                            if (!dialogMode) {
                                publishReaders();
                            }
                            if (knownReaders.size() > 0) {
                                statusText.setText("Please select a reader.");
                            } else {
                                statusText.setText("Reader not found.");
                            }
                            if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.BLACK);
                            }
                            return 0;
                        }
                        x++;
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
            // With no USB reader found now, refreshUsbReaders will look again when the wireless
            // stages finish.
            if (x == 0) {
                noUsbFound = true;
            }
            // A USB-only scan is complete here. The dialog hides the refresh button, while a scan
            // with no transports at all shows it so the user can retry.
            if (!scanClassic && !scanLe && !scanSmartCards) {
                if (dialogMode) {
                    if (knownReaders.size() > 0) {
                        statusText.setText("Please select a reader.");
                    } else {
                        statusText.setText("Reader not found.");
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    refreshButton.setVisibility(View.INVISIBLE);
                } else {
                    publishReaders();
                }
                return 0;
            }
        } else {
            if (!scanClassic && !scanLe && !scanSmartCards) {
                if (dialogMode) {
                    if (knownReaders.size() > 0) {
                        statusText.setText("Please select a reader.");
                    } else {
                        statusText.setText("Reader not found.");
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                } else {
                    publishReaders();
                }
                return 0;
            }
        }
        if (scanClassic || scanLe || scanSmartCards) {
            // Bluetooth is needed but off. In non-dialog mode the call returns -17. In dialog mode
            // the hint stays up: red with nothing listed (returning 0), black when USB readers are
            // listed (falling through to return 0 at the end).
            if (!(btAdapter.isEnabled())) {
                if (scanUsb && knownReaders.size() <= 0) {
                    statusText.setText("Please turn Bluetooth on.");
                    statusText.setTextColor(Color.BLACK);
                } else {
                    statusText.setText("Please turn Bluetooth on.");
                    statusText.setTextColor(Color.RED);
                }
                progressBar.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                if (knownReaders.size() > 0) {
                    if (!dialogMode) {
                        return -17;
                    }
                    statusText.setTextColor(Color.BLACK);
                } else {
                    if (!dialogMode) {
                        return -17;
                    }
                    statusText.setTextColor(Color.RED);
                    return 0;
                }
            } else {
                // Active scanning. The progress spinner is shown only here, and the currently
                // connected reader is checked and re-listed first, because discovery does not
                // report it again.
                if (scanAcs) {
                    if (dialogMode) {
                        statusText.setText("Reader scanning…");
                        progressBar.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.INVISIBLE);
                    }
                    if (selectedReader != null) {
                        // Keep the currently connected reader in the list if it is still reachable
                        if (scanClassic && selectedReader.getConnectionType() == 2) {
                            if (isDeviceConnected(selectedReader.getBluetoothDevice())) {
                                ReaderDevice rec = new ReaderDevice(selectedReader.getBluetoothDevice(), selectedReader.getConnectionType(), appId, appKey);
                                knownReaders.add(rec);
                                CodedText label = new CodedText(Icons.bluetooth, rec.getUniqueKey());
                                deviceAdapter.setNotifyOnChange(false);
                                listItems.add(label);
                                deviceAdapter.setNotifyOnChange(true);
                                deviceAdapter.notifyDataSetChanged();
                            } else {
                                selectedReader = null;
                                selectedName = "";
                                driverType = 0;
                                sessionActive = false;
                            }
                        } else if (scanLe && selectedReader.getConnectionType() == 3) {
                            if (isDeviceConnected(selectedReader.getBluetoothDevice())) {
                                ReaderDevice rdb = new ReaderDevice(selectedReader.getBluetoothDevice(), selectedReader.getConnectionType(), appId, appKey);
                                knownReaders.add(rdb);
                                CodedText label = new CodedText(Icons.ble, rdb.getUniqueKey());
                                deviceAdapter.setNotifyOnChange(false);
                                listItems.add(label);
                                deviceAdapter.setNotifyOnChange(true);
                                deviceAdapter.notifyDataSetChanged();
                            } else {
                                selectedReader = null;
                                selectedName = "";
                                driverType = 0;
                                sessionActive = false;
                            }
                        } else if (scanSmartCards && selectedReader.getConnectionType() == 4) {
                            // For a terminal reader, reachability is tested by reading its digest
                            // into a scratch buffer; -3 means it is gone and the connection state
                            // is cleared.
                            int ret = readDigest(new byte[256]);
                            if (ret == -3) {
                                selectedReader = null;
                                selectedName = "";
                                driverType = 0;
                                sessionActive = false;
                            } else {
                                ReaderDevice rec = new ReaderDevice(selectedReader.getCardTerminal(), appId, appKey);
                                knownReaders.add(rec);
                                CodedText label = new CodedText(Icons.ble, rec.getUniqueKey());
                                deviceAdapter.setNotifyOnChange(false);
                                listItems.add(label);
                                deviceAdapter.setNotifyOnChange(true);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                        // With auto-connect and a still reachable connected reader, the scan ends
                        // at once with that reader.
                        if (autoConnect) {
                            resultReady = true;
                            if (listItems.size() > 0) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialogMode && dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                }, 500);
                                if (!dialogMode) {
                                    publishReaders();
                                }
                                return 0;
                            }
                        }
                    }
                    // Bluetooth plus smart cards runs in stages: terminal scan for 3000 ms, then
                    // discoveryTask. Bluetooth alone starts discovery directly with a 12000 ms
                    // timeout.
                    if (scanClassic || scanLe) {
                        if (scanSmartCards) {
                            pendingTask = discoveryTask;
                            int codeStart = startTerminalScan(pendingTask, 3000);
                            if (codeStart < 0) {
                                return codeStart;
                            }
                        } else {
                            boolean found = false;
                            if (retryDiscovery) {
                                int attempt = 0;
                                while (attempt < 10 && !idle) {
                                    found = btAdapter.startDiscovery();
                                    Log.d(tag, "startDiscoveryBT");
                                    attempt += 1;
                                }
                            } else {
                                found = btAdapter.startDiscovery();
                                Log.d(tag, "startDiscoveryBT");
                                // Old callbacks are removed before the handler is replaced, so no
                                // timeout from an earlier scan remains on the old handler.
                                handler.removeCallbacksAndMessages(null);
                                handler = new Handler();
                                handler.postDelayed(discoveryTimeout, 12000);
                                attachDialogListeners(handler);
                            }
                            if (found) {
                                return 0;
                            }
                            // Discovery could not start: non-dialog callers get the list so far
                            // published and a return of -41; the dialog shows the location hint
                            // with the same SDK rules as discoveryTask.
                            if (!dialogMode) {
                                publishReaders();
                                return -41;
                            } else {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    if (knownReaders.size() > 0 || scanUsb && knownReaders.size() > 0) {
                                        statusText.setText("Please turn Location (GPS) on.");
                                        statusText.setTextColor(Color.BLACK);
                                    } else {
                                        statusText.setText("Please turn Location (GPS) on.");
                                        statusText.setTextColor(Color.RED);
                                    }
                                } else {
                                    if (knownReaders.size() > 0) {
                                        statusText.setText("Please turn Location (GPS) on.");
                                        statusText.setTextColor(Color.BLACK);
                                    }
                                    if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                                        statusText.setText("Please turn Location (GPS) on.");
                                        statusText.setTextColor(Color.BLACK);
                                    }
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                                if (!resultReady) {
                                    refreshButton.setVisibility(View.VISIBLE);
                                } else {
                                    refreshButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    } else {
                        // Smart cards only: a single 12000 ms terminal scan that ends with
                        // stopScanTask.
                        if (scanSmartCards) {
                            pendingTask = stopScanTask;
                            int codeStart = startTerminalScan(pendingTask, 12000);
                            if (codeStart < 0) {
                                return codeStart;
                            }
                        }
                        return 0;
                    }
                } else {
                    if (scanClassic) {
                        // Passive mode lists bonded devices whose name begins with "FT"; the
                        // receiver's filter is looser and accepts "FT" anywhere in the name. A
                        // name of the literal text "null" is skipped.
                        for (BluetoothDevice obj : btAdapter.getBondedDevices()) {
                            if (obj.getName() != null && obj.getName().compareTo("null") != 0) {
                                if (obj.getName().indexOf("FT") == 0) {
                                    ReaderDevice rx = null;
                                    if (obj.getName().indexOf("FT") == 0) {
                                        rx = new ReaderDevice(obj, 2, appId, appKey);
                                    } else {
                                        rx = new ReaderDevice(obj, 5, appId, appKey);
                                    }
                                    knownReaders.add(rx);
                                    CodedText label = new CodedText(Icons.bluetooth, rx.getUniqueKey());
                                    deviceAdapter.setNotifyOnChange(false);
                                    listItems.add(label);
                                    deviceAdapter.setNotifyOnChange(true);
                                    deviceAdapter.notifyDataSetChanged();
                                    // Auto-connect takes the first bonded match and returns at
                                    // once, as in the USB path.
                                    if (autoConnect) {
                                        resultReady = true;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dialogMode && dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        }, 500);
                                        if (!dialogMode) {
                                            publishReaders();
                                        }
                                        if (knownReaders.size() > 0) {
                                            statusText.setText("Please select a reader.");
                                        } else {
                                            statusText.setText("Reader not found.");
                                        }
                                        if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                                            statusText.setText("Please turn Location (GPS) on.");
                                            statusText.setTextColor(Color.BLACK);
                                        }
                                        return 0;
                                    }
                                }
                            }
                        }
                    }
                    // Passive scanning finishes synchronously: publish now in non-dialog mode and
                    // show the final status with both spinner and refresh hidden.
                    if (!dialogMode) {
                        publishReaders();
                    }
                    if (knownReaders.size() > 0) {
                        statusText.setText("Please select a reader.");
                    } else {
                        statusText.setText("Reader not found.");
                    }
                    if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    }
                    refreshButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
        return 0;
    }

    /**
     * Starts a Bluetooth terminal scan and posts task on a new handler after timeout ms. Pending
     * callbacks are dropped first, and the calling thread sleeps 500 ms before scanning. Found
     * terminals are added on the UI thread. On an exception it returns -41 without a dialog; in
     * dialog mode it shows the location hint and returns 0.
     */
    public final int startTerminalScan(Runnable task, int timeout) {
        try {
            handler.removeCallbacksAndMessages(null);
            Log.d(tag, "startScanACS");
            Thread.sleep(500);
            terminalManager.startScan(0, new BluetoothTerminalManager.TerminalScanCallback() {
                @Override
                public void onScan(final CardTerminal terminal) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Each terminal is added once per scan. With auto-connect, the first
                            // one ends the scan the same way the Bluetooth found handler does.
                            if (!seenTerminals.contains(terminal)) {
                                ReaderDevice rec = new ReaderDevice(terminal, appId, appKey);
                                knownReaders.add(rec);
                                CodedText label = new CodedText(Icons.ble, rec.getUniqueKey());
                                deviceAdapter.setNotifyOnChange(false);
                                listItems.add(label);
                                deviceAdapter.setNotifyOnChange(true);
                                deviceAdapter.notifyDataSetChanged();
                                seenTerminals.add(terminal);
                                if (autoConnect) {
                                    stopDiscovery();
                                    resultReady = true;
                                    if (dialogMode) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dialogMode && dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        }, 500);
                                    } else {
                                        publishReaders();
                                    }
                                    idle = true;
                                }
                            }
                        }
                    });
                }
            });
            // A fresh handler is used from here on, and the dialog listeners are attached again.
            handler = new Handler();
            handler.postDelayed(task, timeout);
            attachDialogListeners(handler);
        } catch (Exception ex) {
            if (!dialogMode) {
                return -41;
            }
            if (dialogMode) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (knownReaders.size() > 0 || scanUsb) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    } else {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.RED);
                    }
                } else {
                    if (knownReaders.size() > 0) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    }
                    if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                        statusText.setText("Please turn Location (GPS) on.");
                        statusText.setTextColor(Color.BLACK);
                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
                if (!resultReady) {
                    refreshButton.setVisibility(View.VISIBLE);
                } else {
                    refreshButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        return 0;
    }

    /**
     * Returns true when "BLEBondList.xml" in the base path has an "item" element whose "name"
     * child has exactly deviceName as its text. The walk starts at the first item and follows its
     * siblings, so it covers items sharing that parent. A missing file or a parse error returns
     * false.
     */
    public final boolean isBondedInXml(String deviceName) {
        try (InputStream is = new FileInputStream(settings.getBasePath() + "/BLEBondList.xml")) {
            DocumentBuilderFactory dbf;
            DocumentBuilder db;
            Document bondDoc;
            Node p;
            dbf = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded while the file is parsed.
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            bondDoc = db.parse(is);
            p = bondDoc.getElementsByTagName("item")
                    .item(0);
            // Text nodes between items are also visited; they have no "name" children, so the walk
            // moves on past them.
            while (p != null) {
                NodeList children = p.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node item = children.item(j);
                    if ("name".equals(item.getNodeName()) && item.getTextContent().compareTo(deviceName) == 0) {
                        return true;
                    }
                }
                p = p.getNextSibling();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Connects to a published reader by key and reports the outcome through onCode. It checks
     * initialization, the license date for "CA", and storage access. An empty id gives -13 after
     * closing any open connection; an unknown id gives -3. The reader's connection type then
     * selects which driver connects.
     */
    public int connectReader(String readerId) {
        try {
            if (!this.initialized) {
                this.callback.onCode(-10);
                return 0;
            }
            // For appId "CA" with allowed[1] set, a date past the warn date ends the call with
            // onEnd(-99).
            if (this.appId.compareTo("CA") == 0 && this.settings.getAllowed()[1] && new Date().after(this.settings.getWarnDate())) {
                this.callback.onEnd(-99);
                return 0;
            } else {
                if (this.settings.isVerified()) {
                    File spk = new File(this.settings.getBasePath());
                    if (PermissionHelper.checkPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !spk.canWrite()) {
                        this.callback.onEnd(-31);
                        return 0;
                    }
                }
                if (readerId.compareTo("") == 0) {
                    this.callback.onCode(-13);
                    resetState();
                    return 0;
                }
                ReaderDevice match = null;
                // Searches only orderedReaders, so a reader must have been published by
                // publishReaders; with duplicate keys the last match is used.
                Iterator it = this.orderedReaders.iterator();
                while (it.hasNext()) {
                    ReaderDevice rec = (ReaderDevice) it.next();
                    if (rec.matchesKey(readerId)) {
                        match = rec;
                    }
                }
                if (match == null) {
                    this.callback.onCode(-3);
                    return 0;
                } else {
                    int connectionType = match.getConnectionType();
                    if (connectionType != 1) {
                        if (connectionType != 2) {
                            if (connectionType != 3) {
                                if (connectionType != 4) {
                                    this.callback.onCode(-3);
                                    return 0;
                                } else if (!this.btAdapter.isEnabled()) {
                                    this.callback.onCode(-17);
                                    return 0;
                                } else {
                                    int ret;
                                    match.getCardTerminal();
                                    // A different reader than the connected one first closes the
                                    // old connection, so two driver sessions are never left open
                                    // at once.
                                    if (!match.matchesKey(this.selectedName)) {
                                        resetState();
                                    }
                                    ret = acsDriver.connectTerminal(match, this.terminalManager);
                                    // driverType is set before the result is checked, so
                                    // resetState on failure closes this driver; it is then set
                                    // back to 0.
                                    this.driverType = 4;
                                    if (ret != 0) {
                                        resetState();
                                        this.driverType = 0;
                                    } else {
                                        this.sessionActive = true;
                                        final ReaderDevice connected = match;
                                        // Keep-alive while the session is open
                                        Thread keepAlive = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                while (sessionActive) {
                                                    try {
                                                        // Every 175000 ms the thread reconnects unless a
                                                        // read is in progress. Clearing sessionActive ends
                                                        // it after its current sleep. Each successful
                                                        // connect starts its own thread.
                                                        Thread.sleep(175000);
                                                        if (!busy && sessionActive) {
                                                            ReaderLib.getAcsDriver().reconnect(connected);
                                                        }
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                        keepAlive.start();
                                        this.selectedName = match.getUniqueKey();
                                        this.selectedReader = match;
                                    }
                                    this.callback.onCode(ret);
                                    return 0;
                                }
                            } else if (!this.btAdapter.isEnabled()) {
                                this.callback.onCode(-17);
                                return 0;
                            } else {
                                match.getBluetoothDevice();
                                if (!match.matchesKey(this.selectedName)) {
                                    resetState();
                                }
                                // BLE follows the same order as the terminal case: close a
                                // different reader, connect, set driverType 3, then reset on
                                // failure or start the keep-alive thread on success.
                                int ret = bleDriver.openReader(match);
                                this.driverType = 3;
                                if (ret != 0) {
                                    resetState();
                                    this.driverType = 0;
                                } else {
                                    this.sessionActive = true;
                                    final ReaderDevice connected = match;
                                    // Keep-alive while the session is open
                                    Thread keepAlive = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            while (sessionActive) {
                                                try {
                                                    Thread.sleep(175000);
                                                    if (!busy && sessionActive) {
                                                        ReaderLib.getBleDriver().reconnect(connected);
                                                    }
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    keepAlive.start();
                                    this.selectedName = match.getUniqueKey();
                                    this.selectedReader = match;
                                }
                                this.callback.onCode(ret);
                                return 0;
                            }
                        } else if (!this.btAdapter.isEnabled()) {
                            this.callback.onCode(-17);
                            return 0;
                        } else {
                            match.getBluetoothDevice();
                            if (!match.matchesKey(this.selectedName)) {
                                resetState();
                            }
                            // Bluetooth classic uses the same steps without a keep-alive thread,
                            // so sessionActive is not set for it.
                            int ret = btDriver.openReader(match);
                            this.driverType = 2;
                            if (ret != 0) {
                                resetState();
                                this.driverType = 0;
                            } else {
                                this.selectedName = match.getUniqueKey();
                                this.selectedReader = match;
                            }
                            this.callback.onCode(ret);
                            return 0;
                        }
                    } else {
                        // The stored UsbDevice may be out of date, so the live device list is
                        // searched for one with the same ids, name, class, protocol, subclass and
                        // interface count, and that one replaces it. Devices that fail to compare
                        // are skipped.
                        for (UsbDevice obj : this.usbManager.getDeviceList().values()) {
                            try {
                                if (obj.getProductId() == match.getUsbDevice().getProductId() && obj.getVendorId() == match.getUsbDevice().getVendorId() && obj.getDeviceId() == match.getUsbDevice().getDeviceId() && obj.getDeviceName().compareTo(match.getUsbDevice().getDeviceName()) == 0 && obj.getDeviceClass() == match.getUsbDevice().getDeviceClass() && obj.getDeviceProtocol() == match.getUsbDevice().getDeviceProtocol() && obj.getDeviceSubclass() == match.getUsbDevice().getDeviceSubclass() && obj.getInterfaceCount() == match.getUsbDevice().getInterfaceCount()) {
                                    match.setUsbDevice(obj);
                                } else {
                                    continue;
                                }
                            } catch (Exception ex) {
                                ex.getStackTrace();
                                continue;
                            }
                            match.getUsbDevice();
                            if (!match.matchesKey(this.selectedName)) {
                                resetState();
                            }
                            int ret = usbDriver.connect(match, this.readerMode);
                            this.driverType = 1;
                            // For an app key beginning with 'W', a reader with vendor 1254 and
                            // product 22544 whose model is not "PDW_CNT" is reported as -2 and
                            // closed, even when the connect succeeded.
                            if (this.appKey.charAt(0) == 'W' && match.getVendorId() == 1254 && match.getProductId() == 22544 && match.getModel().compareToIgnoreCase("PDW_CNT") != 0) {
                                ret = -2;
                            }
                            if (ret != 0) {
                                resetState();
                                this.driverType = 0;
                            } else {
                                this.selectedName = match.getUniqueKey();
                                this.selectedReader = match;
                                if (match.getModel().compareTo("121RS") == 0) {
                                    usbDriver.isAvailable();
                                }
                            }
                            this.callback.onCode(ret);
                            return 0;
                        }
                        // No live USB device matched the stored one, so -3 is reported.
                        this.callback.onCode(-3);
                        return 0;
                    }
                }
            }
        } catch (Exception ex) {
            // Any unexpected failure clears the connection and reports -1 through onCode as well
            // as returning it.
            resetState();
            this.driverType = 0;
            this.callback.onCode(-1);
            return -1;
        }
    }

    /**
     * Closes the active connection with the driver's full sequence (for terminals through the
     * terminal manager) and then clears all connection state. Clearing sessionActive stops the
     * keep-alive threads.
     */
    public int disconnectReader() {
        if (!this.initialized) {
            return -10;
        }
        int driverType = this.driverType;
        if (driverType == 1) {
            usbDriver.endCardOperation();
            usbDriver.closeReader();
        } else if (driverType == 2) {
            btDriver.endCardOperation();
            btDriver.closeReader();
        } else if (driverType == 3) {
            bleDriver.endCardOperation();
            bleDriver.closeReader();
        } else if (driverType == 4) {
            terminalManager.disconnect(selectedReader.getCardTerminal());
        }
        this.selectedName = "";
        this.driverType = 0;
        this.sessionActive = false;
        this.selectedReader = null;
        return 0;
    }

    /**
     * Lighter close used after failures, on ACL disconnect and on USB detach: one driver call,
     * then all connection state is cleared. Before initialization it returns -10 and clears
     * nothing.
     */
    public final int resetState() {
        if (!this.initialized) {
            return -10;
        }
        int i = this.driverType;
        if (i == 1) {
            usbDriver.closeReader();
        } else if (i == 2) {
            btDriver.closeReader();
        } else if (i == 3) {
            bleDriver.closeReader();
        } else if (i == 4) {
            acsDriver.disconnect();
        }
        this.selectedName = "";
        this.selectedReader = null;
        this.driverType = 0;
        this.sessionActive = false;
        return 0;
    }

    /**
     * Reads text field 1 from the active driver and reports it through onNamedValue. A response
     * starting with "-" is an error code: the last driver code -3 or -16 takes precedence,
     * otherwise the text itself is parsed. Trace: "-7" with last code 1 gives code -7; a null
     * response gives -6.
     */
    public int readText() {
        String response = "";
        try {
            this.busy = true;
            if (!this.initialized) {
                this.busy = false;
                this.callback.onNamedValue("", -10);
                return 0;
            } else {
                // With a reader connected, the read is allowed only for appId "CA" or a reader
                // whose extra count has bit 2 set. Trace: extra count 3 passes because 3 & 2 is 2;
                // extra count 1 is refused with -20.
                if (!(this.driverType == 0 || this.appId.compareTo("CA") == 0 || (this.selectedReader.getExtraCount() & 2) != 0)) {
                    this.callback.onNamedValue("", -20);
                    return 0;
                }
                int txInt = this.driverType;
                if (txInt == 0) {
                    this.busy = false;
                    this.callback.onNamedValue("", -3);
                    return 0;
                } else {
                    int ret;
                    if (txInt == 1) {
                        response = usbDriver.readText(1);
                    } else if (txInt == 2) {
                        response = btDriver.readText(1);
                    } else if (txInt == 3) {
                        response = bleDriver.readText(1);
                    } else if (txInt == 4) {
                        response = acsDriver.readText(1);
                    } else {
                        this.busy = false;
                        this.callback.onNamedValue("", -3);
                        return 0;
                    }
                    if (response != null) {
                        if (response.startsWith("-")) {
                            ret = getLastErrorCode();
                            if (ret == -3) {
                                this.callback.onNamedValue(response, -3);
                                this.busy = false;
                                return 0;
                            } else if (ret == -16) {
                                this.callback.onNamedValue(response, -16);
                                this.busy = false;
                                return 0;
                            } else {
                                this.callback.onNamedValue(response, Integer.parseInt(response));
                                this.busy = false;
                                return 0;
                            }
                        } else {
                            this.busy = false;
                            this.callback.onNamedValue(response, 0);
                            return 0;
                        }
                    }
                    this.busy = false;
                    this.callback.onNamedValue(response, -6);
                    return 0;
                }
            }
        } catch (Exception ex) {
            // A failed parse or a driver exception reports -6 with whatever response was read.
            this.callback.onNamedValue(response, -6);
            return -1;
        }
    }

    /**
     * Writes the 16-byte MD5 of the MD5 hex of the reader's identifying text plus ",MD" into
     * digest and returns 16. Trace: text T gives the 32-character hex of md5("T,MD"), and that
     * string is hashed again. digest must hold at least 16 bytes. Without a connection it returns
     * -3.
     */
    public int readDigest(byte[] digest) {
        this.busy = true;
        int code = 0;
        if (!this.initialized) {
            this.busy = false;
            return -10;
        }
        int driverType = this.driverType;
        if (driverType != 0 && this.selectedReader != null) {
            if (driverType == 1) {
                String id = usbDriver.readerId(this.selectedReader);
                // A blank value, or one equal to the driver's fixed placeholder text, is treated
                // as no reader and gives -3.
                if (id.trim().compareTo("") == 0 || id.compareTo("ไม่พบข้อมูล") == 0) {
                    this.busy = false;
                    return -3;
                }
                byte[] hash = md5Bytes(md5Hex(id + "," + "MD"));
                if (hash == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(hash, 0, digest, 0, hash.length);
                code = hash.length;
            } else if (driverType == 2) {
                String id = btDriver.readerId(this.selectedReader);
                if (id.trim().compareTo("") == 0 || id.compareTo("ไม่พบข้อมูล") == 0) {
                    this.busy = false;
                    return -3;
                }
                byte[] hash = md5Bytes(md5Hex(id + "," + "MD"));
                if (hash == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(hash, 0, digest, 0, hash.length);
                code = hash.length;
            } else if (driverType == 3) {
                String id = bleDriver.readerId(this.selectedReader);
                if (id.trim().compareTo("") == 0 || id.compareTo("ไม่พบข้อมูล") == 0) {
                    this.busy = false;
                    return -3;
                }
                byte[] hash = md5Bytes(md5Hex(id + "," + "MD"));
                if (hash == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(hash, 0, digest, 0, hash.length);
                code = hash.length;
            } else if (driverType == 4) {
                String id = acsDriver.readerId(this.selectedReader);
                // The terminal driver reports its own failure as the text "-3", which is passed
                // through as -3.
                if (id.compareTo("-3") == 0) {
                    this.busy = false;
                    return -3;
                }
                if (id.trim().compareTo("") == 0 || id.compareTo("ไม่พบข้อมูล") == 0) {
                    this.busy = false;
                    return -3;
                }
                byte[] hash = md5Bytes(md5Hex(id + "," + "MD"));
                if (hash == null) {
                    this.busy = false;
                    return -3;
                }
                System.arraycopy(hash, 0, digest, 0, hash.length);
                code = hash.length;
            } else {
                this.busy = false;
                return -3;
            }
            this.busy = false;
            return code;
        }
        this.busy = false;
        return -3;
    }

    /**
     * Reads the connected reader's name through the active driver and reports it with onNamedFlag,
     * using the same error rules as readText but without the permission check.
     */
    public int readName() {
        String name = null;
        try {
            this.busy = true;
            if (!this.initialized) {
                this.busy = false;
                this.callback.onNamedFlag("", -10);
                return 0;
            } else {
                int txInt = this.driverType;
                int ret;
                if (txInt == 0) {
                    this.busy = false;
                    this.callback.onNamedFlag("", -3);
                    return 0;
                } else {
                    if (txInt == 1) {
                        name = usbDriver.readNumber();
                    } else if (txInt == 2) {
                        name = btDriver.readNumber();
                    } else if (txInt == 3) {
                        name = bleDriver.readNumber();
                    } else if (txInt == 4) {
                        name = acsDriver.readNumber();
                    } else {
                        this.busy = false;
                        this.callback.onNamedFlag("", -3);
                        return 0;
                    }

                    if (name != null) {
                        if (name.startsWith("-")) {
                            ret = getLastErrorCode();
                            if (ret == -3) {
                                this.callback.onNamedFlag(name, -3);
                                this.busy = false;
                                return 0;
                            } else if (ret == -16) {
                                this.callback.onNamedFlag(name, -16);
                                this.busy = false;
                                return 0;
                            } else {
                                this.callback.onNamedFlag(name, Integer.parseInt(name));
                                this.busy = false;
                                return 0;
                            }
                        } else {
                            this.busy = false;
                            this.callback.onNamedFlag(name, 0);
                            return 0;
                        }
                    }
                    this.busy = false;
                    this.callback.onNamedFlag(name, -6);
                    return 0;
                }
            }
        } catch (Exception ex) {
            this.callback.onNamedFlag("", -6);
            return -1;
        }
    }

    /**
     * Copies the active driver's response into a fixed 5120-byte buffer and reports it with
     * onBytes. A response longer than the buffer makes arraycopy throw, which reports
     * onBytes(null, -5).
     */
    public int readBytes() {
        byte[] ret;
        byte[] dPack = new byte[5120];
        try {
            this.busy = true;
            if (!this.initialized) {
                this.busy = false;
                this.callback.onBytes(dPack, -10);
                return 0;
            }
            if (this.driverType == 0) {
                this.busy = false;
                this.callback.onBytes(dPack, -3);
                return 0;
            }
            long startTime = System.currentTimeMillis();
            int i = this.driverType;
            if (i == 1) {
                ret = usbDriver.readPhoto();
                System.arraycopy(ret, 0, dPack, 0, ret.length);
            } else if (i == 2) {
                ret = btDriver.readPhoto();
                System.arraycopy(ret, 0, dPack, 0, ret.length);
            } else if (i == 3) {
                ret = bleDriver.readPhoto();
                System.arraycopy(ret, 0, dPack, 0, ret.length);
            } else if (i == 4) {
                ret = acsDriver.readPhoto();
                System.arraycopy(ret, 0, dPack, 0, ret.length);
            } else {
                this.busy = false;
                this.callback.onBytes(dPack, -3);
                return 0;
            }
            long endTime = System.currentTimeMillis();
            long br = endTime - startTime;
            double d = (double) br;
            Double.isNaN(d);
            double x = d / 1000.0d;
            String.format("%.1f", Double.valueOf(x));
            // A leading 'E' marks an error response; the next byte holds the code
            if (dPack[0] == 69) {
                int errorCode = getLastErrorCode();
                if (errorCode == -3) {
                    this.callback.onBytes(dPack, -3);
                    this.busy = false;
                    return 0;
                } else if (errorCode == -16) {
                    this.callback.onBytes(dPack, -16);
                    this.busy = false;
                    return 0;
                } else {
                    // The code byte is signed. Trace: a response starting 'E' followed by byte
                    // 0xF9 gives code -7, reported and also returned.
                    errorCode = dPack[1];
                    this.busy = false;
                    this.callback.onBytes(dPack, errorCode);
                    return errorCode;
                }
            }
            this.busy = false;
            this.callback.onBytes(dPack, 0);
            return 0;
        } catch (Exception ex) {
            this.callback.onBytes(null, -5);
            return -1;
        }
    }

    /**
     * Maps bit 1 of the caller's flag to operation 2 and everything else to 0. Trace: flag 3 gives
     * 2, flag 2 gives 0.
     */
    public int readDataWithFlag(int flag) {
        int op = 0;
        if ((flag & 1) != 0) {
            op = 2;
        }
        return readData(op);
    }

    /**
     * Reads a string for the given operation from the active driver and reports it with
     * onNamedInt, using the same "-" error rules as readText.
     */
    public final int readData(final int flag) {
        String ret;
        try {
            this.busy = true;
            if (!this.initialized) {
                this.busy = false;
                this.callback.onNamedInt("", -10);
                return 0;
            }
            long startTime = System.currentTimeMillis();
            int txInt = this.driverType;
            if (txInt == 0) {
                this.busy = false;
                this.callback.onNamedInt("", -3);
                return 0;
            } else {
                if (txInt == 1) {
                    ret = usbDriver.readText(flag);
                } else if (txInt == 2) {
                    ret = btDriver.readText(flag);
                } else if (txInt == 3) {
                    ret = bleDriver.readText(flag);
                } else if (txInt == 4) {
                    ret = acsDriver.readText(flag);
                } else {
                    this.busy = false;
                    this.callback.onNamedInt("", -3);
                    return 0;
                }
                long endTime = System.currentTimeMillis();
                long br = endTime - startTime;
                double d = (double) br;
                Double.isNaN(d);
                double x = d / 1000.0d;
                String.format("%.1f", Double.valueOf(x));
                if (ret != null) {
                    if (ret.startsWith("-")) {
                        int errorCode = getLastErrorCode();
                        if (errorCode == -3) {
                            this.callback.onNamedInt(ret, -3);
                            this.busy = false;
                            return 0;
                        } else if (errorCode == -16) {
                            this.callback.onNamedInt(ret, -16);
                            this.busy = false;
                            return 0;
                        } else {
                            this.callback.onNamedInt(ret, Integer.parseInt(ret));
                            this.busy = false;
                            return 0;
                        }
                    } else {
                        this.busy = false;
                        this.callback.onNamedInt(ret, 0);
                        return 0;
                    }
                }
                this.busy = false;
                this.callback.onNamedInt(ret, -6);
                return 0;
            }
        } catch (Exception ex) {
            this.callback.onNamedInt("", -6);
            return -1;
        }
    }

    /**
     * Checks storage access like connectReader, runs the firmware updater's version check and
     * reports its string result as an integer through onLength. A non-numeric result throws and
     * reports -1.
     */
    public int updateFirmware() {
        try {
            if (!this.initialized) {
                this.callback.onLength(-10);
                return 0;
            }
            if (this.settings.isVerified()) {
                File nb = new File(this.settings.getBasePath());
                if (PermissionHelper.checkPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 && !nb.canWrite()) {
                    this.callback.onLength(-31);
                    return 0;
                }
            }
            FirmwareUpdater updater = new FirmwareUpdater(this.activity, this.appId, this.appKey);
            String cfgModel = updater.checkVersion();
            this.callback.onLength(Integer.parseInt(cfgModel));
            return 0;
        } catch (Exception ex) {
            this.callback.onLength(-1);
            return -1;
        }
    }

    /**
     * Fills info[0] with "dataPath#date#major|minor|lastDriverVersion", using an empty date when
     * none is found and "##major|minor|last" without a data file. A missing data file leaves
     * info[0] as "#" and returns -12; an empty driver list returns -1 with the partial string.
     */
    public int getVersionInfo(String[] info) {
        if (!this.initialized) {
            return -10;
        }
        if (this.settings.isVerified()) {
            DictionaryFile adv = new DictionaryFile();
            try {
                adv.selectVersion(this.settings.getDataPath(), this.settings.getDataMark());
            } catch (FileNotFoundException exc) {
                exc.printStackTrace();
            } catch (UnsupportedEncodingException exc) {
                exc.printStackTrace();
            }
            Date dt = adv.computeDate();
            // The computed date is also saved as the settings' expiry.
            this.settings.setExpiry(adv.computeDate());
            if (!new File(this.settings.getDataPath()).exists()) {
                StringBuilder sb = new StringBuilder();
                sb.append("#");
                info[0] = sb.toString();
                return -12;
            } else if (dt == null) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(this.settings.getDataPath());
                sb2.append("#");
                info[0] = sb2.toString();
            } else {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(this.settings.getDataPath());
                sb3.append("#");
                sb3.append(this.dateFormat.format(dt));
                info[0] = sb3.toString();
            }
        } else {
            StringBuilder sb4 = new StringBuilder();
            sb4.append("#");
            info[0] = sb4.toString();
        }
        VersionInfo ver = new VersionInfo();
        StringBuilder sb5 = new StringBuilder();
        sb5.append(info[0]);
        sb5.append("#");
        sb5.append(ver.getMajor());
        sb5.append("|");
        sb5.append(ver.getMinor());
        info[0] = sb5.toString();
        String[] drivers = ver.getVersionList();
        if (drivers.length <= 0) {
            return -1;
        }
        StringBuilder sb6 = new StringBuilder();
        sb6.append(info[0]);
        sb6.append("|");
        sb6.append(drivers[drivers.length - 1]);
        info[0] = sb6.toString();
        return 0;
    }

    /**
     * Fills info[0] with what the licence data file in use says, "dataPath#mark#expiry" (the
     * expiry empty when the file gives none). Returns -12 when no data file is in use or it is
     * missing.
     */
    public int getLicenseInfo(String[] info) {
        if (!this.initialized) {
            return -10;
        }
        if (!this.settings.isVerified() || !new File(this.settings.getDataPath()).exists()) {
            return -12;
        }
        DictionaryFile file = new DictionaryFile();
        try {
            file.selectVersion(this.settings.getDataPath(), this.settings.getDataMark());
        } catch (IOException exc) {
            return -12;
        }
        Date dt = file.computeDate();
        info[0] = this.settings.getDataPath() + "#" + file.getMark() + "#" + (dt == null ? "" : this.dateFormat.format(dt));
        return 0;
    }

    /**
     * Fills info[0] with "connectionLabel#family#model#name", where name comes from the active
     * driver. Without a connected reader it returns -3.
     */
    public int getReaderInfo(String[] info) {
        this.busy = true;
        if (!this.initialized) {
            this.busy = false;
            return -10;
        }
        int txInt = this.driverType;
        if (txInt == 0) {
            this.busy = false;
            return -3;
        }
        ReaderDevice dd = this.selectedReader;
        if (dd == null) {
            this.busy = false;
            return -3;
        }
        String vname = "";
        if (txInt == 1) {
            vname = usbDriver.readerName(dd);
        } else if (txInt == 2) {
            vname = btDriver.readerName(dd);
        } else if (txInt == 3) {
            vname = bleDriver.readerName(dd);
        } else if (txInt == 4) {
            vname = acsDriver.readerName(dd);
        }
        String type = this.selectedReader.getConnectionLabel();
        String model = this.selectedReader.getFamilyType();
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append("#");
        sb.append(model);
        sb.append("#");
        sb.append(this.selectedReader.getModel());
        sb.append("#");
        sb.append(vname);
        info[0] = sb.toString();
        this.busy = false;
        return 0;
    }

    /**
     * Zeroes cmd[0] and lets the active driver fill cmd and data; its return value is passed on.
     * Unlike the read methods, a driver exception propagates as a RuntimeException.
     */
    public int queryInfo(int[] cmd, String[] data) {
        this.busy = true;
        if (!this.initialized) {
            this.busy = false;
            return -10;
        }
        cmd[0] = 0;
        int ret = -3;
        if (!(this.driverType == 0 || this.selectedReader == null)) {
            try {
                int txInt = this.driverType;
                if (txInt == 1) {
                    ret = usbDriver.protocolAndAtr(cmd, data);
                } else if (txInt == 2) {
                    ret = btDriver.protocolAndAtr(cmd, data);
                } else if (txInt == 3) {
                    ret = bleDriver.protocolAndAtr(cmd, data);
                } else if (txInt == 4) {
                    ret = acsDriver.protocolAndAtr(cmd, data);
                } else {
                    this.busy = false;
                    return -3;
                }
                this.busy = false;
                return ret;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        this.busy = false;
        return -3;
    }

    /**
     * Ends the current read through the active driver; for terminals this calls the terminal
     * driver's initialize method.
     */
    public int endReadOperation() {
        this.busy = true;
        if (!this.initialized) {
            this.busy = false;
            return -10;
        }
        int txInt = this.driverType;
        if (txInt == 0) {
            this.busy = false;
            return -3;
        }
        if (txInt == 1) {
            usbDriver.endCardOperation();
        } else if (txInt == 2) {
            btDriver.endCardOperation();
        } else if (txInt == 3) {
            bleDriver.endCardOperation();
        } else if (txInt == 4) {
            acsDriver.endCardOperation();
        }
        this.busy = false;
        return 0;
    }

    // Adds USB readers that were plugged in after the scan started
    public final void refreshUsbReaders() {
        // Acts only if the first USB pass found nothing. Readers are inserted at the front at the
        // same index in both lists, so USB readers come first and the lists stay aligned. Trace:
        // the first match goes to index 0, the second to index 1.
        if (noUsbFound && scanUsb) {
            int index = 0;
            for (UsbDevice obj : usbManager.getDeviceList().values()) {
                try {
                    if (obj.getInterface(0).getInterfaceClass() == 11 && obj.getVendorId() != 8186) {
                        ReaderDevice rec = new ReaderDevice(obj, 1, index, activity, appId, appKey);
                        noUsbFound = false;
                        knownReaders.add(index, rec);
                        CodedText label = new CodedText(Icons.usb, rec.getUniqueKey());
                        deviceAdapter.setNotifyOnChange(false);
                        listItems.add(index, label);
                        deviceAdapter.setNotifyOnChange(true);
                        deviceAdapter.notifyDataSetChanged();
                        // Auto-connect ends the scan with the first late USB reader, as in
                        // startScan.
                        if (autoConnect) {
                            resultReady = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialogMode && dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }, 500);
                            if (!dialogMode) {
                                publishReaders();
                            }
                            if (knownReaders.size() > 0) {
                                statusText.setText("Please select a reader.");
                            } else {
                                statusText.setText("Reader not found.");
                            }
                            if (scanSmartCards && knownReaders.size() == 0 && !isGpsEnabled()) {
                                statusText.setText("Please turn Location (GPS) on.");
                                statusText.setTextColor(Color.BLACK);
                            }
                            return;
                        }
                        index++;
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
            // In a USB-only scan this is where the late check ends the run, by publishing or by
            // finishing the dialog status.
            if (!scanClassic && !scanLe && !scanSmartCards) {
                if (!dialogMode) {
                    publishReaders();
                    return;
                }
                if (knownReaders.size() > 0) {
                    statusText.setText("Please select a reader.");
                } else {
                    statusText.setText("Reader not found.");
                }
                progressBar.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reports the list through onList, with the preferred reader first and appending the same
     * order to orderedReaders for connectReader. Trace: readers A, B, C with B preferred gives
     * names B, A, C. After Cancel, an empty list with count 0 is sent.
     */
    public final void publishReaders() {
        ArrayList names = new ArrayList();
        RecordListener listener;
        int count;
        if (cancelled) {
            listener = callback;
            count = 0;
        } else {
            names.clear();
            // Preferred reader first, then the others
            for (ReaderDevice rec : (ArrayList<ReaderDevice>) knownReaders) {
                if (rec.matchesKey(preferredReader)) {
                    names.add(rec.getUniqueKey());
                    orderedReaders.add(rec);
                }
            }
            for (ReaderDevice rec : (ArrayList<ReaderDevice>) knownReaders) {
                if (!rec.matchesKey(preferredReader)) {
                    names.add(rec.getUniqueKey());
                    orderedReaders.add(rec);
                }
            }
            listener = callback;
            count = names.size();
        }
        listener.onList(names, count);
    }

    /**
     * Needs to be called before initialize, because initialize and every later entry point report
     * through this listener.
     */
    public void setCallback(RecordListener cb) {
        callback = cb;
    }
}
