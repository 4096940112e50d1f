/*
 * Lets a result report whether it succeeded, which decides whether retries happen.
 */
package com.yandex.tv.services.common.call.strategy;

public interface SuccessiveResult {

    boolean isSuccess();
}
