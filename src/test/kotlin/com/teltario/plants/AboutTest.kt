/*
 * Checks AboutActivity against Host.server: the about text it shows must equal what a direct
 * get_about post returns, the title is fixed, and the version shown is the package's versionName.
 */
package com.teltario.plants

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.view.activity.AboutActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutTest {

    @Test
    fun showsVersionAndAboutText() {
        val about = Host.launch(AboutActivity::class.java)
        val text = Fixture.post("api/user", "type" to "get_about").getAsJsonObject("data")["aboutValue"].asString
        // waitUntil keeps running the main looper while the request answers.
        Host.waitUntil { about.text(R.id.tv_act_about_content) == text }
        assertEquals("关于我们", about.text(R.id.tv_center))
        assertEquals(app().packageManager.getPackageInfo(app().packageName, 0).versionName, about.text(R.id.tv_act_about_version))
    }
}
