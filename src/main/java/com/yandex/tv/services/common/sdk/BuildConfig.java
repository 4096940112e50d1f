package com.yandex.tv.services.common.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.yandex.tv.services.common.sdk";
  public static final String BUILD_TYPE = "release";
}
