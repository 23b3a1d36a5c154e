/*
 * Stand-in for the ACS Bluetooth smart-card SDK's entry point (com.acs.smartcardio), which our
 * registries don't serve: one terminal manager and one terminal factory per process.
 */
package com.acs.smartcardio;

import android.content.Context;

import java.security.Provider;

import javax.smartcardio.TerminalFactory;

public class BluetoothSmartCard {
    private static BluetoothSmartCard instance;

    private final BluetoothTerminalManager manager;
    private final TerminalFactory factory;

    private BluetoothSmartCard(Context context) {
        manager = new BluetoothTerminalManager(context);
        Provider provider = new Provider("BluetoothSmartCard", "1.0", "ACS Bluetooth terminals") {
            {
                putService(new Service(this, "TerminalFactory", "BluetoothSmartCard", "reader.ReaderFactory", null, null));
            }
        };
        try {
            factory = TerminalFactory.getInstance("BluetoothSmartCard", manager.terminals.values(), provider);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized BluetoothSmartCard getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothSmartCard(context.getApplicationContext());
        }
        return instance;
    }

    public BluetoothTerminalManager getManager() {
        return manager;
    }

    /** Its terminals are the ones the manager has found. */
    public TerminalFactory getFactory() {
        return factory;
    }
}
