/*
 * Pins the behaviour of CompletableServiceFuture. Of complete, completeExceptionally and cancel,
 * only the first call takes effect. get blocks until completion or until its timeout, and
 * getSafely turns a failure or a timeout into the given default. Callbacks run once, whether they
 * are set before or after completion. The last test checks that callbacks wrapped by
 * ServiceFutureCallbacks.onMainHandler are posted to the main looper instead of running on the
 * completing thread, so they run only when Robolectric idles that looper.
 */
package com.yandex.tv.services.common

import android.os.Looper
import com.yandex.tv.services.common.internal.CompletableServiceFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceFutureTest {

    @Test
    fun theFirstCompletionWins() {
        val completed = CompletableServiceFuture<String>()
        assertTrue(completed.complete("a"))
        assertFalse(completed.completeExceptionally(IllegalStateException()))
        assertFalse(completed.cancel(true))
        assertEquals("a", completed.get())

        val failed = CompletableServiceFuture<String>()
        val error = ServiceException(4)
        assertTrue(failed.completeExceptionally(error))
        assertFalse(failed.complete("a"))
        // get rethrows the failure wrapped in ExecutionException, with the error as its cause.
        assertEquals(error, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
        assertEquals("default", failed.getSafely("default"))

        val cancelled = CompletableServiceFuture<String>()
        assertTrue(cancelled.cancel(false))
        assertTrue(cancelled.isCancelled)
        assertFalse(cancelled.complete("a"))
        assertThrows(CancellationException::class.java) { cancelled.get() }
    }

    @Test
    fun getWaitsForACompletionOrTimesOut() {
        val future = CompletableServiceFuture<String>()
        // Nothing completes the future, so a 50 ms wait ends in TimeoutException and getSafely
        // returns its default.
        assertThrows(TimeoutException::class.java) { future.get(50, TimeUnit.MILLISECONDS) }
        assertEquals("late", future.getSafely(50, TimeUnit.MILLISECONDS, "late"))
        // A 500 microsecond timeout, below one millisecond, must still time out rather than wait
        // without end; it runs on another thread under a 5 s bound, so a hang fails the test
        // instead of blocking it.
        val belowOneMillisecond = CompletableFuture.supplyAsync {
            runCatching { future.get(500, TimeUnit.MICROSECONDS) }.exceptionOrNull()
        }
        assertTrue(belowOneMillisecond.get(5, TimeUnit.SECONDS) is TimeoutException)

        // A wakeup that no completion caused leaves the untimed get waiting.
        val got = AtomicReference<Any?>()
        val waiter = Thread { got.set(runCatching { future.get() }.fold({ it }, { it })) }.apply { start() }
        // Polls until the waiter blocks in the untimed get; Object.wait without a timeout puts a
        // thread in the WAITING state.
        while (waiter.state != Thread.State.WAITING) Thread.sleep(1)
        // Reads the private field state by reflection and treats it as the monitor that get waits
        // on; notifyAll then wakes the waiter without completing the future.
        val monitor = CompletableServiceFuture::class.java.getDeclaredField("state")
            .apply { isAccessible = true }.get(future) as Object
        synchronized(monitor) { monitor.notifyAll() }
        waiter.join(200)
        // After 200 ms the waiter must still be blocked, so get has to recheck for completion
        // after each wakeup.
        assertTrue(waiter.isAlive)

        Thread { Thread.sleep(50); future.complete("done") }.start()
        // Completing from another thread after 50 ms releases both this timed get and the untimed
        // waiter.
        assertEquals("done", future.get(5, TimeUnit.SECONDS))
        waiter.join()
        assertEquals("done", got.get())
    }

    @Test
    fun callbacksRunOnceWhetherSetBeforeOrAfterCompletion() {
        val results = CopyOnWriteArrayList<Any?>()
        val before = CompletableServiceFuture<String>()
        assertTrue(before.setCallbacks({ results += it }, { results += it }))
        // A second setCallbacks is refused, and its callbacks never run.
        assertFalse(before.setCallbacks({ results += "second" }, { results += "second" }))
        before.complete("before")
        // The second complete is ignored, so the success callback sees only before.
        before.complete("again")

        val error = ServiceException(2)
        val after = CompletableServiceFuture<String>()
        after.completeExceptionally(error)
        // Callbacks set after an exceptional completion run at once on this thread with the error,
        // so the list ends with before and then error.
        after.setCallbacks({ results += it }, { results += it })
        assertEquals(listOf("before", error), results)
    }

    @Test
    fun wrappedCallbacksRunOnTheMainLooper() {
        val threads = CopyOnWriteArrayList<Thread>()
        val future = CompletableServiceFuture<String>()
        future.setCallbacks(
            ServiceFutureCallbacks.onMainHandler { threads += Thread.currentThread() },
            ServiceFutureCallbacks.emptyConsumer(),
        )
        Thread { future.complete("x") }.apply { start() }.join()
        // Completing on another thread only posts the callback, so it has not run yet.
        assertTrue(threads.isEmpty())
        // Idling the main looper runs the posted callback on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper().thread), threads)
    }
}
