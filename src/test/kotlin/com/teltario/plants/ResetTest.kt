/*
 * Tests ResetActivity with the same four-field order as registration. askCode requests a code,
 * waits for the resend countdown label and returns the code the server issued. logIn calls the
 * login API directly and returns its code field, so password changes are checked on the server.
 * The tests cover a successful reset, the ordered local checks, an unregistered phone and a wrong
 * code.
 */
package com.teltario.plants

import android.view.View
import android.widget.Button
import android.widget.EditText

import com.teltario.plants.view.activity.ResetActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResetTest {

    private val reset by lazy { Host.launch(ResetActivity::class.java) }

    private fun fill(vararg texts: String) = listOf(R.id.et_act_reset_phone, R.id.et_act_reset_code,
            R.id.et_act_reset_pwd, R.id.et_act_reset_pwd_again)
            .zip(texts).forEach { reset.findViewById<EditText>(it.first).setText(it.second) }

    private fun click(id: Int) = reset.findViewById<View>(id).performClick()

    private fun askCode(phone: String): String {
        fill(phone)
        click(R.id.btn_act_reset_code)
        // startsWith is used because during the countdown the label also carries a seconds count.
        Host.waitUntil { reset.findViewById<Button>(R.id.btn_act_reset_code).text.startsWith("再次发送") }
        return Fixture.smsCode(phone)
    }

    private fun logIn(phone: String, password: String) =
            Fixture.post("api/user", "type" to "login", "phone" to phone, "password" to password).get("code").asInt

    @Test
    fun resetsWithSmsCodeThenNewPasswordLogsIn() {
        val (phone, _) = Fixture.newUser(tags = true)
        fill(phone, askCode(phone), "new456", "new456")
        click(R.id.iv_act_reset_go)
        Host.waitUntil { reset.isFinishing }
        assertEquals("重置成功", Fixture.toast())
        // The old password now gets code 13 and the new one 0, so the server replaced the
        // password.
        assertEquals(13, logIn(phone, "abc123"))
        assertEquals(0, logIn(phone, "new456"))
    }

    @Test
    fun checksInputsInOrderBeforeAnyRequest() = Fixture.checkFormInOrder(reset, listOf(R.id.et_act_reset_phone, R.id.et_act_reset_code,
            R.id.et_act_reset_pwd, R.id.et_act_reset_pwd_again), R.id.btn_act_reset_code, R.id.iv_act_reset_go)

    @Test
    fun showsServerRefusals() {
        fill(Fixture.newPhone())
        click(R.id.btn_act_reset_code)
        Host.waitUntil { Fixture.toast() == "该手机号未注册" }

        val (phone, _) = Fixture.newUser(tags = true)
        // Same mismatch rule as registration: 111111 if the issued code is 000000, otherwise
        // 000000.
        fill(phone, if (askCode(phone) == "000000") "111111" else "000000", "new456", "new456")
        click(R.id.iv_act_reset_go)
        Host.waitUntil { Fixture.toast() == "验证码错误" }
        assertFalse(reset.isFinishing)
        // The failed reset leaves the original password accepted.
        assertEquals(0, logIn(phone, "abc123"))
    }
}
