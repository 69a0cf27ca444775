package com.elvovel.util;

import android.os.AsyncTask;

import com.elvovel.api.Method;

/**
 * Starts tasks on the shared thread pool, so that several requests run at the same time.
 */
public final class AsyncTaskHelper {

    private AsyncTaskHelper() {
    }

    public static void startMyTask(Method task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SafeVarargs
    public static <P> void startMyTaskString(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
