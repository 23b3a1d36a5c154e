/*
 * Licence settings of one app family (appId) and variant (appKey): the trial flags and dates that
 * ReaderLib checks for family "CA", the licence data file in use and the mark it must carry.
 * ReaderLib and its drivers share one instance per family and variant.
 */
package reader;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class LicenseConfig {
    private static final HashMap<String, LicenseConfig> instances = new HashMap<>();

    public final String appId;
    /** allowed[1] turns on the trial dates and allowed[3] the licence refresh at initialize. */
    public final boolean[] allowed;
    /** The "CA" trial ran from startDate to endDate, with its warning from warnDate on. */
    public final Date startDate = new GregorianCalendar(2020, 0, 1).getTime();
    public final Date warnDate = new GregorianCalendar(2020, 2, 25).getTime();
    public final Date endDate = new GregorianCalendar(2020, 3, 1).getTime();
    public String basePath = "";
    public String dataFile = "";
    public boolean verified = false;
    public Date expiry;

    public LicenseConfig(String appId) {
        this.appId = appId;
        boolean trial = appId.compareTo("CA") == 0;
        allowed = new boolean[] {trial, trial, trial, trial};
    }

    public static synchronized LicenseConfig getInstance(String appId, String appKey) {
        String key = appId + "/" + appKey;
        LicenseConfig config = instances.get(key);
        if (config == null) {
            config = new LicenseConfig(appId);
            instances.put(key, config);
        }
        return config;
    }

    public boolean[] getAllowed() {
        return allowed;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setDataFile(String dataFile) {
        this.dataFile = dataFile;
    }

    public String getDataPath() {
        return basePath + dataFile;
    }

    /** The mark that a data file of this family must carry, e.g. "RDNIDLIB/NA". */
    public String getDataMark() {
        return "RDNIDLIB/" + appId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getWarnDate() {
        return warnDate;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }
}
