/*
 * Runs the task once on the calling thread and returns its result; cancel has no effect.
 */
package com.yandex.tv.services.common.call.strategy;

import java.util.concurrent.Callable;

public class SimpleCallStrategy implements CallStrategy {

    @Override
    public <T extends SuccessiveResult> T call(final Callable<T> code) throws Exception {
        return code.call();
    }

    @Override
    public void cancel() {

    }
}
