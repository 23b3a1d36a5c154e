/*
 * Theme of the reader picker dialog, over the R class that aapt generates.
 */
package app.nid;

import rd.NADemo.R;

public final class Styles {
    public static final int dialog = R.style.ReaderDialog;
}
