/*
 * Tests BaseSingleItemProvider through TitleProvider, whose load returns the current source, or
 * throws it when it is a RuntimeException. changeTo swaps the source, notifies the content URI and
 * idles the main looper so that the reload runs. The tests check that listeners hear only changed
 * values, that a failed reload keeps the last item, that destroy stops reloads, and that a failed
 * first load yields the fallback item.
 */
package com.yandex.tv.providers

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.yandex.tv.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseSingleItemProviderTest {
    private val uri = Uri.parse("content://settings/title")

    /** Loads [source]; a RuntimeException there is a failed load. */
    private inner class TitleProvider(var source: Any?) :
        BaseSingleItemProvider<String>(Host.app, Handler(Looper.getMainLooper())) {
        val told = mutableListOf<String?>()

        init {
            addListener { told += it }
        }

        // A RuntimeException source is thrown so the base class sees a failed load; a string or
        // null source is returned as the item.
        override fun tryLoadItem() = (source as? RuntimeException)?.let { throw it } ?: source as String?
        override fun getFallbackItem() = "fallback"
        override fun getContentUri() = uri

        fun changeTo(value: Any?) {
            source = value
            Host.app.contentResolver.notifyChange(uri, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun loadsReloadsOnChangeAndTellsOnlyDifferences() {
        val provider = TitleProvider("a")
        provider.init()
        shadowOf(Looper.getMainLooper()).idle()
        // Reloading the same "a" adds nothing to told. The exception after "b" also leaves both
        // item and told unchanged.
        provider.changeTo("a")
        provider.changeTo("b")
        provider.changeTo(IllegalStateException("provider gone"))
        assertEquals("b", provider.item)
        // The first null is what addListener hands over before anything is loaded.
        assertEquals(listOf(null, "a", "b"), provider.told)

        provider.destroy()
        // After destroy the notification no longer triggers a reload, so item stays "b".
        provider.changeTo("c")
        assertEquals("b", provider.item)
    }

    @Test
    fun aFailedFirstLoadGivesTheFallbackItem() {
        val provider = TitleProvider(IllegalStateException("no provider"))
        provider.init()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("fallback", provider.item)
        assertEquals(listOf(null, "fallback"), provider.told)
    }
}
