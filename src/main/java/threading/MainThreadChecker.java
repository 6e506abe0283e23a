package threading;

import android.os.Looper;

/**
 * ui 线程检测器
 */

public abstract class MainThreadChecker implements Runnable {

    /**
     * 判断是否是主线程
     */
    public static boolean isMainThread () {
        // Threads without a Looper get null from myLooper, so this returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
