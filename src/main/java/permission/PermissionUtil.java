/*
 * Asks the user for runtime permissions through the platform's own request.
 */
package permission;

import android.app.Activity;

public final class PermissionUtil {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
