/*
 * Checks a runtime permission; 0 (PackageManager.PERMISSION_GRANTED) means granted.
 */
package compat;

import android.content.Context;
import android.os.Process;

public final class PermissionHelper {
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
