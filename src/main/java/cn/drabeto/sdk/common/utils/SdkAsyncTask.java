/*
 * Submits doInBackground to a shared cached thread pool and posts the result to a Handler on the
 * main thread. The cancelled flag is checked there just before onPostExecute, and it is volatile
 * so a cancel made on any thread is seen by that check.
 */
package cn.drabeto.sdk.common.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main
 * thread. After cancel no result is delivered.
 */
public abstract class SdkAsyncTask<T> {
    /**
     * A cached pool starts a new thread whenever none is idle, so a task never waits behind
     * another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;
    private Future<?> future;

    protected abstract T doInBackground();

    protected void onPostExecute(T result) {
    }

    public abstract Activity getOwnerActivity();

    public void execute() {
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, the exception stays in the Future and nothing is
                // posted, so onPostExecute never runs.
                final T result = doInBackground();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the result is delivered, so a cancel made before
                        // this point drops the result even if doInBackground already finished.
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (future != null) {
            // An interrupt helps only if doInBackground responds to it. Otherwise the work runs to
            // its end and only the delivery is skipped.
            future.cancel(mayInterruptIfRunning);
        }
    }
}
