/*
 * Drawable ids used by the demo screen, over the R class that aapt generates.
 */
package res;

import rd.NADemo.R;

public final class DrawableIds {
    public static final int defaultPhoto = R.drawable.default_photo;
}
