/*
 * Stand-in for the FTReader Bluetooth reader SDK (com.ftsafe.readerScheme), which our registries
 * don't serve: only the calls reader.BluetoothReader makes. It drives a simulated reader for each
 * opened Bluetooth device, named by the device, that holds a sim.ThaiIdCard and passes APDUs to it.
 * Serial number and UID come from the device's address.
 */
package com.ftsafe.readerScheme;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import sim.ThaiIdCard;

public class FTReader {
    /** The simulated readers by device name; a reader's card is null while its slot is empty. */
    public static final HashMap<String, FTReader> opened = new HashMap<>();

    public final Context context;
    public final Handler handler;
    public final int type;
    public BluetoothDevice device;
    public ThaiIdCard card = new ThaiIdCard();
    public boolean powered = false;

    public FTReader(Context context, Handler handler, int type) {
        this.context = context;
        this.handler = handler;
        this.type = type;
    }

    public void readerOpen(BluetoothDevice device) throws FTException {
        if (device == null || device.getName() == null) {
            throw new FTException("no device");
        }
        this.device = device;
        synchronized (opened) {
            opened.put(device.getName(), this);
        }
    }

    private FTReader open(String name) throws FTException {
        synchronized (opened) {
            FTReader reader = opened.get(name);
            if (reader == null) {
                throw new FTException("reader " + name + " is not open");
            }
            return reader;
        }
    }

    public byte[] readerPowerOn(String name, int slot) throws FTException {
        FTReader reader = open(name);
        if (reader.card == null) {
            throw new FTException("card is absent");
        }
        reader.powered = true;
        return ThaiIdCard.ATR.clone();
    }

    public void readerPowerOff(String name, int slot) throws FTException {
        open(name).powered = false;
    }

    public byte[] readerXfr(String name, int slot, byte[] command) throws FTException {
        FTReader reader = open(name);
        if (reader.card == null || !reader.powered) {
            throw new FTException("card is not powered");
        }
        return reader.card.process(command);
    }

    /** 1 with a card in the slot, 3 without one. */
    public int readerGetSlotStatus(String name, int slot) throws FTException {
        return open(name).card == null ? 3 : 1;
    }

    public byte[] readerGetSerialNumber(String name) throws FTException {
        return open(name).device.getAddress().replace(":", "").getBytes();
    }

    /** Seven bytes of the address, so no UID is 16 hex digits long. */
    public byte[] readerGetUID(String name) throws FTException {
        String address = open(name).device.getAddress().replace(":", "");
        byte[] uid = new byte[7];
        for (int i = 0; i < 6; i++) {
            uid[i + 1] = (byte) Integer.parseInt(address.substring(2 * i, 2 * i + 2), 16);
        }
        return uid;
    }

    public byte[] readerGetReaderName(String name) throws FTException {
        return open(name).device.getName().getBytes();
    }

    public String readerGetFirmwareVersion(String name) throws FTException {
        open(name);
        return "2.0";
    }

    public String getBleFirmwareVersion() throws Exception {
        if (device == null) {
            throw new FTException("no device");
        }
        return readerGetFirmwareVersion(device.getName());
    }

    public int readerGetType(String name) throws FTException {
        open(name);
        return type;
    }

    public byte[] readerGetHardwareInfo(String name) throws FTException {
        open(name);
        return new byte[] {(byte) type};
    }

    public byte[] readerGetManufacturer(String name) throws FTException {
        open(name);
        return "Simulated Devices".getBytes();
    }

    public void readerClose(String name) throws FTException {
        synchronized (opened) {
            opened.remove(open(name).device.getName());
        }
    }
}
