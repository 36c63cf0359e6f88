package com.draroria.sdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Helpers for checking threads and running work on the main looper.
 */
public class TaskSynchronizer {

    private static Handler taskHandler = null;

    // check if main thread or not
    public static boolean isUiThread() {
        // Compares thread identity against the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Utility class which ensures that all methods are called on the same thread.
     */
    @Deprecated
    public static class NonThreadSafe {
        private final Long threadId;

        public NonThreadSafe() {
            threadId = Thread.currentThread().getId();
        }

        /**
         * True only on the thread that constructed this object.
         */
        public boolean calledOnValidThread() {
            return threadId.equals(Thread.currentThread().getId());
        }
    }

    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId()
                + "]";
    }

    /**
     * Helper method which throws an exception  when an assertion has failed.
     */
    public static void assertIsTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * On the main thread the runnable runs synchronously before returning. From any other thread
     * it is queued and runs later on the main thread.
     */
    public static void post(Runnable runnable) {
        boolean isUiThread = isUiThread();
        if (isUiThread) {
            runnable.run();
        } else {
            if (taskHandler == null) {
                taskHandler = createTaskHandler();
            }
                taskHandler.post(runnable);
        }
    }




    /**
     * On the main thread a non-positive delay runs the runnable immediately. Otherwise a
     * non-positive delay, such as -5, is posted with no delay, and a positive one after it.
     */
    public static void postDelayed(Runnable runnable,long delayMillis) {
        boolean isUiThread = isUiThread();
        if (isUiThread && delayMillis <= 0) {
            runnable.run();
        } else {
            if (taskHandler == null) {
                taskHandler = createTaskHandler();
            }
            long delays = delayMillis;
            if ( delays <= 0) {
                delays = 0;
                taskHandler.post(runnable);
            } else {
                taskHandler.postDelayed(runnable,delays);
            }
        }
    }


    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private static Handler createTaskHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
