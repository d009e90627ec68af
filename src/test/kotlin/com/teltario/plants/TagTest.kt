/*
 * Robolectric tests of the tag screen. Each test logs in through Fixture with tags = false, opens
 * TagActivity through Host, and drives its fields, save button and back button. pick() clicks a
 * field, waits for a new dialog, finds that dialog's NumberPicker wheels, turns them through
 * NumberPicker's private setValueInternal so that change listeners fire, and presses a button by
 * its text. The tests check results through the field texts, toasts, the next started activity,
 * SPUtils values and the server's labelStatus.
 */
package com.teltario.plants

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.HomeActivity
import com.teltario.plants.view.activity.LoginActivity
import com.teltario.plants.view.activity.TagActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TagTest {

    /**
     * Returns only after the dialog shown on launch has closed. The third test shows that field
     * clicks made while that dialog shows open no picker.
     */
    private fun open(): TagActivity {
        val tag = Host.launch(TagActivity::class.java)
        Host.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        return tag
    }

    /**
     * Collects every view of cls depth first in child order, so a row of wheels comes back left to
     * right. A matching view's own children are not searched.
     */
    private fun <T : View> found(v: View, cls: Class<T>): List<T> = if (cls.isInstance(v)) listOf(cls.cast(v))
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { found(g.getChildAt(it), cls) } } ?: listOf()

    // As a swipe does: setValue alone does not tell the listener.
    private val turn = NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }

    // Opens a field's picker, turns its wheels to the rows, presses the button.
    private fun pick(tag: Activity, field: Int, vararg rows: Int, press: String = "确定"): List<NumberPicker> {
        // Keeps the newest dialog from before the click, so the wait ends only when a different
        // dialog shows and not on one still open from earlier.
        val before = ShadowDialog.getLatestDialog()
        tag.findViewById<View>(field).performClick()
        Host.waitUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val wheels = found(root, NumberPicker::class.java)
        // Row i goes to wheel i. Passing true fires the change listener, so turning the first
        // wheel refills the second before that one turns: area rows 2, 1 give 广东 and then its city
        // 深圳.
        rows.forEachIndexed { i, row -> turn.invoke(wheels[i], row, true) }
        // With no rows, each wheel stays where it opened, which the second test relies on to
        // choose a field's first item.
        found(root, TextView::class.java).first { it.text == press }.performClick()
        return wheels
    }

    private fun labelStatus(token: String) = Fixture.post("api/user", "type" to "detection_label", "uToken" to token)
            .getAsJsonObject("data").get("labelStatus").asInt

    @Test
    fun choosesTagsFromPickersThenSavesAndGoesHome() {
        val (_, token) = Fixture.logIn(tags = false)
        val tag = open()
        assertEquals("植物类型", tag.text(R.id.tv_act_tag_l1))
        assertEquals("货源类型", tag.text(R.id.tv_act_tag_l2))
        val type = pick(tag, R.id.tv_act_tag_type, 1)
        assertEquals(listOf("观叶植物", "多肉植物", "观花植物", "园林苗木"), type[0].displayedValues.toList())
        assertEquals(View.GONE, type[1].visibility)
        assertEquals("多肉植物", tag.text(R.id.tv_act_tag_type))
        assertEquals(listOf("自有基地", "合作种植户", "进口"), pick(tag, R.id.tv_act_tag_from, 2)[0].displayedValues.toList())
        assertEquals("进口", tag.text(R.id.tv_act_tag_from))

        val area = pick(tag, R.id.tv_act_tag_area, 2, 1)
        assertEquals(listOf("北京", "上海", "广东"), area[0].displayedValues.take(3))
        assertEquals(listOf("广州", "深圳", "佛山", "东莞", "珠海"), area[1].displayedValues.toList())
        assertEquals("广东 深圳", tag.text(R.id.tv_act_tag_area))
        // Reopening shows the wheels preset to the earlier 2, 1, and cancelling leaves the text as
        // it was.
        assertEquals(listOf(2, 1), pick(tag, R.id.tv_act_tag_area, press = "取消").map { it.value })
        assertEquals("广东 深圳", tag.text(R.id.tv_act_tag_area))

        tag.findViewById<View>(R.id.tv_right).performClick()
        Host.waitUntil { tag.isFinishing }
        assertEquals("保存成功", Fixture.toast())
        assertEquals(HomeActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        assertFalse(SPUtils.getTag(app()))
        assertEquals(0, labelStatus(token))
    }

    @Test
    fun asksForEachMissingChoiceThenShowsServerRefusal() {
        val (_, token) = Fixture.logIn(tags = false)
        // The stale token makes the server refuse the final save, which shows up as the
        // login-expired toast.
        SPUtils.putToken(app(), "stale")
        val tag = open()
        val save = tag.findViewById<View>(R.id.tv_right)
        // Save is pressed while one field is still empty, and each message appears only once the
        // fields before it are chosen, so checking runs area, type, source.
        for ((field, message) in listOf(R.id.tv_act_tag_area to "请先选择生产所在地",
                R.id.tv_act_tag_type to "请先选择植物类型", R.id.tv_act_tag_from to "请先选择货源类型")) {
            save.performClick()
            assertEquals(message, Fixture.toast())
            pick(tag, field)
        }
        assertEquals("北京", tag.text(R.id.tv_act_tag_area))
        save.performClick()
        Host.waitUntil { Fixture.toast() == "登录已失效，请重新登录" }
        // After the refusal the screen stays open and the flag and status stay true and 1, unlike
        // after the successful save in the first test.
        assertFalse(tag.isFinishing)
        assertTrue(SPUtils.getTag(app()))
        assertEquals(1, labelStatus(token))
    }

    @Test
    fun beforeTheLabelsAnswerTheirPickersStayShutAndSaveAsks() {
        Fixture.logIn(tags = false)
        // Holding the stand-in server's lock keeps the label requests unanswered.
        synchronized(Host.server) {
            val tag = Host.launch(TagActivity::class.java)
            val loading = ShadowDialog.getLatestDialog()
            // While the labels are unanswered these clicks open no dialog, so the loading dialog
            // stays the newest.
            tag.findViewById<View>(R.id.tv_act_tag_type).performClick()
            tag.findViewById<View>(R.id.tv_act_tag_from).performClick()
            Host.idle()
            assertSame(loading, ShadowDialog.getLatestDialog())
            pick(tag, R.id.tv_act_tag_area)
            tag.findViewById<View>(R.id.tv_right).performClick()
            assertEquals("请先选择", Fixture.toast())
        }
        // Lets the label requests finish once the lock is released, before the test ends.
        Host.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun backLogsOutToLogin() {
        Fixture.logIn(tags = false)
        val tag = open()
        tag.findViewById<View>(R.id.rl_back).performClick()
        assertTrue(tag.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        assertFalse(SPUtils.getLogin(app()))
        assertEquals("", SPUtils.getToken(app()))
    }
}
