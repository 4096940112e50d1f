/*
 * Tests BaseContentProviderSdk against a NotesProvider registered under the authority notes. Each
 * submitted call records its name and thread in ran when the provider call succeeds, or its error
 * code in errors. blocked holds the sdk's thread inside a first call, so later submissions queue
 * behind it. That lets the tests compare shutdown, where queued calls still run, with shutdownNow,
 * where they fail with code 2 and content observers are removed.
 */
package com.yandex.tv.providers.common

import android.content.ContentProviderClient
import android.database.ContentObserver
import android.net.Uri
import com.yandex.tv.Host
import com.yandex.tv.services.common.NotesProvider
import com.yandex.tv.services.common.ServiceException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseContentProviderSdkTest {
    private val notes = Uri.parse("content://notes/items")
    private val ran = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<Int>()

    /**
     * body runs before the provider call, which lets blocked park the sdk's thread there.
     */
    private fun call(name: String, uri: Uri = notes, body: () -> Unit = {}) =
        object : BaseContentProviderSdk.ContentProviderCall {
            override fun call(client: ContentProviderClient) {
                body()
                client.call("count", name, null)
                ran += "$name on ${Thread.currentThread().name}"
            }

            override fun onError(e: ServiceException) {
                errors += e.errorCode
            }

            override fun getUri() = uri
        }

    private fun sdk(): BaseContentProviderSdk {
        Robolectric.buildContentProvider(NotesProvider::class.java).create("notes")
        return BaseContentProviderSdk(Host.app, "notes")
    }

    /** Keeps the sdk's thread busy in a first call until the returned latch is released. */
    private fun BaseContentProviderSdk.blocked(): CountDownLatch {
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        submit(call("first") {
            started.countDown()
            release.await()
        })
        // Waits until the sdk's thread is inside the first call, so anything submitted next is
        // queued behind it.
        started.await()
        return release
    }

    @Test
    fun callsRunInOrderOnTheSdkThreadAndAMissingProviderGivesCode4() {
        val sdk = sdk()
        sdk.submit(call("a"))
        // No provider serves the missing authority, so b fails with code 4 while a and c still run
        // in submission order.
        sdk.submit(call("b", Uri.parse("content://missing/items")))
        sdk.submit(call("c"))
        Host.waitUntil { ran.size == 2 && errors.size == 1 }
        val thread = "sdk-providers-execution-thread"
        assertEquals(listOf("a on $thread", "c on $thread"), ran)
        assertEquals(listOf(4), errors)
    }

    @Test
    fun shutdownLetsQueuedCallsFinish() {
        val sdk = sdk()
        val release = sdk.blocked()
        sdk.submit(call("queued"))
        sdk.shutdown()
        assertTrue(sdk.isShutdown)
        release.countDown()
        // Both the released first call and the queued call complete after shutdown.
        Host.waitUntil { ran.size == 2 }
        assertEquals(emptyList<Int>(), errors)
    }

    @Test
    fun shutdownNowFailsQueuedCallsAndUnregistersObservers() {
        val sdk = sdk()
        val changes = CopyOnWriteArrayList<Uri>()
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                changes += uri
            }
        }
        val resolver = Host.app.contentResolver
        sdk.registerContentObserver(notes, true, observer)
        // The observer hears only while registered: one change before unregistering, none after.
        resolver.notifyChange(notes, null)
        sdk.unregisterContentObserver(observer)
        resolver.notifyChange(notes, null)
        assertEquals(listOf(notes), changes)

        sdk.registerContentObserver(notes, true, observer)
        resolver.notifyChange(notes, null)
        val release = sdk.blocked()
        sdk.submit(call("queued"))
        sdk.shutdownNow()
        release.countDown()
        // The observers disappear only some time after shutdownNow, so the test polls the resolver
        // until none remain for the URI.
        Host.waitUntil { shadowOf(resolver).getContentObservers(notes).isEmpty() }
        // Only the queued call failed; the released first call finished without an error.
        assertEquals(listOf(2), errors)
        resolver.notifyChange(notes, null)
        // The notification before shutdownNow counted and the one after it did not, giving two in
        // total.
        assertEquals(listOf(notes, notes), changes)

        // A call that reaches the sdk's thread after the destroy fails too.
        sdk.submit(call("late"))
        Host.waitUntil { errors.size == 2 }
        assertEquals(listOf(2, 2), errors)
    }
}
