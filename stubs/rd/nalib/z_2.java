/*
 * Stand-in for the maker's hidden reader authentication (rd.nalib.z_2), which is not here: it
 * authenticates no reader, so no USB reader gets a model code from it.
 */
package rd.nalib;

public final class z_2 {
    /** -1: the reader is not authenticated. */
    public static int a(String version, String key) {
        return -1;
    }
}
