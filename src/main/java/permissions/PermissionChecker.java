package permissions;

import android.content.Context;
import android.os.Process;

/**
 * Whether the app holds android.permission.NAME: PERMISSION_GRANTED or PERMISSION_DENIED.
 */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static int check(Context context, String name) {
        return context.checkPermission("android.permission." + name, Process.myPid(), Process.myUid());
    }
}
