/*
 * Tests RegisterActivity. fill sets the phone, code, password and repeat fields in that order, and
 * askCode sends a code request and waits for the button label to change. The tests cover sign-up
 * through the code countdown to TagActivity and the ordered local input checks through
 * Fixture.checkFormInOrder. They also cover server refusals for a registered phone and a wrong
 * code, and the agreement and login links.
 */
package com.teltario.plants

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.teltario.plants.Fixture.app
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.AgreementActivity
import com.teltario.plants.view.activity.RegisterActivity
import com.teltario.plants.view.activity.TagActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    /**
     * JUnit creates a new test instance per test, so the lazy launch gives each test its own
     * activity on first use.
     */
    private val reg by lazy { Host.launch(RegisterActivity::class.java) }
    private val button by lazy { reg.findViewById<Button>(R.id.btn_act_register_code) }

    /**
     * zip stops at the shorter list, so fill(phone) writes only the phone field and leaves the
     * rest untouched.
     */
    private fun fill(vararg texts: String) = listOf(R.id.et_act_register_phone, R.id.et_act_register_code,
            R.id.et_act_register_pwd, R.id.et_act_register_pwd_again)
            .zip(texts).forEach { reg.findViewById<EditText>(it.first).setText(it.second) }

    private fun click(id: Int) = reg.findViewById<View>(id).performClick()

    private fun askCode(phone: String) {
        fill(phone)
        click(R.id.btn_act_register_code)
        // A changed label shows the request succeeded and the countdown began.
        Host.waitUntil { button.text != "获取验证码" }
    }

    @Test
    fun registersWithSmsCodeThenOpensTagPicker() {
        val phone = Fixture.newPhone()
        askCode(phone)
        // Both 59 and 60 are accepted because one tick may or may not have run before this check.
        assertTrue(button.text.matches(Regex("再次发送(59|60)S")))
        assertFalse(button.isClickable)
        // Advancing the main looper 60 seconds runs the countdown out, after which the label is
        // the plain resend text and the button is clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("再次发送", button.text)
        assertTrue(button.isClickable)

        fill(phone, Fixture.smsCode(phone), "abc123", "abc123")
        click(R.id.iv_act_register_go)
        Host.waitUntil { reg.isFinishing }
        assertEquals(TagActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        assertTrue(SPUtils.getLogin(app()))
        val status = Fixture.post("api/user", "type" to "detection_label", "uToken" to SPUtils.getToken(app()))
        // The server's detection_label check gives labelStatus 1 for the new account, alongside
        // the TagActivity launch above.
        assertEquals(1, status.getAsJsonObject("data").get("labelStatus").asInt)
    }

    @Test
    fun checksInputsInOrderBeforeAnyRequest() = Fixture.checkFormInOrder(reg, listOf(R.id.et_act_register_phone, R.id.et_act_register_code,
            R.id.et_act_register_pwd, R.id.et_act_register_pwd_again), R.id.btn_act_register_code, R.id.iv_act_register_go)

    @Test
    fun showsServerRefusals() {
        fill(Fixture.newUser(tags = false).first)
        click(R.id.btn_act_register_code)
        Host.waitUntil { Fixture.toast() == "该手机号已注册" }
        // A refused request leaves the original label, so no countdown started.
        assertEquals("获取验证码", button.text)

        val phone = Fixture.newPhone()
        askCode(phone)
        // Picks a code that cannot match the issued one: 111111 when the issued code is 000000,
        // otherwise 000000.
        fill(phone, if (Fixture.smsCode(phone) == "000000") "111111" else "000000", "abc123", "abc123")
        click(R.id.iv_act_register_go)
        Host.waitUntil { Fixture.toast() == "验证码错误" }
        assertFalse(reg.isFinishing)
        assertFalse(SPUtils.getLogin(app()))
    }

    @Test
    fun linksOpenAgreementAndGoBackToLogin() {
        click(R.id.tv_agreement)
        assertEquals(AgreementActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        click(R.id.tv_act_register_login)
        assertTrue(reg.isFinishing)
    }
}
