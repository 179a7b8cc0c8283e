/*
 * Posts work to the main (UI) thread from any thread through one lazily created Handler bound to
 * the main looper, and reports whether the caller is on that thread. The volatile field with
 * double-checked locking means only one instance is built.
 */
package cn.com.sydadex.hlvideocapture.Utils;

import android.os.Handler;
import android.os.Looper;

public class HLMainHandler extends Handler {
    private volatile static HLMainHandler instance = null;

    private HLMainHandler() {
        super(Looper.getMainLooper());
    }

    public static HLMainHandler getInstance() {
        if (instance == null) {
            synchronized (HLMainHandler.class) {
                if (instance == null) {
                    instance = new HLMainHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 在主线程中执行一个Runnable
     */
    public static void runOnMainThread(Runnable runnable) {
        // The runnable is always queued, even when called on the main thread, so it runs later and
        // not inline.
        getInstance().post(runnable);
    }

    /**
     * 判断当前线程是否是主线程
     * @return true:主线程
     *         false:非主线程
     */
    public static boolean isMainThread(){
        if(Looper.myLooper() == Looper.getMainLooper()){
            return true;
        }
        return false;
    }

}
