/*
 * Tests ProfileEditActivity against the test server. info reads the user record directly from
 * api/user with get_user_info, so assertions compare the screen or a save with server data rather
 * than local state. loaded waits until the edit screen shows the logged-in phone, which marks the
 * profile load as done. The tests cover saving name and gender with the open profile screen
 * refreshing, local refusal of unchanged or blank names, and an expired token on save and on load.
 * They also cover uploading an avatar chosen through the Album library.
 */
package com.teltario.plants

import android.view.View
import android.widget.EditText

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.Fixture.view
import com.teltario.plants.utils.RxBus
import com.teltario.plants.utils.GlideAlbumLoader
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.ProfileActivity
import com.teltario.plants.view.activity.ProfileEditActivity

import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.app.album.AlbumActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileEditTest {

    /**
     * Bypasses the UI and returns the "data" object, so name, gender and img reflect what the
     * server holds after a save.
     */
    private fun info(token: String) = Fixture.post("api/user", "type" to "get_user_info", "uToken" to token).getAsJsonObject("data")

    private fun ProfileEditActivity.tap(id: Int) = view<View>(id).performClick()

    /**
     * The phone appears only once the profile request has filled the form, so later edits act on
     * loaded data.
     */
    private fun loaded(edit: ProfileEditActivity, phone: String) =
            edit.also { Host.waitUntil { it.text(R.id.tv_act_profile_edit_phone) == phone } }

    @Test
    fun savesNameAndGenderAndOpenProfileReloads() {
        RxBus.instance.unSubcribe() // profiles left open by earlier tests would reload too
        val (phone, token) = Fixture.logIn()
        val profile = Host.launch(ProfileActivity::class.java)
        Host.waitUntil { profile.text(R.id.tv_act_profile_phone) == phone }
        profile.view<View>(R.id.tv_act_profile_name).performClick()
        // Tapping the name row on the profile screen started the edit screen, so Host.next is cast
        // to ProfileEditActivity.
        val edit = loaded(Host.next() as ProfileEditActivity, phone)
        assertEquals(info(token)["name"].asString, edit.text(R.id.et_act_profile_edit_name))
        // The new user starts with the man mark visible and the women mark hidden.
        assertTrue(edit.view<View>(R.id.iv_act_profile_edit_man).isShown)
        assertFalse(edit.view<View>(R.id.iv_act_profile_edit_women).isShown)

        edit.view<EditText>(R.id.et_act_profile_edit_name).setText("小绿")
        // Switching to women before saving makes the server store gender 2, as asserted below.
        edit.tap(R.id.rl_act_profile_edit_women)
        edit.tap(R.id.tv_right)
        Host.waitUntil { edit.isFinishing }
        assertEquals("保存成功", Fixture.toast())
        assertEquals("小绿", info(token)["name"].asString)
        assertEquals(2, info(token)["gender"].asInt)
        // The profile screen launched earlier updates its name after the save without being
        // relaunched.
        Host.waitUntil { profile.text(R.id.tv_act_profile_name) == "小绿" }
    }

    @Test
    fun unchangedOrEmptyNameIsRefusedBeforeAnyRequestAndServerRefusalIsShown() {
        val (phone, token) = Fixture.logIn()
        val edit = loaded(Host.launch(ProfileEditActivity::class.java), phone)
        val name = edit.view<EditText>(R.id.et_act_profile_edit_name)
        val before = name.text.toString()
        // Surrounding spaces plus toggling women and back to man leave nothing changed once
        // trimmed, so the save is refused without a request.
        name.setText(" $before ")
        edit.tap(R.id.rl_act_profile_edit_women)
        edit.tap(R.id.rl_act_profile_edit_man)
        edit.tap(R.id.tv_right)
        assertEquals("个人资料未变更", Fixture.toast())
        // A whitespace-only name reaches the empty-name check.
        name.setText("  ")
        edit.tap(R.id.tv_right)
        assertEquals("昵称不能为空", Fixture.toast())

        // Replacing the stored token makes this save fail on the server while the form holds
        // loaded data. The server name stays as before and the screen stays open.
        SPUtils.putToken(app(), "expired")
        name.setText(before)
        edit.tap(R.id.rl_act_profile_edit_women)
        edit.tap(R.id.tv_right)
        Host.waitUntil { Fixture.toast() == "登录已失效，请重新登录" }
        assertEquals(before, info(token)["name"].asString)
        assertFalse(edit.isFinishing)
    }

    @Test
    fun saveWaitsForTheProfileLoad() {
        Fixture.logIn()
        // The token is broken before launch, so the profile load itself fails. Save is then tapped
        // on a form that never loaded and must not finish the screen.
        SPUtils.putToken(app(), "expired")
        val edit = Host.launch(ProfileEditActivity::class.java)
        Host.waitUntil { Fixture.toast() == "登录已失效，请重新登录" }
        edit.view<EditText>(R.id.et_act_profile_edit_name).setText("小绿")
        edit.tap(R.id.tv_right)
        assertFalse(edit.isFinishing)
    }

    @Test
    fun avatarPickedInAlbumIsUploaded() {
        val (phone, token) = Fixture.logIn()
        val edit = loaded(Host.launch(ProfileEditActivity::class.java), phone)
        // The Album configuration must use GlideAlbumLoader before the picker is opened.
        assertTrue(Album.getAlbumConfig().albumLoader is GlideAlbumLoader)
        edit.tap(R.id.iv_act_profile_edit_avatar)
        assertEquals(AlbumActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        // A temporary file with a few bytes serves as the path of the picked image.
        val file = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)) }
        // Calling AlbumActivity.sResult directly delivers the selection to the edit screen's
        // callback without driving the picker UI.
        AlbumActivity.sResult.onAction(arrayListOf(AlbumFile().apply { path = file.path }))
        edit.tap(R.id.tv_right)
        Host.waitUntil { edit.isFinishing }
        // After the save the server's img value holds a path containing "/avatar/", showing the
        // file was uploaded.
        assertTrue(info(token)["img"].asString.contains("/avatar/"))
    }
}
