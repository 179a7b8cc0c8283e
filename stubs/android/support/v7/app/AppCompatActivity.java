// Stands in for android.support.v7.app.AppCompatActivity (support library appcompat-v7), whose AAR
// Maven can't put on a class path: the plain platform Activity, which holds every member called.
package android.support.v7.app;

import android.app.Activity;

/**
 * Extends Activity, not FragmentActivity as appcompat-v7's class does, so there is no support
 * action bar or AppCompat theme delegate.
 */
public class AppCompatActivity extends Activity {
}
