/*
 * Converts dp values to pixels using the display density, and shows short or long toasts. The
 * toasts are posted through HLMainHandler, so callers on background threads can use them.
 */
package cn.com.sydadex.hlvideocapture.Utils;

import android.content.Context;
import android.widget.Toast;

public class HLViewUtils {
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 gives 27.5+0.5, which truncates to 28.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void showToast(final Context context, final String text) {
        // A null context is silently ignored. The toast itself is built from the application
        // context.
        if (context != null) {
            HLMainHandler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showLongToast(final Context context, final String text) {
        if (context != null) {
            HLMainHandler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
