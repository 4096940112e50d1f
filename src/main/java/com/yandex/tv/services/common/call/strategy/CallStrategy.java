/*
 * Runs a task that produces a SuccessiveResult under some policy, and lets a caller cancel it.
 */
package com.yandex.tv.services.common.call.strategy;

import androidx.annotation.WorkerThread;

import java.util.concurrent.Callable;

public interface CallStrategy {

    @WorkerThread
    <T extends SuccessiveResult> T call(Callable<T> code) throws Exception;

    void cancel();
}
