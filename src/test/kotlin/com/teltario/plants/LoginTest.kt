/*
 * Drives LoginActivity end to end under Robolectric. submit fills the phone and password fields
 * and clicks the go button, and started reports which activity the app launched afterwards. Local
 * validation is checked first. Then come successful logins for users made by Fixture.newUser with
 * and without tags, a wrong password answered by the server, and the reset and register links.
 * Session results are read back through SPUtils, so each login assertion depends on preferences
 * written during that same test.
 */
package com.teltario.plants

import android.widget.EditText

import com.teltario.plants.Fixture.app
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.HomeActivity
import com.teltario.plants.view.activity.LoginActivity
import com.teltario.plants.view.activity.RegisterActivity
import com.teltario.plants.view.activity.ResetActivity
import com.teltario.plants.view.activity.TagActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Launches a fresh LoginActivity on every call, so two submits in one test act on two separate
     * activity instances.
     */
    private fun submit(phone: String, password: String): LoginActivity {
        val login = Host.launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_act_login_phone).setText(phone)
        login.findViewById<EditText>(R.id.et_act_login_pwd).setText(password)
        login.findViewById<android.view.View>(R.id.iv_act_login_go).performClick()
        return login
    }

    private fun started(): String? {
        // The wait ends on either a started activity or a toast, so a login that fails with a
        // message does not hang waiting for a launch that never comes.
        Host.waitUntil { shadowOf(app()).peekNextStartedActivity() != null || Fixture.toast() != null }
        // nextStartedActivity removes the intent it returns, so a second call would report the
        // following launch, or null once none is left.
        return shadowOf(app()).nextStartedActivity?.component?.className
    }

    @Test
    fun checksPhoneAndPasswordBeforeAnyRequest() {
        // Ten digits here and eleven in the next call, so this call trips the phone check. The
        // next call has a valid phone and an underscore in the password, which isolates the
        // password-format check.
        submit("1380000000", "abc123")
        assertEquals("请输入正确的手机号", Fixture.toast())
        submit("13800000000", "abc_123")
        assertEquals("密码格式错误\n6-12位字母或数字", Fixture.toast())
        // The login flag is still unset, so neither invalid form logged the user in.
        assertFalse(SPUtils.getLogin(app()))
    }

    @Test
    fun userWithoutTagsIsSentToTagPicker() {
        val (phone, _) = Fixture.newUser(tags = false)
        val login = submit(phone, "abc123")
        assertEquals(TagActivity::class.java.name, started())
        assertTrue(SPUtils.getLogin(app()))
        assertTrue(SPUtils.getToken(app()).isNotEmpty())
        assertTrue(SPUtils.getTag(app()))
        // Without tags the login screen stays open under the tag picker, unlike the tagged case
        // below, where it finishes.
        assertFalse(login.isFinishing)
    }

    @Test
    fun userWithTagsGoesHome() {
        val (phone, _) = Fixture.newUser(tags = true)
        val login = submit(phone, "abc123")
        assertEquals(HomeActivity::class.java.name, started())
        assertFalse(SPUtils.getTag(app()))
        assertTrue(login.isFinishing)
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() {
        val (phone, _) = Fixture.newUser(tags = true)
        submit(phone, "abc999")
        Host.waitUntil { Fixture.toast() != null }
        assertEquals("密码错误", Fixture.toast())
        assertFalse(SPUtils.getLogin(app()))
    }

    @Test
    fun linksOpenResetAndRegister() {
        val login = Host.launch(LoginActivity::class.java)
        login.findViewById<android.view.View>(R.id.tv_act_login_reset).performClick()
        assertEquals(ResetActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        login.findViewById<android.view.View>(R.id.tv_act_login_register).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
    }
}
