/*
 * Drives a card-reader library from a demo screen: each button posts a command string to a
 * background HandlerThread, whose WorkerHandler calls the ReaderLib and either logs the return
 * code itself or leaves the answer to the RecordListener. Every path ends in appendLog,
 * which marshals text onto the UI thread, and enableButtons, so buttons stay disabled from the
 * moment a command is taken until its result is logged. At startup onCreate copies the library
 * file out of the app assets, registers the listener and queues "openlib". The worker, listener
 * and UI share openPath, selectedReaderName and lastReadCommand. The remaining class is a hex-only
 * input filter for the list-option dialog.
 */
package rd.NADemo;

import app.nid.ReaderLib;
import reader.RecordListener;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;
import permission.PermissionUtil;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
   /**
    * Created in a field initializer, so it binds to the looper of the thread that builds the
    * activity; all view updates from the worker and from listener callbacks go through this
    * handler or runOnUiThread.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Started in onCreate before any click handler can run; it is the single thread that runs every
    * reader command, so commands execute one at a time in click order.
    */
   HandlerThread workerThread;
   WorkerHandler workerHandler;
   /**
    * Stays null if the package lookup in onCreate fails, in which case the labels built from it
    * read "NADemo null".
    */
   private String versionName;

    TextView libInfoView;
    LinearLayout readerLayout;
    TextView selectedView;
    TextView logView;
    ScrollView logScroll;
    ImageView photoView;
    Spinner readerSpinner;
    Button getReaderListButton;
    Button listOptionButton;
    Button selectReaderButton;
    Button deselectReaderButton;
    Button connectCardButton;
    Button disconnectCardButton;
    Button readDataButton;
    Button readNumberButton;
    Button readPhotoButton;
    Button getRidButton;
    Button readATextButton;
    Button getEmvTextButton;
    Button getLicenseInfoButton;
    Button updateLicenseFileButton;
    Button cardInfoButton;

    ReaderLib readerLib;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Assigned from getSupportActionBar() in onCreate and later given a label through setTitle().
     */
    androidx.appcompat.app.ActionBar actionBar;

    /**
     * Joined with getFilesDir() and libFileName to form libPath, e.g. "<files
     * dir>/NADemo/rdnidlib.dls".
     */
    String appDirName = "/NADemo";
    String libFileName = "/rdnidlib.dls";
    String libPath = "";
    /**
     * The path handed to initialize; onEnd treats an empty value as the "VL only" case and adds
     * a suffix to its log and label.
     */
    String openPath = "";
    /**
     * Written by the worker before connectReader and read in onCode to build the status text and log
     * entry, so it must be set before the call that triggers onCode.
     */
    String selectedReaderName = "";

    /**
     * Set by the "readdata" and "readAText" commands just before readDataWithFlag so that onNamedInt can
     * tell which of the two requests it is answering.
     */
    String lastReadCommand = "";

    /**
     * Callbacks arrive from the library, possibly off the UI thread, so every view change here
     * goes through mainHandler and every path finishes with appendLog and enableButtons to undo
     * the disable done by the worker.
     */
    RecordListener readerListener = new RecordListener() {

        @Override
        public void onEnd(int code) {
            String result;
            String suffix = "";

            // compareTo returning 0 means openPath equals the empty string.
            if (openPath.compareTo("") == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        actionBar.setTitle("NADemo " + versionName + " (VL only)");
                    }
                });
                suffix = " (For Virtual Licensing readers only)";
            }

            result = "openLibNA(\"" + openPath + "\")\n   Result > " + code + suffix;

            result += "\n------------------------------";

            // get library version & set to text field
            if (code == 0) {
                // One-element array used as an out-parameter that the library fills in.
                String[] verInfo = new String[1];
                if (readerLib.getVersionInfo(verInfo) == 0) {
                    libInfoView.setText(verInfo[0]);
                }
            }
            appendLog(result);
            enableButtons();
        }

        @Override
        public void onList(ArrayList names, int code) {
            String result;

            if (code == 0) {
                // The label's suffix is the last two characters of the list-option button text,
                // e.g. "List Option: 1F" gives "getReaderListNA (1F)". On code 0 the names are
                // logged but the spinner is left as it was.
                result = "getReaderListNA (" + listOptionButton.getText().toString().substring(listOptionButton.length() - 2, listOptionButton.length()) + ")\n   Return > " + names.size();
                for (Object name : names) {

                    result += "\n   Result > " + name;
                }
                result += "\n------------------------------";
            } else if (code > 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter adapter = new ArrayAdapter<>(MainActivity.this, LayoutIds.readerItem, names);
                        readerSpinner.setAdapter(adapter);
                    }
                });

                result = "getReaderListNA (" + listOptionButton.getText().toString().substring(listOptionButton.length() - 2, listOptionButton.length()) + ")\n   Return > " + names.size();

                for (Object name : names) {
                    result += "\n   Result > " + name;
                }
                result += "\n------------------------------";
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter adapter = new ArrayAdapter<>(MainActivity.this, LayoutIds.readerItem);
                        readerSpinner.setAdapter(adapter);
                    }
                });
                result = "getReaderListNA (" + listOptionButton.getText().toString().substring(listOptionButton.length() - 2, listOptionButton.length()) + ")\n   Return > " + code;
                result += "\n------------------------------";
            }

            appendLog(result);
            enableButtons();

        }

        @Override
        public void onCode(int code) {
            String result;

            if (code == 0) {
                // Success and failure both rewrite the reader status row, so the display always
                // reflects the latest selection attempt.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedView.setText(selectedReaderName + ": Selected");
                        readerLayout.setBackgroundColor(0x88196F3D);
                        selectedView.setTextColor(0xFFFFFFFF);
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedView.setText("");
                        readerLayout.setBackgroundColor(0x88FF0000);
                        selectedView.setTextColor(0xFFFFFFFF);
                    }
                });
            }

            result = "selectReaderNA (\"" + selectedReaderName + "\")\n   Return > " + code;

            result += "\n------------------------------";

            // Only after a successful selection is getReaderInfo called; its result is logged
            // under the getReaderInfoNA label and its text shown only when it also returns 0.
            if (code == 0) {
                result += "\n";

                String[] str = new String[1];

                code = readerLib.getReaderInfo(str);

                result += "getReaderInfoNA\n   Return > " + code;

                if (code == 0) result += "\n   Result > " + str[0];

                result += "\n------------------------------";
            }

            appendLog(result);
            enableButtons();
        }

        @Override
        public void onNamedInt(String key, int val) {
            String result;

            // The label depends on which of the two read commands ran last; any value other than
            // "readdata" gives the "(1)" form.
            if (lastReadCommand.compareTo("readdata") == 0) {
                result = "getNIDTextNA()\n   Return > " + val;
            } else {
                result = "getNIDTextNA(1)\n   Return > " + val;
            }

            // A zero value means success, and only then is the returned text added to the log.
            if (val == 0) {
                result += "\n   Result > " + key;
            }
            result += "\n------------------------------";

            appendLog(result);
            enableButtons();
        }
        
        @Override
        public void onNamedFlag(String key, int val) {
            String result;
            
            result = "getNIDNumberNA\n   Return > " + val;

            if (val == 0) {
                result += "\n   Result > " + key;
            }
            result += "\n------------------------------";

            appendLog(result);
            enableButtons();
        }
        
        @Override
        public void onBytes(byte[] val, int code) {
            String result = "getNIDPhotoNA\n   Return > " + code;

            // The bitmap is decoded on the UI thread from the received bytes; the "readphoto"
            // command has already reset photoView, so a failed read leaves that picture in place.
            if (code == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Captures the callback's byte array; decodeByteArray returns null for
                        // bytes it cannot decode, which setImageBitmap shows as an empty image.
                        byte[] data = val;
                        Bitmap bitmapphoto = BitmapFactory.decodeByteArray(data, 0, data.length);
                        photoView.setImageBitmap(bitmapphoto);
                    }
                });
            }

            result += "\n------------------------------";

            appendLog(result);
            enableButtons();
        }

        @Override
        public void onNamedValue(String key, int val) {
            String result = "getEmvTextCA\n   Return > " + val;

            if (val == 0) {
                result += "\n   Result > " + key;
            }
            result += "\n------------------------------";

            appendLog(result);
            enableButtons();
        }

        @Override
        public void onLength(int val) {
            // Only the return value is logged; this callback carries no other result.
            String result = "updateLicenseFileNA\n   Return > " + val;

            result += "\n------------------------------";

            appendLog(result);
            enableButtons();
        }
    };

    /**
     * Called by the worker at the start of every command; wrapping in runOnUiThread is required
     * because the worker thread may not touch views.
     */
    public void disableButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getRidButton.setEnabled(false);
                getReaderListButton.setEnabled(false);
                listOptionButton.setEnabled(false);
                selectReaderButton.setEnabled(false);
                deselectReaderButton.setEnabled(false);
                connectCardButton.setEnabled(false);
                disconnectCardButton.setEnabled(false);
                readDataButton.setEnabled(false);
                readNumberButton.setEnabled(false);
                readPhotoButton.setEnabled(false);
                cardInfoButton.setEnabled(false);
                readATextButton.setEnabled(false);
                getEmvTextButton.setEnabled(false);
                getLicenseInfoButton.setEnabled(false);
                updateLicenseFileButton.setEnabled(false);
            }
        });
    }

    /**
     * Called by the worker after commands it finishes itself and by each listener callback; it
     * re-enables the same fifteen buttons that disableButtons turns off.
     */
    public void enableButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardInfoButton.setEnabled(true);
                getReaderListButton.setEnabled(true);
                listOptionButton.setEnabled(true);
                selectReaderButton.setEnabled(true);
                deselectReaderButton.setEnabled(true);
                connectCardButton.setEnabled(true);
                disconnectCardButton.setEnabled(true);
                readDataButton.setEnabled(true);
                readNumberButton.setEnabled(true);
                readPhotoButton.setEnabled(true);
                getRidButton.setEnabled(true);
                readATextButton.setEnabled(true);
                getEmvTextButton.setEnabled(true);
                getLicenseInfoButton.setEnabled(true);
                updateLicenseFileButton.setEnabled(true);
            }
        });
    }

    /**
     * May be called from any thread. The read-and-append happens inside the posted runnable, so
     * entries from the worker and the listener keep their posting order and none is lost. The
     * whole log text is rebuilt on every call, so cost grows with log length.
     */
    public void appendLog(String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logView.setText(logView.getText().toString() + "\n" + text);
                // Posting the scroll to logScroll defers it until after the new text has been laid
                // out, so fullScroll reaches the new bottom rather than the old one.
                logScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        logScroll.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    /**
     * Copies the bundled library from assets to filePath once; an existing file is never
     * overwritten, so a file already on disk is kept even if the asset differs.
     */
    public void copyLibraryFromAssets(String filePath) {
        AssetManager themgr = getAssets();
        InputStream   inStream;

        try {
            inStream = themgr.open("rdnidlib.dls");

            //copy files to the Path
            File outFile = new File(filePath);
            // Parent directories are created only when the target file is missing, which is the
            // only case in which a copy follows.
            if (!outFile.exists()) {
                File parentFile = new File(outFile.getParent());
                parentFile.mkdirs();
            }
            else {
                // file exists, do nothing
                inStream.close();
                return;
            }

            // Copies in 1024-byte chunks until read returns a negative count at end of stream.
            byte[] data = new byte[1024];

            FileOutputStream outStream = new FileOutputStream(outFile);

            int bytes;
            do {
                bytes = inStream.read(data, 0, 1024);
                if (bytes < 0) break;
                outStream.write(data, 0, bytes);
            } while (bytes >= 0);
            outStream.flush();
            outStream.close();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMain);

        // --- get version name
        try {
            // Looks up this app's own package to read its versionName for the labels.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // closes the library and exits on back
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exit is queued on the worker rather than run here, so it happens only after any
                // commands already waiting in the queue.
                Message msg = workerHandler.obtainMessage();
                msg.obj = "exit";
                workerHandler.sendMessage(msg);
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);


        actionBar = getSupportActionBar();
        actionBar.setTitle("NADemo " + versionName);

        // The worker's looper must exist before WorkerHandler is built, so start() comes before
        // getLooper().
        workerThread = new HandlerThread("Worker Thread");
        workerThread.start();
        Looper looper = workerThread.getLooper();
        workerHandler = new MainActivity.WorkerHandler(looper);

        // openPath is given the same value here and again when the "openlib" command runs.
        libPath = getFilesDir() + appDirName + libFileName;
        openPath = libPath;

        readerLib = new ReaderLib(this, "NA", "A");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        libInfoView = findViewById(ViewIds.libInfoText);

        readerLayout = (LinearLayout)findViewById(ViewIds.readerLayout);
        selectedView = (TextView)findViewById(ViewIds.selectedReaderText);
        logView = (TextView)findViewById(ViewIds.logText);
        readerSpinner = findViewById(ViewIds.readerSpinner);
        photoView = findViewById(ViewIds.photoImage);
        logScroll = findViewById(ViewIds.logScroll);
        listOptionButton = findViewById(ViewIds.listOptionButton);

        listOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holds the error text for the dialog.
                final TextView errorView = new TextView(MainActivity.this);

                final EditText inputView = new EditText(MainActivity.this);

                // Filters run in array order: HexInputFilter keeps only hex digits and turns
                // letters into upper case, then LengthFilter caps the field at two characters.
                inputView.setFilters(new InputFilter[]{new HexInputFilter(true), new InputFilter.LengthFilter(2)});

                // The field with the error text below it
                LinearLayout inputLayout = new LinearLayout(MainActivity.this);
                inputLayout.setOrientation(LinearLayout.VERTICAL);
                inputLayout.addView(inputView);
                inputLayout.addView(errorView);

                // The positive button is given a null listener here and a real one in onShow,
                // because a listener set through the builder would always dismiss the dialog,
                // while this one keeps it open when the input is too short.
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Set List Option")
                        .setView(inputLayout)
                        .setPositiveButton("Set", null)
                        .setNegativeButton("Cancel", null)
                        .create();

                String str;

                // Prefills the field with the current option by stripping the "List Option: "
                // prefix from the button text.
                str = listOptionButton.getText().toString().replaceAll("List Option: ", "");

                inputView.setText(str);

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The two-character check pairs with the filters, so a value that
                                // passes is always two hex digits, which "getreaderlist" parses.
                                if (inputView.getText().toString().length() < 2) {
                                    errorView.setTextColor(0xFFFF0000);
                                    errorView.setText("Length must be 2");
                                } else {
                                    listOptionButton.setText("List Option: " + inputView.getText().toString());
                                    dialog.dismiss();
                                }
                            }
                        });

                        Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        getReaderListButton = findViewById(ViewIds.getReaderListButton);

        getReaderListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "getreaderlist";
                workerHandler.sendMessage(msg);
            }
        });

        selectReaderButton = (Button) findViewById(ViewIds.selectReaderButton);

        selectReaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "selectreader";
                workerHandler.sendMessage(msg);
            }
        });

        deselectReaderButton = (Button) findViewById(ViewIds.deselectReaderButton);

        deselectReaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "deselectreader";
                workerHandler.sendMessage(msg);
            }
        });

        connectCardButton = (Button) findViewById(ViewIds.connectCardButton);

        connectCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "connectcard";
                workerHandler.sendMessage(msg);
            }
        });

        disconnectCardButton = (Button) findViewById(ViewIds.disconnectCardButton);

        disconnectCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "disconnectcard";
                workerHandler.sendMessage(msg);
            }
        });

        readDataButton = (Button) findViewById(ViewIds.readDataButton);

        readDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "readdata";
                workerHandler.sendMessage(msg);
            }
        });

        readNumberButton = (Button) findViewById(ViewIds.readNumberButton);

        readNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "readnumber";
                workerHandler.sendMessage(msg);
            }
        });

        readPhotoButton = (Button) findViewById(ViewIds.readPhotoButton);

        readPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "readphoto";
                workerHandler.sendMessage(msg);
            }
        });

        readATextButton = (Button) findViewById(ViewIds.readATextButton);

        readATextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "readAText";
                workerHandler.sendMessage(msg);
            }
        });

        getEmvTextButton = (Button) findViewById(ViewIds.getEmvTextButton);

        getEmvTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "getemvtext";
                workerHandler.sendMessage(msg);
            }
        });

        getLicenseInfoButton = (Button) findViewById(ViewIds.getLicenseInfoButton);

        getLicenseInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "getlicenseinfo";
                workerHandler.sendMessage(msg);
            }
        });

        cardInfoButton = (Button) findViewById(ViewIds.cardInfoButton);

        cardInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "cardinfo";
                workerHandler.sendMessage(msg);
            }
        });

        getRidButton = (Button) findViewById(ViewIds.getRidButton);

        getRidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "getrid";
                workerHandler.sendMessage(msg);
            }
        });

        updateLicenseFileButton = (Button) findViewById(ViewIds.updateLicenseFileButton);

        updateLicenseFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = workerHandler.obtainMessage();
                msg.obj = "updatelicensefile";
                workerHandler.sendMessage(msg);
            }
        });

        // The listener is registered before "openlib" is queued, so results reported through the
        // callback find it in place.
        readerLib.setCallback(readerListener);

        appendLog("setListenerNA\n------------------------------");

        // On API 31 and later Bluetooth discovery and connection use the BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT runtime permissions; earlier versions require fine location for
        // Bluetooth scanning.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            PermissionUtil.requestPermissions(this, new String[] {"android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"}, 0);
        }
        else {
            PermissionUtil.requestPermissions(this, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, 0);
        }

        // The copy runs on the UI thread before "openlib" is queued, so the file is in place when
        // the worker passes its path to the library.
        copyLibraryFromAssets(libPath);

        Message msg = workerHandler.obtainMessage();
        msg.obj = "openlib";
        workerHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        // onCreate starts a new worker each time, so this one ends with its activity
        workerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Runs on workerThread. Each message carries a command string in obj; every command first
     * disables the buttons, then either logs its own result and reaches enableButtons after the
     * switch, or returns early and relies on a listener callback.
     */
    class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String result;
            int code;
            // Only the strings posted by this activity are expected; an unknown string hits the
            // default branch and returns with the buttons left disabled.
            String cmd = ((String)msg.obj);
  
            disableButtons();

            // commands answered through the listener return without re-enabling the buttons
            switch (cmd) {
                case "exit":
                     // The library's status code is logged before System.exit, which ends the
                     // process.
                     result = "closeLibNA\n   Return > " + readerLib.deinitialize();
    
                    result += "\n------------------------------";

                    appendLog(result);

                    System.exit(0);

                    break;

                case "openlib":
                    // Resets openPath to libPath each time the library is opened.
                    openPath = libPath;
    
                    // The return of setReaderMode(1) is logged under the "setPermissionsNA(1)"
                    // label; no listener is involved in this step.
                    result = "setPermissionsNA(1)\n   Return > " + readerLib.setReaderMode(1);
    
                    result += "\n------------------------------";

                    appendLog(result);

                    // The outcome of this call is not logged here; the return below leaves the
                    // buttons disabled until a listener callback re-enables them.
                    readerLib.initialize(openPath);

                    return;

                case "getreaderlist":
                    int option;
                    // Takes the last two characters of the button text, e.g. "List Option: 1F",
                    // lower-cases them to "1f" and parses them as hex, giving 31.
                    String aStr = listOptionButton.getText().toString();

                    aStr = aStr.substring(aStr.length() - 2, aStr.length()).toLowerCase();

                    option = Integer.parseInt(aStr, 16);

                    readerLib.scanWithMode(option);
                    return;

                case "selectreader":
                    selectedReaderName = "";

                    // With an empty spinner getSelectedItem has nothing to return, so the guard
                    // leaves an empty name that is still passed to connectReader.
                    if (readerSpinner.getChildCount() != 0) {
                        selectedReaderName = readerSpinner.getSelectedItem().toString();
                    }

                    readerLib.connectReader(selectedReaderName);
                    return;

                case "deselectreader":
                    // The return of disconnectReader is logged as the deselect result; zero resets the
                    // status row to the same colors the failed-select branch in onCode uses.
                    code = readerLib.disconnectReader();
                    
                    if (code == 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectedView.setText("");
                                readerLayout.setBackgroundColor(0x88FF0000);
                                selectedView.setTextColor(0xFFFFFFFF);
                            }
                        });
                    }
                    
                    result = "deselectReaderNA\n   Return > " + code;
    
                    result += "\n------------------------------";

                    appendLog(result);
                    break;

                case "connectcard":
                    // Logs the connect result, then always queries card info and logs it whatever
                    // the first call returned.
                    result = "connectCardNA\n   Return > " + readerLib.readStatusCode();
    
                    result += "\n------------------------------";

                    appendLog(result);

                    // Out-parameters filled by readInfo; ATR text and protocol are printed even if
                    // the return code is not 0.
                    String[] strAtr = new String[1];
                    int[] aProtcol = new int[1];

                    code = readerLib.queryInfo(aProtcol, strAtr);

                    result = "getCardInfoNA\n   Return > " + code;

                    result += "\n   Result >  ATR: " + strAtr[0] + " (Protocol: " + aProtcol[0] + ")";

                    result += "\n------------------------------";

                    appendLog(result);
                    break;

                case "disconnectcard":
                    code = readerLib.endReadOperation();

                    result = "disconnectCardNA\n   Return > " + code;

                    result += "\n------------------------------";

                    appendLog(result);
                    break;

                case "readdata":
                    // Recorded before readDataWithFlag so onNamedInt can label the answer; readDataWithFlag(0) here
                    // and readDataWithFlag(1) in "readAText" are the only difference between the two reads.
                    lastReadCommand = "readdata";
                    readerLib.readDataWithFlag(0);
                    return;

                case "getemvtext":
                    readerLib.readText();
                    return;

                case "getlicenseinfo":
                    String[] str = new String[1];
                    // Text is appended only when the return code is 0.
                    code = readerLib.getLicenseInfo(str);

                    result = "getLicenseInfoNA\n   Return > " + code;
    
                    if (code == 0) result += "\n   Result > " + str[0];
    
                    result += "\n------------------------------";

                    appendLog(result);
                    break;

                case "readnumber":
                    readerLib.readName();
                    return;

                case "readphoto":
                    // The photo view is reset before the request, so a failed read does not leave
                    // an earlier card's picture on screen.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            photoView.setImageResource(DrawableIds.defaultPhoto);
                        }
                    });
                    readerLib.readBytes();
                    return;

                case "cardinfo":
                    code = readerLib.getLastErrorCode();

                    result = "getCardStatusNA\n   Return > " + code;

                    result += "\n------------------------------";

                    appendLog(result);
                    break;

                case "getrid":
                    // Fixed 256-byte buffer; the returned size says how many leading bytes are
                    // meaningful.
                    byte[] readByte = new byte[256];
                    
                    int size = readerLib.readDigest(readByte);
                    
                    String txt = "";
                    StringBuilder ggg = new StringBuilder();
                    
                    // All 256 bytes are formatted as two-digit lowercase hex followed by a space,
                    // each byte taking three characters.
                    for (int i = 0; i < 256; i++) {
                        txt = Integer.toHexString(readByte[i] & 0xff);

                        while (txt.length() < 2) {
                            txt = "0" + txt;
                        }

                        ggg.append(txt + " ");
                    }
                    
                    // Truncating to size * 3 - 1 keeps exactly size bytes and drops the trailing
                    // space, e.g. size 2 with bytes 0x0A and 0xFF gives "0a ff", shown as "0A FF".
                    // Zero or a negative size logs only the return value.
                    if (size > 0) {
                        ggg.setLength(size * 3 - 1);
                        result = "getRidNA\n   Return > " + size + "\n   Result > " + ggg.toString().toUpperCase();
                    } else {
                        result = "getRidNA\n   Return > " + size;
                    }

                    result += "\n------------------------------";

                    appendLog(result);
                    break;

                case "updatelicensefile":
                    readerLib.updateFirmware();
                    return;

                case "readAText":
                    lastReadCommand = "readAText";
                    readerLib.readDataWithFlag(1);
                    return;

                default:
                    return;
            }
  
            // Reached only by commands that break out of the switch; early returns skip this line.
            enableButtons();
        }
    }

    // Lets only hex digits through and converts them to the chosen case
    class HexInputFilter implements InputFilter {
        private final boolean upperCase;

        public HexInputFilter(boolean isUpperCase) {
            upperCase = isUpperCase;
        }

        @Override
        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
            char[] newChars = null;
            int charIndex = 0;
            // Capacity of the replacement buffer: the length of the incoming range, since
            // filtering never adds characters.
            int newHeadIndex = sourceEnd - sourceStart;

            // charIndex counts characters kept so far; while newChars is null this counting stands
            // in for the copy that will be done later.
            for (int i = sourceStart; i < sourceEnd; i++){
                char c = source.charAt(i);
                char upperCaseChar = Character.toUpperCase(c);

                if (   (upperCaseChar == 'A')
                    || (upperCaseChar == 'B')
                    || (upperCaseChar == 'C')
                    || (upperCaseChar == 'D')
                    || (upperCaseChar == 'E')
                    || (upperCaseChar == 'F')
                    || Character.isDigit(c)) {
                    // Case conversion is needed when upper case is on and the character is lower
                    // case, or upper case is off and the character equals its upper-case form.
                    if (    ( upperCase &&  (c != upperCaseChar))
                         || (!upperCase && (c == upperCaseChar))) {
                        // On the first change the buffer is created and every character before
                        // position i is copied into it unchanged, so earlier kept characters are
                        // not lost.
                        if (newChars == null) {
                            newChars = new char[newHeadIndex];
                            TextUtils.getChars(source, sourceStart, i, newChars, 0);
                        }
                        newChars[charIndex++] = upperCase ? upperCaseChar : Character.toLowerCase(c);
                    } else {
                        if (newChars != null) {
                            newChars[charIndex] = upperCaseChar;
                            charIndex++;
                        } else {
                            charIndex++;
                        }
                    }

                } else {
                    // A non-hex character is dropped by not advancing charIndex; the buffer is
                    // created here too so the characters kept before it are preserved.
                    if (newChars == null) {
                        newChars = new char[newHeadIndex];
                        TextUtils.getChars(source, sourceStart, i, newChars, 0);
                    }
                }
            }

            if (newChars != null) {
                String filter;
                // When nothing was dropped the whole buffer is used; otherwise only the first
                // charIndex characters form the result.
                if (charIndex >= newHeadIndex) {
                    filter = String.valueOf(newChars);
                } else {
                    filter = String.valueOf(newChars, 0, charIndex);
                }
                // Spanned input gets a SpannableString back, with the source's spans copied onto
                // the result.
                if (source instanceof Spanned) {
                    SpannableString spannableString = new SpannableString(filter);
                    TextUtils.copySpansFrom((Spanned) source, sourceStart, charIndex, null, spannableString, 0);
                    return spannableString;
                } else {
                    return filter;
                }
            } else {
                return null;
            }
        }
    }
}
