/*
 * Exercises PlantActivity, which is opened with a "token" extra naming the plant. loaded opens
 * plant p13 and waits for its name to appear. sellers taps buy and reads the rows of the buy
 * popup's RecyclerView. The first test checks the detail fields, the embedded WebView URL, dialing
 * a seller and closing the popup. The second covers a denied call permission and an unknown plant,
 * where the server message is shown and the buy button does not toggle.
 */
package com.teltario.plants

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.Fixture.view
import com.teltario.plants.view.activity.PlantActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlantTest {

    private fun open(token: String) =
            Host.launch(Intent(app(), PlantActivity::class.java).putExtra("token", token)) as PlantActivity

    /**
     * The name text serves as the load signal: the other fields are read only after p13's detail
     * has filled the view.
     */
    private fun loaded(): PlantActivity = open("p13").also { p -> Host.waitUntil { p.text(R.id.tv_act_plant_name) == "蝴蝶兰" } }

    /** Taps buy and returns the seller rows of the popup. */
    private fun sellers(plant: PlantActivity): List<View> {
        plant.view<View>(R.id.tv_act_plant_buy).performClick()
        val rv = shadowOf(app()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rv_pop_buy)
        // Popup rows are filled asynchronously, so the wait keeps the helper from returning an
        // empty list.
        Host.waitUntil { rv.childCount > 0 }
        // Rows are the RecyclerView's attached children in display order, so index 1 is the second
        // seller.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Reads a TextView's text from any row view; the imported Fixture.text is used on the activity
     * itself.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsDetailAndDialsASeller() {
        val plant = loaded()
        assertEquals("兰科 蝴蝶兰属", plant.text(R.id.tv_act_plant_sku))
        assertEquals("2019-06-10", plant.text(R.id.tv_act_plant_date))
        val web = plant.view<ViewGroup>(R.id.ll_act_plant_web).getChildAt(0) as WebView
        // The detail page is loaded from the test server's base URL plus "details/" and the plant
        // token.
        assertEquals(Host.server.baseUrl() + "details/p13", shadowOf(web).lastLoadedUrl)

        val rows = sellers(plant)
        val buy = plant.view<View>(R.id.tv_act_plant_buy)
        // Opening the popup marks the buy button selected; clicking rl_pop_buy later dismisses the
        // popup and clears that state.
        assertTrue(buy.isSelected)
        assertEquals(listOf("林经理 13800000001", "陈先生 13800000002"),
                rows.map { it.text(R.id.tv_pop_buy_name) + " " + it.text(R.id.tv_pop_buy_phone) })
        // Permissions are granted before the tap so that a call intent is started rather than a
        // permission request.
        shadowOf(app()).grantPermissions(CALL_PHONE, READ_PHONE_STATE)
        rows[1].findViewById<View>(R.id.tv_pop_buy_phone).performClick()
        val call = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // Row 1 is the second seller, so the dialed number is 13800000002.
        assertEquals("tel:13800000002", call.dataString)
        shadowOf(app()).latestPopupWindow.contentView.findViewById<View>(R.id.rl_pop_buy).performClick()
        assertFalse(shadowOf(app()).latestPopupWindow.isShowing || buy.isSelected)
    }

    @Test
    fun refusedPermissionShowsHintAndUnknownPlantShowsServerErrorAndNoSellers() {
        val plant = loaded()
        sellers(plant)[0].findViewById<View>(R.id.tv_pop_buy_phone).performClick()
        // lastRequestedPermission captures the request the activity made. Feeding back
        // PERMISSION_DENIED for every permission reproduces a refusal without any dialog.
        val asked = shadowOf(plant).lastRequestedPermission
        plant.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("您没有授权使用拨号功能，请在设置中打开授权", Fixture.toast())
        // Drains every remaining started intent and asserts none was a call; generateSequence
        // stops at the first null.
        assertTrue(generateSequence { shadowOf(app()).nextStartedActivity }.none { it.action == Intent.ACTION_CALL })

        // The toast wait shows p99 returns no plant. The buy tap must then leave the button
        // unselected because no sellers exist.
        val unknown = open("p99")
        Host.waitUntil { Fixture.toast() == "未找到该植物" }
        unknown.view<View>(R.id.tv_act_plant_buy).performClick()
        assertFalse(unknown.view<View>(R.id.tv_act_plant_buy).isSelected)
    }
}
