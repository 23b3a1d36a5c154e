/*
 * Tests the licence rules against simulated readers. DictionaryFile reads a small key=value data
 * file that holds a mark, an expiry and a reader, and LicenseConfig gives each family its dates
 * and data path. CardReader.connect returns -2 for a reader that file does not list, and
 * FirmwareUpdater.checkVersion returns a code for each missing piece. Every test gets a fresh
 * DemoHost and Robolectric Activity from setUp, and the activity's files directory holds the data
 * files the tests write.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rd.NADemo.DemoHost;

/** The licence rules: the data file, its mark and readers, and CardReader.connect's checks. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private DemoHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = new DemoHost();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes the host that setUp made for this test, so no test shares one with the next.
        host.close();
    }

    /**
     * FileWriter without append truncates, so every call rewrites the same licence.dls and returns
     * the same path; the second call in readsTheDataFile replaces the first file's text.
     */
    private String file(String text) throws IOException {
        File file = new File(activity.getFilesDir(), "licence.dls");
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file.getPath();
    }

    @Test
    public void readsTheDataFile() throws Exception {
        DictionaryFile dictionary = new DictionaryFile();
        // The text has a '#' comment line, and its keys appear both with and without spaces around
        // '='; both forms must parse.
        String path = file("# test\nmark = RDNIDLIB/NA\nexpiry=2027-12-31\nreader=TESTREADER01\n");
        assertEquals(0, dictionary.selectVersion(path, "RDNIDLIB/NA"));
        assertEquals("2027-12-31", new SimpleDateFormat("yyyy-MM-dd").format(dictionary.computeDate()));
        assertEquals(0, dictionary.verifyKey("TESTREADER01"));
        assertEquals(-2, dictionary.verifyKey("OTHERREADER"));
        // The same file gives -1 when the asked mark differs from the one it holds.
        assertEquals(-1, dictionary.selectVersion(path, "RDNIDLIB/CA"));

        // This file has no mark and an expiry that is not a date; after it, computeDate gives null
        // rather than the 2027 date read before.
        assertEquals(-1, dictionary.selectVersion(file("expiry=someday\n"), "RDNIDLIB/NA"));
        assertNull(dictionary.computeDate());
        // A missing file throws FileNotFoundException here instead of returning a code.
        try {
            dictionary.selectVersion(activity.getFilesDir() + "/none.dls", "RDNIDLIB/NA");
            throw new AssertionError("a missing file opened");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void onlyTheCaFamilyHasTheTrialAndItsDatesArePast() {
        LicenseConfig ca = LicenseConfig.getInstance("CA", "A");
        assertTrue(ca.getAllowed()[1] && ca.getAllowed()[3]);
        assertTrue(new Date().after(ca.getStartDate()) && new Date().after(ca.getWarnDate()) && new Date().after(ca.getEndDate()));
        assertFalse(LicenseConfig.getInstance("NA", "A").getAllowed()[1]);
        // The data path is the base path followed by the data file, "/data/NADemo" +
        // "/rdnidlib.dls", and the mark is built from the family "NA".
        LicenseConfig na = new LicenseConfig("NA");
        na.setBasePath("/data/NADemo");
        na.setDataFile("/rdnidlib.dls");
        assertEquals("/data/NADemo/rdnidlib.dls", na.getDataPath());
        assertEquals("RDNIDLIB/NA", na.getDataMark());
    }

    @Test
    public void connectRefusesAReaderThatTheFileDoesNotLicense() throws Exception {
        ReaderDevice device = new ReaderDevice(host.usbDevice, 1, 0, activity, "NA", "A");
        UsbCardReader usb = new UsbCardReader((android.hardware.usb.UsbManager) activity.getSystemService(Activity.USB_SERVICE), host.usbDevice);
        usb.openDevice();
        CardReader card = new CardReader("reader", LicenseConfig.getInstance("NA", "A"));
        // This file has the right mark but no reader line, so the reader is not licensed.
        String licence = file("mark=RDNIDLIB/NA\nexpiry=2027-12-31\n");
        // Each of these three calls gives -2, whatever the mark asked and the boolean flag.
        assertEquals(-2, card.connect(activity, usb, device, true, licence, "RDNIDLIB/NA"));
        assertEquals(-2, card.connect(activity, usb, device, true, licence, "RDNIDLIB/CA"));
        assertEquals(-2, card.connect(activity, usb, device, false, licence, "RDNIDLIB/NA"));
        // A missing file gives -1 from connect, not the exception that selectVersion throws.
        assertEquals(-1, card.connect(activity, usb, device, true, activity.getFilesDir() + "/none.dls", "RDNIDLIB/NA"));
        // No refusal leaves a connection behind.
        assertNull(card.connection);

        // A "VL" model needs no data file
        device.setModelCode("R-021R");
        // An empty path and an empty mark are accepted for this model, and the USB reader becomes
        // the connection.
        assertEquals(0, card.connect(activity, usb, device, false, "", ""));
        assertEquals(usb, card.connection);
    }

    @Test
    public void theLicenceUpdateNeedsADataFileAndTheService() {
        // The updaters made below see the changes to this config: -12 while it is unverified, -11
        // once it is verified but no rdnidlib.dls exists in the files directory, and -1 with the
        // service setting empty.
        LicenseConfig config = LicenseConfig.getInstance("NA", "B");
        config.setVerified(false);
        assertEquals("-12", new FirmwareUpdater(activity, "NA", "B").checkVersion());
        config.setVerified(true);
        config.setBasePath(activity.getFilesDir().getPath());
        config.setDataFile("/rdnidlib.dls");
        assertEquals("-11", new FirmwareUpdater(activity, "NA", "B").checkVersion());
        // System properties are process-wide, so this empty setting stays in place for later tests
        // in the same JVM unless it is cleared.
        System.setProperty(FirmwareUpdater.URL_SETTING, "");
        assertEquals("-1", new FirmwareUpdater(activity, "NA", "B").checkVersion());
    }
}
