// Stands in for android.support.v4.content.ContextCompat (support library support-v4), whose AAR
// Maven can't put on a class path: only checkSelfPermission, asked of the platform for this process.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // A null permission goes straight to checkPermission here, unlike the support library's
        // ContextCompat, which throws IllegalArgumentException first.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
