package com.yandex.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What Android itself would do for the tests: bind services and drive the process lifecycle. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Idles the main looper until [condition] holds, for at most five seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 5_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    /** Runs [block] off the main thread while the main looper keeps going. */
    fun <T> run(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        waitUntil { result.isCompleted }
        return result.getCompleted()
    }

    /** Lets a bindService with an intent like [intent] reach [binder]. */
    fun bind(intent: Intent, component: Class<*>, binder: IBinder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(intent.getPackage()!!, component.name), binder)
    }

    fun bindIntent(action: String, targetPackage: String): Intent =
        Intent(action).setPackage(targetPackage)

    /** Attaches ProcessLifecycleOwner to the application, as its startup initializer does. */
    fun attachProcessLifecycle() {
        ProcessLifecycleOwner::class.java
            .getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, app)
    }

    /** An activity comes to the foreground: the process gets ON_START. */
    fun startActivity(): ActivityController<Activity> =
        Robolectric.buildActivity(Activity::class.java).setup().also {
            shadowOf(Looper.getMainLooper()).idle()
        }

    /** The activity goes away: ON_STOP follows after ProcessLifecycleOwner's delay. */
    fun stopActivity(activity: ActivityController<Activity>) {
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
