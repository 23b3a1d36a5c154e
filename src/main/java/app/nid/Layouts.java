/*
 * Layout ids of the reader picker dialog, over the R class that aapt generates.
 */
package app.nid;

import rd.NADemo.R;

public final class Layouts {
    /** Icon and label row of the picker. */
    public static final int readerItem = R.layout.reader_item;
    public static final int dialogTitle = R.layout.dialog_title;
}
