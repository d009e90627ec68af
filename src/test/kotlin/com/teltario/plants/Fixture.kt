package com.teltario.plants

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltario.plants.utils.SPUtils

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicInteger

/** Test helpers: users made on the stand-in server, the SMS codes it prints, toasts and views. */
object Fixture {
    private val console = StringBuffer()
    private val phones = AtomicInteger((System.nanoTime() % 1000000).toInt())
    private val http = OkHttpClient()

    init {
        val out = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                out.write(b)
                console.append(b.toChar())
            }
        }, true, "UTF-8"))
    }

    fun app() = RuntimeEnvironment.getApplication()

    fun newPhone(): String = "139" + String.format("%08d", phones.incrementAndGet())

    /** The last SMS code the server printed for the phone. */
    fun smsCode(phone: String): String =
            Regex("SMS code for $phone: (\\d{6})").findAll(console).last().groupValues[1]

    /** Posts a form straight to the server and returns its answer. */
    fun post(path: String, vararg fields: Pair<String, String>): JsonObject {
        val form = FormBody.Builder()
        fields.forEach { form.add(it.first, it.second) }
        val request = Request.Builder().url(Host.server.baseUrl() + path).post(form.build()).build()
        http.newCall(request).execute().use { return JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    /** Registers a user with password abc123; returns its phone and token. */
    fun newUser(tags: Boolean): Pair<String, String> {
        val phone = newPhone()
        post("api/user", "type" to "register_sms", "phone" to phone)
        val token = post("api/user", "type" to "register", "phone" to phone, "code" to smsCode(phone),
                "password" to "abc123", "passwordR" to "abc123")
                .getAsJsonObject("data").get("uToken").asString
        if (tags) post("api/user", "type" to "set_label", "uToken" to token,
                "label" to java.util.Base64.getEncoder().encodeToString("[\"北京\",\"多肉植物\",\"进口\"]".toByteArray()))
        return phone to token
    }

    /** Stores a logged-in session as the app does after login (tags set, splash seen). */
    fun logIn(tags: Boolean = true, splashSeen: Boolean = true): Pair<String, String> {
        val user = newUser(tags)
        SPUtils.putLogin(app())
        SPUtils.putToken(app(), user.second)
        if (tags) SPUtils.putTag(app())
        if (splashSeen) SPUtils.putStart(app())
        return user
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * The phone / code / password / repeat form of registering and resetting: each bad input is
     * refused with its message, checked in that order, before any request goes out.
     */
    fun checkFormInOrder(activity: Activity, fields: List<Int>, codeButton: Int, go: Int) {
        fun fill(texts: List<String>) = fields.zip(texts).forEach { activity.view<EditText>(it.first).setText(it.second) }
        fill(listOf("1380000000"))
        activity.view<View>(codeButton).performClick()
        assertEquals("请输入正确的手机号", toast())
        val phone = newPhone()
        for ((texts, message) in listOf(
                listOf("1380000000", "12345a", "abc_12", "x") to "请先输入正确的手机号",
                listOf(phone, "12345a", "abc_12", "x") to "验证码格式错误",
                listOf(phone, "123456", "abc_12", "x") to "请输入正确格式的密码",
                listOf(phone, "123456", "abc123", "abc124") to "密码两次输入不一致")) {
            fill(texts)
            activity.view<View>(go).performClick()
            assertEquals(message, toast())
        }
        Host.settle(500)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(activity.isFinishing)
    }
}
