package app.nid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rd.NADemo.DemoHost;
import reader.RecordListener;

/** ReaderLib's own rules: the order of calls, the data file, the "CA" trial and the picker dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLibTest {
    private DemoHost host;
    private Activity activity;
    private final Recorder recorder = new Recorder();

    /**
     * Keeps the last value of the callbacks the tests read and ignores the rest. Fields start at
     * 1, a value no test expects, so an assertion on 0 or a negative code passes only if the
     * callback really fired.
     */
    static class Recorder implements RecordListener {
        int end = 1;
        int code = 1;
        int listCount = 1;
        ArrayList list;

        public void onNamedInt(String type, int offset) { }
        public void onNamedValue(String type, int offset) { }
        public void onNamedFlag(String type, int offset) { }
        public void onCode(int code) { this.code = code; }
        public void onLength(int length) { }
        /**
         * The offset argument is stored as listCount, and the tests read it as the outcome of a
         * scan: -10 before initialize, 1 after a pick or a plain scan, 0 after the dialog closes
         * without a pick.
         */
        public void onList(ArrayList list, int offset) { this.list = list; listCount = offset; }
        public void onBytes(byte[] b, int offset) { }
        public void onEnd(int value) { end = value; }
    }

    @Before
    public void setUp() throws Exception {
        host = new DemoHost();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the licence server that DemoHost started and clears the URL setting it set, so the
        // next test starts from the same state.
        host.close();
    }

    private ReaderLib lib(String appId) {
        ReaderLib lib = new ReaderLib(activity, appId, "A");
        lib.setCallback(recorder);
        return lib;
    }

    @Test
    public void refusesCallsBeforeInitialize() {
        ReaderLib lib = lib("NA");
        assertEquals(-10, lib.getLastErrorCode());
        assertEquals(-10, lib.readStatusCode());
        assertEquals(-10, lib.getVersionInfo(new String[1]));
        assertEquals(-10, lib.getLicenseInfo(new String[1]));
        assertEquals(-10, lib.disconnectReader());
        assertEquals(-10, lib.readDigest(new byte[16]));
        // scanWithMode and connectReader report through the listener rather than a return value,
        // so their refusals are read from the Recorder.
        lib.scanWithMode(1);
        assertEquals(-10, recorder.listCount);
        lib.connectReader("any");
        assertEquals(-10, recorder.code);
        assertEquals(-13, lib.setReaderMode(2));
    }

    @Test
    public void initializeChecksTheDataFile() {
        ReaderLib lib = lib("NA");
        lib.initialize(activity.getFilesDir() + "/missing.dls");
        assertEquals(-12, recorder.end);

        lib.initialize("");
        assertEquals(0, recorder.end);
        String[] info = new String[1];
        // After initialize("") the licence info still fails with -12, the same code the missing
        // file gave, while the version info succeeds.
        assertEquals(-12, lib.getLicenseInfo(info));
        assertEquals(0, lib.getVersionInfo(info));
        assertEquals("##1|0|1.0.0", info[0]);
        lib.connectReader("");
        assertEquals(-13, recorder.code);
        // An empty reader name and an unknown one are told apart: -13 for the first, -3 for the
        // second.
        lib.connectReader("Unknown_0");
        assertEquals(-3, recorder.code);
    }

    @Test
    public void theCaTrialIsOver() {
        lib("CA").initialize("");
        assertEquals(-99, recorder.end);
    }

    @Test
    public void pickerDialogShowsTheReadersAndPublishesThePick() {
        ReaderLib lib = lib("NA");
        lib.initialize("");
        // With the 0x80 bit set, the scan shows the picker dialog, and the looper must be idled
        // before the dialog can be fetched.
        lib.scanWithMode(0x80 | 0x01);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please select a reader.", lib.statusText.getText().toString());
        assertEquals(View.INVISIBLE, lib.progressBar.getVisibility());
        // Builds the first row with the dialog's own adapter to check its label and that a USB
        // reader gets the usb icon.
        View row = dialog.getListView().getAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals("Simulated CCID Reader_0", ((TextView) row.findViewById(ViewIds.label)).getText().toString());
        assertEquals(Icons.usb, shadowOf(((ImageView) row.findViewById(ViewIds.icon)).getDrawable()).getCreatedFromResId());

        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A pick publishes a one-element list holding just the chosen name, which connectReader
        // then accepts with 0.
        assertEquals(1, recorder.listCount);
        assertEquals(Arrays.asList("Simulated CCID Reader_0"), recorder.list);
        lib.connectReader("Simulated CCID Reader_0");
        assertEquals(0, recorder.code);

        // Cancel publishes an empty list; a later scan without the dialog lists the readers again
        lib.scanWithMode(0x80 | 0x01);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recorder.listCount);
        // Without 0x80 no dialog appears, and the scan reports its count straight away.
        lib.scanWithMode(0x01);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.listCount);
    }
}
