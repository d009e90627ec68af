/*
 * Tests ProfileActivity for a logged-in user. The header must show the phone and the name the
 * server holds. The service row dials the service number, and the about, question and name rows
 * open their screens. The hide and show rows toggle the logout row, and confirming logout in its
 * popup clears the session and returns to login. An overwritten stored token must produce the
 * server's session message.
 */
package com.teltario.plants

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.view.View

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.Fixture.view
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.AboutActivity
import com.teltario.plants.view.activity.LoginActivity
import com.teltario.plants.view.activity.ProfileActivity
import com.teltario.plants.view.activity.ProfileEditActivity
import com.teltario.plants.view.activity.QuestsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * nextStartedActivity removes the intent it returns, so consecutive calls step through
     * launches in order.
     */
    private fun started(): Intent = shadowOf(app()).nextStartedActivity

    private fun ProfileActivity.tap(id: Int) = view<View>(id).performClick()

    @Test
    fun showsUserDialsServiceAndOpensLinks() {
        val (phone, token) = Fixture.logIn()
        // Granting before launch lets the service tap start a call intent directly.
        shadowOf(app()).grantPermissions(CALL_PHONE, READ_PHONE_STATE)
        val profile = Host.launch(ProfileActivity::class.java)
        // Both the phone and a non-empty serviceTel are awaited, because the dial tap below needs
        // the service number as well as the user data.
        Host.waitUntil { profile.text(R.id.tv_act_profile_phone) == phone && !profile.serviceTel.isNullOrEmpty() }
        val name = Fixture.post("api/user", "type" to "get_user_info", "uToken" to token).getAsJsonObject("data")["name"]
        assertEquals(name.asString, profile.text(R.id.tv_act_profile_name))

        profile.tap(R.id.tv_act_profile_service)
        val call = started()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:400-800-1234", call.dataString)
        // Each row tap must start its mapped activity. started consumes one intent per tap, so a
        // row that started two would shift every later comparison.
        mapOf(R.id.tv_act_profile_about_us to AboutActivity::class.java, R.id.tv_act_profile_question to QuestsActivity::class.java,
                R.id.tv_act_profile_name to ProfileEditActivity::class.java).forEach { (id, cls) ->
            profile.tap(id)
            assertEquals(cls.name, started().component!!.className)
        }
    }

    @Test
    fun logoutRowTogglesAndLogoutClearsSession() {
        Fixture.logIn()
        val profile = Host.launch(ProfileActivity::class.java)
        val logout = profile.view<View>(R.id.tv_act_profile_logout)
        // The logout row starts hidden. Tapping ll_act_profile_hide shows it together with
        // ll_act_profile_show and hides itself, and tapping show reverses both.
        assertFalse(logout.isShown)
        profile.tap(R.id.ll_act_profile_hide)
        assertTrue(logout.isShown && profile.view<View>(R.id.ll_act_profile_show).isShown)
        assertFalse(profile.view<View>(R.id.ll_act_profile_hide).isShown)
        profile.tap(R.id.ll_act_profile_show)
        assertFalse(logout.isShown || profile.view<View>(R.id.ll_act_profile_show).isShown)

        profile.tap(R.id.ll_act_profile_hide)
        logout.performClick()
        // Cancel in the logout popup must keep the session.
        shadowOf(app()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_pop_logout_cancel).performClick()
        assertTrue(SPUtils.getLogin(app()))
        logout.performClick()
        shadowOf(app()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_pop_logout).performClick()
        assertFalse(SPUtils.getLogin(app()))
        // Logout also empties the stored token, not only the login flag.
        assertEquals("", SPUtils.getToken(app()))
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(profile.isFinishing)
    }

    @Test
    fun expiredSessionShowsTheServerMessage() {
        Fixture.logIn()
        // Overwriting the token after logIn leaves the login flag set, so the launch still
        // requests the profile and receives the session message.
        SPUtils.putToken(app(), "expired")
        Host.launch(ProfileActivity::class.java)
        Host.waitUntil { Fixture.toast() == "登录已失效，请重新登录" }
    }
}
