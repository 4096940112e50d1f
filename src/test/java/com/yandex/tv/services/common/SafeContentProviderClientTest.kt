/*
 * Runs SafeContentProviderClient against NotesProvider, registered by Robolectric under the
 * authority notes, and against an authority that has no provider. The first test checks that each
 * operation returns what NotesProvider derives from its inputs. The second checks two cases: a
 * missing provider becomes an unsuccessful result and its exception goes to the error callback,
 * and a throwing provider's exception goes to the tracker installed through IpcErrorTrackerHolder.
 * The third checks RetryableCallStrategy's number of attempts, its growing delays, its stop on
 * success and its cancellation from another thread.
 */
package com.yandex.tv.services.common

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.net.Uri
import com.yandex.tv.Host
import com.yandex.tv.services.common.call.strategy.RetryableCallStrategy
import com.yandex.tv.services.common.call.strategy.SimpleCallStrategy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeContentProviderClientTest {
    private val app = Host.app
    private val notes = Uri.parse("content://notes/items")
    private val missing = Uri.parse("content://missing/items")

    /**
     * Builds, creates and registers a new NotesProvider for the authority notes; tests call this
     * before sending requests to the notes uri so that the resolver can find it.
     */
    private fun provider() = Robolectric.buildContentProvider(NotesProvider::class.java).create("notes").get()

    private fun values(id: Long) = ContentValues().apply { put("id", id) }

    @Test
    fun everyOperationReachesTheProviderAndReturnsItsAnswer() {
        provider()
        // NotesProvider answers a call with method(arg), so count with all gives count(all).
        val call = SafeContentProviderClient.call("tag", app, notes, "count", "all", null)
        assertEquals("count(all)", call.data!!.getString("answer"))

        val query = SafeContentProviderClient.query("tag", app, notes, null, "recent", null, null,
            SimpleCallStrategy())
        query.data!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("recent", cursor.getString(0))
        }
        assertEquals(Uri.parse("content://notes/items/5"),
            SafeContentProviderClient.insert("tag", app, notes, values(5)).data)
        // Two rows at ten each give 20; update then returns the count of its three selection
        // arguments.
        assertEquals(20, SafeContentProviderClient.bulkInsert("tag", app, notes,
            arrayOf(values(1), values(2))).data)
        assertEquals(3, SafeContentProviderClient.update("tag", app, notes, values(1), "id=?",
            arrayOf("1", "2", "3")).data)
        assertEquals(7, SafeContentProviderClient.delete("tag", app, notes, null, null).data)

        val operations = arrayListOf(ContentProviderOperation.newInsert(notes).withValues(values(9)).build())
        assertEquals(Uri.parse("content://notes/items/9"),
            SafeContentProviderClient.applyBatch("tag", app, notes, operations).data!![0].uri)
        assertEquals(Uri.parse("content://notes/items/9"),
            SafeContentProviderClient.applyBatch("tag", app, "notes", operations).data!![0].uri)
    }

    @Test
    fun failuresBecomeErrorResultsAndReports() {
        val errors = CopyOnWriteArrayList<Exception>()
        // The trailing lambda is the error callback; it receives the exception while the result
        // stays unsuccessful with null data.
        val missingCall = SafeContentProviderClient.call("tag", app, missing, "count") { errors += it }
        val missingQuery = SafeContentProviderClient.query("tag", app, missing) { errors += it }
        assertFalse(missingCall.isSuccess || missingQuery.isSuccess)
        assertNull(missingCall.data)
        // An unknown authority gives the same Service is unavailable message for call and for
        // query.
        assertEquals(listOf("Service is unavailable", "Service is unavailable"), errors.map { it.message })

        val reports = CopyOnWriteArrayList<Throwable?>()
        // Records the error argument of each report sent to the tracker.
        IpcErrorTrackerHolder.init { _, _, error -> reports += error }
        val broken = IllegalStateException("provider died")
        // Registers a NotesProvider for notes whose operations all throw broken.
        provider().failure = broken
        val failed = SafeContentProviderClient.insert("tag", app, notes, values(1))
        assertFalse(failed.isSuccess)
        assertSame(broken, failed.exception)
        // The thrown instance reaches both the result and the tracker unchanged, and it is
        // reported exactly once.
        assertSame(broken, reports.single())
    }

    @Test
    fun retryableStrategyRetriesFailedResultsWithGrowingDelaysUntilCancelled() {
        val attempts = CopyOnWriteArrayList<Long>()
        val failedResult = {
            attempts += System.nanoTime() / 1_000_000
            SafeContentProviderResult.CallResult.error(null)
        }
        // With 2 retries, a result that always fails gives three attempts, and the test expects at
        // least 100 ms and then at least 200 ms between them.
        val result = RetryableCallStrategy(2).call(failedResult)
        assertFalse(result.isSuccess)
        assertEquals(3, attempts.size)
        assertTrue(attempts[1] - attempts[0] >= 100)
        assertTrue(attempts[2] - attempts[1] >= 200)

        attempts.clear()
        // A successful first result ends the call after one attempt, with no retry.
        RetryableCallStrategy(2).call {
            attempts += 0
            SafeContentProviderResult.CallResult.success(null)
        }
        assertEquals(1, attempts.size)

        // A missing provider is a failed result, so it is retried too.
        val missingResult = SafeContentProviderClient.call("tag", app, missing, "count", null, null,
            RetryableCallStrategy(1))
        assertEquals("Service is unavailable", missingResult.exception!!.message)

        attempts.clear()
        val strategy = RetryableCallStrategy(10)
        // Runs the strategy on another thread so that cancel can be called while that thread is
        // between attempts.
        val caller = Thread { strategy.call(failedResult) }.apply { start() }
        Thread.sleep(150)
        val attemptsBeforeCancel = attempts.size
        strategy.cancel()
        caller.join(2000)
        assertFalse(caller.isAlive)
        // At most one attempt may still happen after cancel; the caller must then return within
        // the join timeout.
        assertTrue(attempts.size <= attemptsBeforeCancel + 1)
    }
}
