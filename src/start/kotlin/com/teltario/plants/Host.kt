/*
 * Runs the app the way a device would, under Robolectric (the app's host here): the stand-in server
 * on a loopback port with ApiManager's setting pointed at it, activities launched from intents,
 * the main looper run while requests answer, and the screen read back as its visible texts.
 */
package com.teltario.plants

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.teltario.plants.api.ApiManager
import com.teltario.plants.server.StubServer

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {

    /** One server for the whole run: ApiManager reads its setting once. */
    val server: StubServer by lazy {
        StubServer.start(Integer.getInteger("plants.port", 0)).also {
            System.setProperty(ApiManager.SERVER_SETTING, it.baseUrl())
        }
    }

    /**
     * Creates the activity the intent names and, as Android does, starts and resumes it unless it
     * finished in onCreate.
     */
    fun launch(intent: Intent): Activity {
        server
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).create()
        if (controller.get().isFinishing) controller.destroy() else controller.start().postCreate(null).resume().visible()
        idle()
        return controller.get()
    }

    fun <T : Activity> launch(cls: Class<T>): T = cls.cast(launch(Intent(RuntimeEnvironment.getApplication(), cls)))

    /** Launches the activity the app started last, or null when it started none. */
    fun next(): Activity? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { launch(it) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while requests answer on their own threads. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for a while, so that requests in flight can answer. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** The activity's name and the texts (or hints) of its visible text views. */
    fun screen(activity: Activity): String {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) {
                val text = if (view.text.isNullOrEmpty()) view.hint else view.text
                if (!text.isNullOrBlank()) texts += text.toString()
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return activity.javaClass.simpleName + ": " + texts.joinToString(" | ")
    }
}
