/*
 * Drives MainActivity as a user would, through DemoHost. Each test gets a fresh host whose start()
 * has already created the activity and let it open the library. The test clicks buttons by label
 * and then checks the entries each command appended to the log view. Tests that need a reader
 * click List and then Select first, because later commands act on the selected reader.
 */
package rd.NADemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import res.DrawableIds;
import res.ViewIds;

/** The demo's jobs, clicked through MainActivity as a user would, on the stand-in readers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each log entry ends with this separator, so appending it makes a match stop where the entry
     * stops: "Return > 1" cannot match inside "Return > 12".
     */
    private static final String LINE = "\n------------------------------";
    private DemoHost host;

    @Before
    public void setUp() throws Exception {
        host = new DemoHost();
        host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void assertLogged(String entry) {
        // The full log is the failure message, so a mismatch shows what was actually written.
        assertTrue(host.log(), host.log().contains(entry + LINE));
    }

    private String libPath() {
        // The activity keeps the library's data file here, under its files directory. The start
        // test checks that the file exists and that openLibNA was given this path.
        return host.activity.getFilesDir() + "/NADemo/rdnidlib.dls";
    }

    @Test
    public void startShowsTheScreenAndOpensTheLibrary() {
        assertEquals("NADemo 1.0.0", host.activity.getActionBar().getTitle().toString());
        assertArrayEquals(new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(new File(libPath()).exists());
        assertLogged("setListenerNA");
        assertLogged("setPermissionsNA(1)\n   Return > 1");
        assertLogged("openLibNA(\"" + libPath() + "\")\n   Result > 0");
        assertEquals(libPath() + "#2027-12-31#1|0|1.0.0",
                ((TextView) host.activity.findViewById(ViewIds.libInfoText)).getText().toString());
    }

    @Test
    public void listOptionTakesTwoHexDigits() {
        host.activity.listOptionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("1F", input.getText().toString());
        // Characters that are not hex digits are dropped as they are typed, leaving "5".
        input.setText("g5");
        assertEquals("5", input.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A single digit is rejected: the dialog stays open and the button keeps its old value.
        assertTrue(dialog.isShowing());
        assertEquals("List Option: 1F", host.activity.listOptionButton.getText().toString());
        // Three digits are accepted and shown as "0A", so only the first two are kept and the
        // letter is upper-cased.
        input.setText("0a3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("List Option: 0A", host.activity.listOptionButton.getText().toString());
    }

    @Test
    public void listShowsTheFourReaders() {
        host.click("List");
        // Option 1F lists the USB reader, the bonded ACS terminal and both Bluetooth readers that
        // DemoHost reports through discovery, in this order.
        assertLogged("getReaderListNA (1F)\n   Return > 4\n   Result > Simulated CCID Reader_0\n   Result > TDA3901BE_6A7B8C"
                + "\n   Result > TDAi301BT_FT301_0A1B2C\n   Result > TDAx301BLx_FT301BLE_3D4E5F");
        assertEquals(4, host.activity.readerSpinner.getAdapter().getCount());
    }

    @Test
    public void selectShowsTheReaderAndDeselectClearsIt() {
        host.click("List");
        // Select acts on the spinner's current item, which after List is the first one, the USB
        // reader.
        host.click("Select");
        assertLogged("selectReaderNA (\"Simulated CCID Reader_0\")\n   Return > 0" + LINE
                + "\ngetReaderInfoNA\n   Return > 0\n   Result > USB#FL#Simulated CCID Reader#SIM0001");
        assertEquals("Simulated CCID Reader_0: Selected", host.activity.selectedView.getText().toString());
        host.click("Deselect");
        assertLogged("deselectReaderNA\n   Return > 0");
        assertEquals("", host.activity.selectedView.getText().toString());
    }

    @Test
    public void selectReachesTheAcsBluetoothAndBleReaders() {
        host.click("List");
        String[] infos = {"BLE#FL#TDA3901BE#ACR1255U-J1 6A7B8C", "BLT#FL#TDAi301BT#FT301_0A1B2C", "BLE#FL#TDAi301BL#FT301BLE_3D4E5F"};
        for (int i = 1; i <= 3; i++) {
            // Spinner positions 1 to 3 follow the order List produced, so infos must keep that
            // same order.
            host.activity.readerSpinner.setSelection(i);
            host.click("Select");
            assertLogged("getReaderInfoNA\n   Return > 0\n   Result > " + infos[i - 1]);
        }
        host.click("Deselect");
    }

    @Test
    public void connectCardIsRefusedOnAReaderThatIsNotVl() {
        host.click("List");
        host.click("Select");
        // One click on Connect Card writes both the connect entry and a card info entry.
        host.click("Connect Card");
        assertLogged("connectCardNA\n   Return > -2");
        assertLogged("getCardInfoNA\n   Return > -3\n   Result >  ATR: null (Protocol: 0)");
        host.click("Card Status");
        assertLogged("getCardStatusNA\n   Return > 1");
        host.click("Disconnect Card");
        assertLogged("disconnectCardNA\n   Return > 0");
    }

    @Test
    public void readsAnswerThatTheCardIsNotConnected() {
        host.click("List");
        host.click("Select");
        // The connection was refused, so every read below fails: the ID reads with -7, the EMV
        // field with -20 and the RID with -3.
        host.click("Connect Card");
        host.click("Read Text");
        assertLogged("getNIDTextNA()\n   Return > -7");
        host.click("Read Text (1)");
        assertLogged("getNIDTextNA(1)\n   Return > -7");
        host.click("Read Text Field 1");
        assertLogged("getEmvTextCA\n   Return > -20");
        host.click("Read Number");
        assertLogged("getNIDNumberNA\n   Return > -7");
        host.click("Read Photo");
        assertLogged("getNIDPhotoNA\n   Return > -7");
        ImageView photo = host.activity.findViewById(ViewIds.photoImage);
        assertEquals(DrawableIds.defaultPhoto, shadowOf(photo.getDrawable()).getCreatedFromResId());
        host.click("Get RID");
        assertLogged("getRidNA\n   Return > -3");
    }

    @Test
    public void licenceInfoShowsTheDataFileAndItsUpdateIsRefused() {
        host.click("Licence Info");
        assertLogged("getLicenseInfoNA\n   Return > 0\n   Result > " + libPath() + "#RDNIDLIB/NA#2027-12-31");
        // DemoHost points the licence URL at a server that refuses, so the update fails with -11.
        host.click("Update Licence");
        assertLogged("updateLicenseFileNA\n   Return > -11");
    }

    @Test
    public void backClosesTheLibraryAndExits() throws InterruptedException {
        SecurityManager previous = System.getSecurityManager();
        int[] exitStatus = {-1};
        // Back ends in System.exit. This manager records the status and throws instead, so the
        // test JVM keeps running, and it allows every other permission check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        // The SecurityException thrown by the exit attempt would otherwise surface as an uncaught
        // error when it is raised on the worker thread.
        host.activity.workerThread.setUncaughtExceptionHandler((thread, exit) -> { });
        try {
            host.activity.onBackPressed();
            // Waits up to ten seconds for the worker to finish, then idles the main looper so that
            // any work posted to it runs before the log is read.
            host.activity.workerThread.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setSecurityManager(previous);
        }
        assertLogged("closeLibNA\n   Return > 0");
        assertEquals(0, exitStatus[0]);
    }
}
