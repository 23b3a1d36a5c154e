/*
 * Stand-in for the ACS SDK's terminal manager (com.acs.smartcardio): a scan reports one terminal
 * for each bonded Bluetooth device whose name starts with "ACR", through Robolectric's or the
 * platform's Bluetooth adapter. Each terminal holds a simulated card (sim.ThaiIdCard).
 */
package com.acs.smartcardio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.LinkedHashMap;

import javax.smartcardio.CardTerminal;

public class BluetoothTerminalManager {
    public interface TerminalScanCallback {
        void onScan(CardTerminal terminal);
    }

    public final Context context;
    /** The terminals found so far, by device address. */
    public final LinkedHashMap<String, BluetoothTerminal> terminals = new LinkedHashMap<>();
    public boolean scanning = false;

    BluetoothTerminalManager(Context context) {
        this.context = context;
    }

    public void startScan(int terminalType, TerminalScanCallback callback) {
        scanning = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IllegalStateException("Bluetooth is off");
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (scanning && device.getName() != null && device.getName().startsWith("ACR")) {
                BluetoothTerminal terminal = terminals.get(device.getAddress());
                if (terminal == null) {
                    terminal = new BluetoothTerminal(device.getName());
                    terminals.put(device.getAddress(), terminal);
                }
                callback.onScan(terminal);
            }
        }
    }

    public void stopScan() {
        scanning = false;
    }

    /** Powers off the terminal's card. */
    public void disconnect(CardTerminal terminal) {
        if (terminal instanceof BluetoothTerminal) {
            ((BluetoothTerminal) terminal).powered = false;
        }
    }
}
