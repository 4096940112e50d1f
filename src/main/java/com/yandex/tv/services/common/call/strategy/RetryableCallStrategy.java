/*
 * Calls a task and, while its result reports failure, calls it again after a sleep that doubles
 * each time, for up to retryCount extra attempts. call starts the recursion in callRetryable at
 * retry number zero, and each level sleeps and then recurses with the number plus one. cancel
 * stops further retries and interrupts threads sleeping between attempts, so their callers get the
 * last failed result back early.
 */
package com.yandex.tv.services.common.call.strategy;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RetryableCallStrategy implements CallStrategy {

    private final int DEFAULT_RETRY_COUNT = 1;
    private final double DELAY_FACTOR = 2;
    private final long START_DELAY_MILLIS = 100;
    /**
     * Extra attempts after the first call; the default of 1 allows two calls in total.
     */
    private final int retryCount;
    private final List<Thread> sleepingThreads = new CopyOnWriteArrayList<>();
    private final AtomicBoolean isStopped = new AtomicBoolean(false);


    public RetryableCallStrategy(final int retryCount) {
        this.retryCount = retryCount;
    }

    public RetryableCallStrategy() {
        this.retryCount = DEFAULT_RETRY_COUNT;
    }

    @Override
    public <T extends SuccessiveResult> T call(final Callable<T> code) throws Exception {
        return callRetryable(code, 0);
    }

    public <T extends SuccessiveResult> T callRetryable(final Callable<T> code,
            final int retryNumber) throws Exception {
        final T t = code.call();
        // The result is returned as is on success, once retries are used up, or after cancel; a
        // task that is already running is not stopped.
        if (t.isSuccess() || retryNumber >= retryCount || isStopped.get()) {
            return t;
        }

        try {
            sleepingThreads.add(Thread.currentThread());
            // The delay is 100 ms times 2 to the power of the retry number, so retries 0, 1 and 2
            // sleep 100, 200 and 400 ms.
            Thread.sleep(Double.
                    valueOf(START_DELAY_MILLIS * Math.pow(DELAY_FACTOR, retryNumber))
                    .longValue());
        } catch (InterruptedException e) {
            return t;
        } finally {
            // The thread is removed in every case, under the lock that cancel() interrupts under,
            // so cancel() never interrupts a thread that has left this method. An interrupt that
            // came after the sleep ended is cleared here.
            synchronized (sleepingThreads) {
                sleepingThreads.remove(Thread.currentThread());
                if (isStopped.get()) {
                    Thread.interrupted();
                }
            }
        }

        return callRetryable(code, retryNumber + 1);
    }

    @Override
    public void cancel() {
        isStopped.set(true);
        synchronized (sleepingThreads) {
            for (final Thread thread : sleepingThreads) {
                thread.interrupt();
            }
        }
    }
}
