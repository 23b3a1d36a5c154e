/*
 * The library's version and the versions of its reader drivers, newest last.
 */
package reader;

public class VersionInfo {
    public int getMajor() {
        return 1;
    }

    public int getMinor() {
        return 0;
    }

    public String[] getVersionList() {
        return new String[] {"1.0.0"};
    }
}
