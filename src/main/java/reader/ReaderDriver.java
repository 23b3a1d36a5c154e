/*
 * What the four drivers of ReaderLib share: one reader's CardReader2 connection (USB, Bluetooth
 * and BLE, or ACS terminal, by the ReaderDevice's connection type) joined with the card logic of a
 * CardReader under ReaderLib's licence settings. Reads answer text, with "-N" for error N; the
 * photo answers 'E' and the code on error.
 */
package reader;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;

public abstract class ReaderDriver {
    public final Activity activity;
    public final LicenseConfig settings;
    public CardReader2 connection;
    public CardReader card;
    public ReaderDevice device;
    /** The USB reader mode: 1 negotiates the card's parameters at power on. */
    public int readerMode = 1;

    protected ReaderDriver(Activity activity, String appId, String appKey) {
        this.activity = activity;
        this.settings = LicenseConfig.getInstance(appId, appKey);
    }

    /** Opens the transport to the reader: 0, or -3 when it can't be reached. */
    public final int openReader(ReaderDevice readerDevice) {
        closeReader();
        try {
            if (readerDevice.getConnectionType() == 1) {
                UsbCardReader usb = new UsbCardReader((UsbManager) activity.getSystemService(Context.USB_SERVICE), readerDevice.getUsbDevice());
                usb.powerMode = readerMode;
                usb.openDevice();
                connection = usb;
            } else if (readerDevice.getConnectionType() == 4) {
                connection = new TerminalConnection(readerDevice.getCardTerminal());
            } else {
                connection = new BluetoothReader(readerDevice.getBluetoothDevice(), activity);
            }
        } catch (Exception e) {
            connection = null;
            return -3;
        }
        device = readerDevice;
        card = new CardReader(readerDevice.getUniqueKey(), settings);
        return 0;
    }

    /** Keeps the reader open: opens it again, up to three times, once it no longer answers. */
    public final int reconnect(ReaderDevice readerDevice) {
        if (connection != null && device == readerDevice && connection.getCardState() != 612) {
            return 0;
        }
        int ret = -3;
        for (int attempt = 0; attempt < 3 && ret != 0; attempt++) {
            ret = openReader(readerDevice);
        }
        return ret;
    }

    /** Connects the card under the licence rules of CardReader.connect, then selects the ID application. */
    public final int connectCard() {
        if (connection == null) {
            return -3;
        }
        int ret = card.connect(activity, connection, device, settings.isVerified(), settings.getDataPath(), settings.getDataMark());
        return ret != 0 ? ret : card.selectAid();
    }

    public final int cardStatus() {
        return connection == null ? -1 : connection.getCardState();
    }

    public final String readText(int flag) {
        return card == null ? "-3" : card.getInfoString(flag);
    }

    public final String readNumber() {
        return card == null ? "-3" : card.readCardNumber();
    }

    public final byte[] readPhoto() {
        InputStream photo = card == null ? null : card.getDataStream();
        try {
            if (photo != null) {
                return photo.readAllBytes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[] {'E', (byte) (card == null ? -3 : card.isPowered() ? -6 : -7)};
    }

    /** The reader's identifying text without spaces, "" when there is none. */
    public String readerId(ReaderDevice readerDevice) {
        String id = connection == null ? null : connection.getDeviceName(readerDevice);
        return id == null ? "" : id.replaceAll(" ", "");
    }

    public final String readerName(ReaderDevice readerDevice) {
        return connection == null ? "" : connection.describe(readerDevice);
    }

    /** Protocol into protocol[0], ATR into atr[0], for a card that CardReader.connect accepted. */
    public final int protocolAndAtr(int[] protocol, String[] atr) {
        if (card == null || card.connection == null) {
            return -3;
        }
        return card.readProtocolAndAtr(protocol, atr);
    }

    public final int endCardOperation() {
        if (card != null && card.connection != null) {
            card.disconnect();
        }
        return 0;
    }

    public int closeReader() {
        if (connection instanceof UsbCardReader) {
            ((UsbCardReader) connection).closeDevice();
        } else if (connection instanceof BluetoothReader) {
            ((BluetoothReader) connection).close();
        } else if (connection != null) {
            connection.powerOffCard();
        }
        connection = null;
        card = null;
        return 0;
    }
}
