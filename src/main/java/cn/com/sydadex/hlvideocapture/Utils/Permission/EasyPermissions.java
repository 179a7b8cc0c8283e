/*
 * Runs a runtime permission request and routes its answer. requestPermissions asks the system,
 * sometimes after a rationale dialog. The activity must then pass its result arguments to the
 * static onRequestPermissionsResult, which splits them into granted and denied lists for each
 * receiver. Receivers that implement PermissionCallbacks get those lists, and methods annotated
 * with the request code run once every permission is granted.
 */
package cn.com.sydadex.hlvideocapture.Utils.Permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and hands the answer to the receivers: PermissionCallbacks and
 * their methods annotated with AfterPermissionGranted.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, @NonNull List<String> perms);

        void onPermissionsDenied(int requestCode, @NonNull List<String> perms);
    }

    /**
     * Shows the rationale first when the platform says one is due, then asks for the permissions.
     */
    public static void requestPermissions(final Activity activity, String rationale,
                                          final int requestCode, final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            // The rationale is shown when the platform wants it for any one of the permissions,
            // not only when it wants it for all of them.
            showRationale |= activity.shouldShowRequestPermissionRationale(perm);
        }

        if (!showRationale) {
            activity.requestPermissions(perms, requestCode);
            return;
        }

        // The dialog cannot be cancelled and has only an OK button, so the request is made once
        // the user taps it.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(perms, requestCode);
                    }
                })
                .show();
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // grantResults is read at the same index as permissions. An empty result leaves both lists
        // empty, so no receiver method is called.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }

            // Annotated methods run for any receiver, whether or not it implements the callbacks,
            // and only when nothing was denied.
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Walks up to Object so that annotated methods declared in superclasses are found too.
        // getDeclaredMethods includes private methods, which is why setAccessible is called.
        for (Class<?> clazz = receiver.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation != null && annotation.value() == requestCode) {
                    try {
                        method.setAccessible(true);
                        // Invoked with no arguments. A method that takes parameters fails here,
                        // and that exception is only printed, as is anything the method throws.
                        method.invoke(receiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
