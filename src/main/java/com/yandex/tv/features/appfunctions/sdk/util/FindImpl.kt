package com.yandex.tv.features.appfunctions.sdk.util

/**
 * Creates the implementation of [klass] that is generated beside it as
 * `<package of klass>.<prefix><simple name of klass><suffix>`, loaded with klass's class loader.
 * A missing class or constructor is thrown to the caller.
 */
fun <T> findImpl(klass: Class<T>, prefix: String, suffix: String): T {
    val implName = "${klass.name.substringBeforeLast('.')}.$prefix${klass.simpleName}$suffix"
    val implClass = Class.forName(implName, true, klass.classLoader)
    return klass.cast(implClass.getDeclaredConstructor().newInstance())
}
