/*
 * The start command (README): launches the manifest's launcher activity under Robolectric against
 * the stand-in server, follows the activities it opens, and prints the screen it lands on.
 */
package com.teltario.plants

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var activity = Host.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (activity.isFinishing) activity = Host.next() ?: break
        Host.settle()
        println("server: " + Host.server.baseUrl())
        println(Host.screen(activity))
    }
}
