/*
 * Drives each transport's driver against DemoHost's simulated readers: UsbDriver over USB,
 * BluetoothDriver over classic Bluetooth, BluetoothLink over BLE and SmartCardManager on an ACS
 * terminal. readsTheCard runs one shared sequence on each of them: select the ID application, read
 * the text, number and photo, query protocol, ATR and status, then end the card operation. The
 * last test empties the card slots and checks the error codes the drivers return.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.acs.smartcardio.BluetoothSmartCard;
import com.acs.smartcardio.BluetoothTerminal;
import com.acs.smartcardio.BluetoothTerminalManager;
import com.ftsafe.readerScheme.FTReader;

import javax.smartcardio.CardTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rd.NADemo.DemoHost;

/**
 * Each transport's driver reading the simulated card. The readers are not licensed, so the card
 * connection is refused (-2); the reads then begin behind that check, with the connection handed
 * to the CardReader as connect would on a licensed reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderDriverTest {
    private DemoHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = new DemoHost();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Refused by the licence, then connected behind the check and the ID application selected. */
    private void connectBehindTheLicence(ReaderDriver driver) {
        assertEquals(-2, driver.connectCard());
        // connectCard leaves the card's connection null after the refusal, so the driver's own
        // connection is copied in here; without it, selectAid would have nothing to send on.
        driver.card.connection = driver.connection;
        assertEquals(0, driver.card.selectAid());
    }

    private void readsTheCard(ReaderDriver driver) {
        connectBehindTheLicence(driver);
        // The text is '#'-separated fields that begin with the 13-digit number, followed by the
        // Thai name and the English name.
        String text = driver.readText(0);
        assertTrue(text, text.startsWith("1101700230705#นาย#สมมติ##ตัวอย่าง#Mr.#Sample##Example#99#หมู่ที่ 9#"));
        // Level 2 repeats the level 0 text and adds more fields, ending with "#01#1".
        assertTrue(driver.readText(2).startsWith(text + "#"));
        assertTrue(driver.readText(2).endsWith("#01#1"));
        assertEquals("1101700230705", driver.readNumber());
        byte[] photo = driver.readPhoto();
        // 5120 bytes that begin FF D8, the JPEG start-of-image marker.
        assertEquals(5120, photo.length);
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
        // One-element arrays serve as out parameters for protocolAndAtr.
        int[] protocol = new int[1];
        String[] atr = new String[1];
        assertEquals(0, driver.protocolAndAtr(protocol, atr));
        assertEquals(1, protocol[0]);
        // 1 means a card is in the slot; reportsAMissingCardAndAFailedRead gets 3 with the slot
        // empty.
        assertEquals(1, driver.cardStatus());
        driver.endCardOperation();
        // After endCardOperation, reads fail with "-6".
        assertEquals("-6", driver.readNumber());
    }

    @Test
    public void readsTheCardOverUsb() {
        UsbDriver usb = new UsbDriver(activity, "NA", "A");
        assertEquals(0, usb.connect(new ReaderDevice(host.usbDevice, 1, 0, activity, "NA", "A"), 1));
        readsTheCard(usb);
    }

    @Test
    public void readsTheCardOverBluetoothAndBle() {
        BluetoothDriver bt = new BluetoothDriver(activity, "NA", "A");
        assertEquals(0, bt.openReader(new ReaderDevice(host.classic, 2, "NA", "A")));
        readsTheCard(bt);
        assertEquals(DeviceType.BT_DEVICE, bt.connection.getType());
        assertEquals(DemoHost.CLASSIC_NAME, bt.readerName(bt.device));

        BluetoothLink ble = new BluetoothLink(activity, "NA", "A");
        assertEquals(0, ble.openReader(new ReaderDevice(host.ble, 3, "NA", "A")));
        readsTheCard(ble);
        assertEquals(DeviceType.BTLE_DEVICE, ble.connection.getType());
    }

    @Test
    public void readsTheCardOnAnAcsTerminal() {
        // The scan calls back during startScan, so found[0] is set before the next line; the array
        // lets the lambda store the terminal, since a local variable cannot be assigned from
        // inside it.
        BluetoothTerminalManager manager = BluetoothSmartCard.getInstance(activity).getManager();
        CardTerminal[] found = new CardTerminal[1];
        manager.startScan(0, terminal -> found[0] = terminal);
        SmartCardManager acs = new SmartCardManager(activity, "NA", "A");
        ReaderDevice device = new ReaderDevice(found[0], "NA", "A");
        assertEquals("TDA3901BE_6A7B8C", device.getUniqueKey());
        assertEquals(0, acs.connectTerminal(device, manager));
        readsTheCard(acs);
        assertEquals("ACR1255U-J16A7B8C", acs.readerId(device));
    }

    @Test
    public void reportsAMissingCardAndAFailedRead() {
        // The card is removed before connect, so the driver sees an empty slot from the start.
        host.usbReader.card = null;
        UsbDriver usb = new UsbDriver(activity, "NA", "A");
        usb.connect(new ReaderDevice(host.usbDevice, 1, 0, activity, "NA", "A"), 1);
        assertEquals(3, usb.cardStatus());
        usb.card.connection = usb.connection;
        assertEquals(-1, usb.card.selectAid());
        // The failed read gives "-7" as text, and the photo comes back as the byte 'E' followed by
        // -7.
        assertEquals("-7", usb.readText(0));
        byte[] photo = usb.readPhoto();
        assertEquals('E', photo[0]);
        assertEquals(-7, photo[1]);

        BluetoothDriver bt = new BluetoothDriver(activity, "NA", "A");
        bt.openReader(new ReaderDevice(host.classic, 2, "NA", "A"));
        // FTReader.opened is keyed by device name, so this empties the slot of the reader that
        // openReader just opened.
        FTReader.opened.get(DemoHost.CLASSIC_NAME).card = null;
        assertEquals(3, bt.cardStatus());

        SmartCardManager acs = new SmartCardManager(activity, "NA", "A");
        // With no terminal connected, both readerId(null) and connectCard give -3.
        assertEquals("-3", acs.readerId(null));
        assertEquals(-3, acs.connectCard());
    }
}
