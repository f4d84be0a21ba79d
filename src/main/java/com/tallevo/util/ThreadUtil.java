package com.tallevo.util;

import android.os.Handler;
import android.os.Looper;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The purpose of this class is to make it easier to
 * <ul>
 *     <li>Run tasks in the background</li>
 *     <li>Update the UI, which can only be done on the main thread</li>
 * </ul>
 */
public class ThreadUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ThreadUtil.class);

    /**
     * For example, 8 processors give a pool of 4, 3 processors give 2, and 1 processor also gives
     * 2.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * One less than the available number of processors, but no less than 2 and no more than 4.
     */
    private static final int CORE_POOL_SIZE = Math.max(2,
            Math.min(CPU_COUNT - 1, 4));

    private static ScheduledExecutorService scheduledExecutor = null;

    /**
     * This map tracks the futures of background Runnables so they can be cancelled.
     */
    private static final Map<Runnable, Future<?>> futureMap = new ConcurrentHashMap<>();

    private static final Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazy instantiation of the thread pool executor used for background threads
     */
    private static synchronized ScheduledExecutorService getScheduledExecutor() {
        if (scheduledExecutor == null) {
            scheduledExecutor = Executors.newScheduledThreadPool(CORE_POOL_SIZE);
        }
        return scheduledExecutor;
    }

    public static boolean isThisTheMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Run a Runnable right away if this is the main thread, otherwise post it to the main thread.
     * @param r the Runnable to be executed.
     */
    public static void runNowOnMainThread(Runnable r) {
        if (isThisTheMainThread()) {
            r.run();
        } else {
            // The runnable runs later, and the caller does not wait for it.
            mainLoopHandler.post(r);
        }
    }

    /**
     * A single thread runs the tasks one at a time, in submission order.
     */
    private static final ScheduledExecutorService bleExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Run a Runnable on the single BLE executor after a 50 ms delay and block until it has finished.
     */
    public static void runNowOnBleExecutorBlocking(final Runnable r, final String tag) {
        // Do not call this from a task on bleExecutor. The latch would then wait for a task queued
        // behind the caller.
        final CountDownLatch mCountDownLatch = new CountDownLatch(1);
        bleExecutor.schedule(() -> {
            try {
                LOG.debug("test debug runNowOnBleExecutorBlocking " + tag + " before");
                r.run();
                LOG.debug("test debug runNowOnBleExecutorBlocking " + tag + " after");
            } finally {
                // Counting down in finally releases the caller even if r throws. The exception
                // stays in the scheduled future and is not passed to the caller.
                mCountDownLatch.countDown();
            }
        }, 50, TimeUnit.MILLISECONDS);
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
            // On interrupt the caller returns early, while r may still run afterwards.
            LOG.error("runNowOnBleExecutorBlocking failed", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Immediately execute a Runnable in a background thread.
     */
    public static Future runNowInBackground(Runnable runnable) {
        Future future;
        synchronized (futureMap) {
            // The entry stays in the map until the Runnable ends or cancel is called with it, so
            // cancel can still interrupt it while it runs.
            future = getScheduledExecutor().submit(() -> {
                try {
                    runnable.run();
                } finally {
                    synchronized (futureMap) {
                        futureMap.remove(runnable);
                    }
                }
            });
            futureMap.put(runnable, future);
        }
        return future;
    }

    /**
     * Schedule a Runnable to be executed at a point in the future on the main Thread.
     * @param r The Runnable to be executed
     * @param delayTimeMillis The minimum time-delay in milliseconds before the Runnable is executed.
     */
    public static void runLaterOnMainThread(Runnable r, long delayTimeMillis) {
        // postDelayed returns false when the main looper is exiting, so the runnable will never
        // run.
        if (!mainLoopHandler.postDelayed(r, delayTimeMillis)) {
            LOG.warn("Could not schedule {} on main thread", r);
        }
    }

    /**
     * Schedule a Runnable to be executed at a point in the future on the main Thread.
     * @param r The Runnable to be executed
     */
    public static void runLaterOnMainThread(Runnable r) {
        if (!mainLoopHandler.post(r)) {
            LOG.warn("Could not schedule {} on main thread", r);
        }
    }

    /**
     * If you need to schedule work to be done later, you can invoke this method.
     */
    public static ScheduledFuture<?> runLaterInBackground(Runnable runnable, long delayMillis) {
        ScheduledFuture<?> rv;
        synchronized (futureMap) {
            rv = getScheduledExecutor().schedule(() -> {
                // Removing the entry before running means cancel no longer finds this future once the
                // task has started.
                synchronized (futureMap) {
                    futureMap.remove(runnable);
                }
                runnable.run();
            }, delayMillis, TimeUnit.MILLISECONDS);
            futureMap.put(runnable, rv);
        }
        return rv;
    }

    /**
     * The scheduledFuture returned by scheduleAtFixedRate() must be captured by the caller so it can be canceled
     * @return A ScheduledFuture with a handle for canceling this periodic task when it is no longer needed
     */
    public static ScheduledFuture<?> runLaterAtFixedRate(Runnable runnable, long initialDelayMillis, long periodMillis) {
        ScheduledFuture<?> rv = getScheduledExecutor().scheduleAtFixedRate(runnable, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
        futureMap.put(runnable, rv);
        return rv;
    }

    /**
     * Remove a Runnable from the foreground and background queues
     * @param runnable to remove
     */
    public static void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        mainLoopHandler.removeCallbacks(runnable);
        // Futures are keyed by the Runnable. Scheduling the same Runnable twice replaces the
        // earlier entry, so only the latest one is cancelled here.
        Future future = futureMap.remove(runnable);
        if (future != null) {
            // Passing true interrupts the task's thread if the task is already running.
            future.cancel(true);
        }
    }

}
