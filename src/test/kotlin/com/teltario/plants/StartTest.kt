/*
 * Tests the launcher entry point. launcher resolves the package's launch intent, and Host.next
 * returns the activity started after it. On a fresh install HomeActivity finishes at once and
 * opens login. A logged-in user sees a splash dialog until data loads and then tabs. A user
 * without tags is sent to TagActivity, and the first back press on home or login only shows a
 * warning.
 */
package com.teltario.plants

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton

import com.teltario.plants.Fixture.app
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.HomeActivity
import com.teltario.plants.view.activity.LoginActivity
import com.teltario.plants.view.activity.TagActivity
import com.teltario.plants.view.fragment.InfoFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun launcher(): Intent = app().packageManager.getLaunchIntentForPackage(app().packageName)!!

    @Test
    fun freshInstallOpensLogin() {
        val home = Host.launch(launcher())
        // The launch intent resolves to HomeActivity, which finishes straight away when no one is
        // logged in.
        assertTrue(home is HomeActivity && home.isFinishing)
        val login = Host.next()
        assertTrue(login is LoginActivity)
        // Null here shows login was the only activity started.
        assertNull(Host.next())
    }

    @Test
    fun loggedInShowsSplashUntilDataLoadsThenTabs() {
        // logIn is given splashSeen = false so this launch shows the splash; afterwards
        // SPUtils.getStart reads false.
        Fixture.logIn(splashSeen = false)
        val home = Host.launch(launcher()) as HomeActivity
        // The splash is the shown dialog without a dialog_view child, which tells it apart from
        // any other dialog shown at start.
        val splash = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.dialog_view) == null }
        Host.waitUntil { !splash.isShowing }
        assertFalse(SPUtils.getStart(app()))
        assertNull(Host.next())

        home.findViewById<RadioButton>(R.id.rb_act_home_info).performClick()
        // Idling lets the tab switch's fragment change run before visibility is read.
        Host.idle()
        val fragments = home.supportFragmentManager.fragments
        assertTrue(fragments.first { it is InfoFragment }.isVisible)
        assertFalse(fragments.first { it !is InfoFragment }.isVisible)
    }

    @Test
    fun tagsNotSetOpensTagActivity() {
        Fixture.logIn(tags = false)
        Host.launch(launcher())
        assertEquals(TagActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstBackOnlyWarns() {
        Fixture.logIn()
        for (cls in listOf(HomeActivity::class.java, LoginActivity::class.java)) {
            val activity = Host.launch(cls)
            // onKeyDown is called directly with a back-down event; on both activities the first
            // press must only toast and not finish.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            assertEquals("再按一次退出程序", Fixture.toast())
            assertFalse(activity.isFinishing)
        }
    }
}
