/*
 * View ids of the reader picker dialog, over the R class that aapt generates.
 */
package app.nid;

import rd.NADemo.R;

public final class ViewIds {
    public static final int icon = R.id.icon;
    public static final int label = R.id.label;
    public static final int status = R.id.status;
    public static final int progress = R.id.progress;
    public static final int refresh = R.id.refresh;
}
