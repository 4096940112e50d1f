package com.yandex.tv.services.common.internal;

/**
 * Deprecated callbacks for when the service connects and disconnects.
 */
@Deprecated
public interface ServiceConnectionObserver {
    /**
     * Вызывается при подключении сервиса.
     */
    void onServiceConnected();

    /**
     * Вызывается при отключении сервиса.
     */
    void onServiceDisconnected();
}
