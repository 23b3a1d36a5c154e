/*
 * Layout ids used by the demo screen, over the R class that aapt generates.
 */
package res;

import rd.NADemo.R;

public final class LayoutIds {
    public static final int activityMain = R.layout.activity_main;
    /** A plain TextView row, as the demo's ArrayAdapter needs. */
    public static final int readerItem = R.layout.reader_name;
}
