/*
 * Launches WebActivity once for each flag and checks the title and the HTML that the WebView
 * loads. The WebView is the first child of ll_act_web. Flag 7, like flag 0, shows 内容详情.
 * Robolectric's WebView shadow records the last loadDataWithBaseURL call.
 */
package com.teltario.plants

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.Fixture.view
import com.teltario.plants.view.activity.WebActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTest {

    @Test
    fun titleFollowsFlagAndContentLoads() {
        mapOf(0 to "内容详情", 1 to "公司介绍", 2 to "隐私政策", 7 to "内容详情").forEach { (flag, title) ->
            val web = Host.launch(Intent(app(), WebActivity::class.java).putExtra("flag", flag))
            assertEquals(title, web.text(R.id.tv_center))
            val view = web.view<ViewGroup>(R.id.ll_act_web).getChildAt(0) as WebView
            val load = shadowOf(view).lastLoadDataWithBaseURL
            assertEquals("富文本内容" to "text/html", load.data to load.mimeType)
        }
    }
}
