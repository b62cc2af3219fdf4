/*
 * Runs tasks on one shared background HandlerThread created on first use, so every posted task
 * executes on that single thread, one at a time. Runnable2 is a task that carries two parameters,
 * which update replaces before it is posted again.
 */
package com.fenranex.carousel.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadAndHandlerUtil {

    static HandlerThread appThread;
    static Handler appHandler;

    private static void ensureHandler() {
        if (appThread == null || appHandler == null) {
            appThread = new HandlerThread("app_thread");
            appThread.start();
            appHandler = new Handler(appThread.getLooper());
        }
    }

    public static void runOnBackGround(java.lang.Runnable r, long delay) {
        ensureHandler();
        appHandler.postDelayed(r, delay);
    }

    /**
     * Removes only pending posts of this exact Runnable instance; a task already running is not
     * stopped.
     */
    public static void removeBackGround(java.lang.Runnable r) {
        ensureHandler();
        appHandler.removeCallbacks(r);
    }


    public static abstract class Runnable2<T1,T2> implements java.lang.Runnable{
        protected T1 params1;
        protected T2 params2;

        public Runnable2(T1 t1,T2 t2){
            this.params1 = t1;
            this.params2 = t2;
        }

        public void update(T1 t1, T2 t2){
            this.params1 = t1;
            this.params2 = t2;
        }
    }
}
