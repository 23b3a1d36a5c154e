/*
 * Asks the licence service for a new licence data file and stores it as the data file in use.
 * The service's address is the setting "rdnidlib.licence.url" (a system property); the service
 * answers 200 with the file, anything else is a refusal.
 */
package reader;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FirmwareUpdater {
    public static final String URL_SETTING = "rdnidlib.licence.url";

    public final Activity activity;
    public final String appId;
    public final String appKey;

    public FirmwareUpdater(Activity activity, String appId, String appKey) {
        this.activity = activity;
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * The new file's length as text; "-12" when no data file is in use, "-11" when the service
     * refuses and "-1" when it can't be reached.
     */
    public String checkVersion() {
        LicenseConfig settings = LicenseConfig.getInstance(appId, appKey);
        if (!settings.isVerified()) {
            return "-12";
        }
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(System.getProperty(URL_SETTING, "")).openConnection();
            http.setDoOutput(true);
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            String form = "app=" + URLEncoder.encode(appId, "UTF-8") + "&variant=" + URLEncoder.encode(appKey, "UTF-8")
                    + "&mark=" + URLEncoder.encode(settings.getDataMark(), "UTF-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "-11";
            }
            byte[] file;
            try (InputStream in = http.getInputStream()) {
                file = in.readAllBytes();
            }
            File target = new File(settings.getDataPath());
            File part = new File(target.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(file);
            }
            if (!part.renameTo(target)) {
                return "-1";
            }
            return String.valueOf(file.length);
        } catch (IOException e) {
            return "-1";
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
