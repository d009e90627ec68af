/*
 * Checks the info tab of HomeActivity against Host.server: a column title picked from a popup,
 * three subcategory cells with one selected, and a paged product list ending in a footer. Changing
 * the column keeps the subcategory, and the other way round. A server with only two categories
 * leaves the third cell blank and inert. loaded waits for the loading dialog that each request
 * shows to close.
 */
package com.teltario.plants

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.Fixture.view
import com.teltario.plants.server.StubServer
import com.teltario.plants.view.activity.HomeActivity
import com.teltario.plants.view.activity.PlantActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InfoTabTest {

    private fun loaded() = Host.waitUntil { !ShadowDialog.getLatestDialog().isShowing }

    private fun info(): HomeActivity {
        Fixture.logIn()
        val home = Host.launch(HomeActivity::class.java)
        loaded()
        home.view<RadioButton>(R.id.rb_act_home_info).performClick()
        loaded()
        return home
    }

    private fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        Host.idle()
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Rows that are themselves TextViews, such as the end footer, are left out; the rest give
     * their titles.
     */
    private fun RecyclerView.titles(): List<String> =
            (0 until adapter!!.itemCount).map { row(it) }.filter { it !is TextView }.map { it.findViewById<TextView>(R.id.tv_lt_home_title).text.toString() }

    /**
     * Opens the title popup, clicks the given row of its list, requires the popup to be closed and
     * waits for the reload.
     */
    private fun pick(home: HomeActivity, title: Int) {
        home.view<View>(R.id.ll_frg_info_title).performClick()
        Host.idle()
        val popup = shadowOf(app()).latestPopupWindow
        (popup.contentView as RecyclerView).row(title).performClick()
        assertFalse(popup.isShowing)
        loaded()
    }

    private fun assertOpened(rv: RecyclerView, i: Int, token: String) {
        rv.row(i).performClick()
        val intent = shadowOf(app()).nextStartedActivity
        assertEquals(PlantActivity::class.java.name, intent.component!!.className)
        assertEquals(token, intent.getStringExtra("token"))
    }

    @Test
    fun firstColumnPotCategoryFirstPageAndItemOpensPlant() {
        val home = info()
        assertEquals("观叶植物", home.text(R.id.tv_frg_info_title))
        assertEquals(listOf("种苗", "盆栽", "大苗"), listOf(R.id.tv_frg_info_sub0, R.id.tv_frg_info_sub1, R.id.tv_frg_info_sub2).map { home.text(it) })
        // By default the middle subcategory, 盆栽, is selected.
        assertTrue(home.view<View>(R.id.ll_frg_info_sub1).isSelected)
        val rv = home.view<RecyclerView>(R.id.rv_frg_info)
        assertEquals(listOf("绿萝", "吊兰"), rv.titles())
        assertOpened(rv, 1, "p02")
    }

    @Test
    fun loadMorePagesToTheEnd() {
        val rv = info().view<RecyclerView>(R.id.rv_frg_info)
        // Each round scrolls to the last row and moves the looper clock 500 ms so delayed
        // load-more work runs. It ends when the last row is the footer with the no-more text, and
        // the longer timeout covers several pages.
        Host.waitUntil(15000) {
            rv.scrollToPosition(rv.adapter!!.itemCount - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            (rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)?.itemView as? TextView)?.text == "没有更多了"
        }
        assertEquals(listOf("绿萝", "吊兰", "龟背竹", "虎尾兰", "文竹"), rv.titles())
        // Items loaded by later pages open too: the fifth opens p07.
        assertOpened(rv, 4, "p07")
    }

    @Test
    fun otherTitleOrCategoryReloadsKeepingTheOther() {
        val home = info()
        val rv = home.view<RecyclerView>(R.id.rv_frg_info)
        // The second column with 盆栽 still selected gives two rows and no footer row.
        pick(home, 1)
        assertEquals("多肉植物", home.text(R.id.tv_frg_info_title))
        assertEquals(listOf("玉露", "熊童子"), rv.titles())
        assertEquals(2, rv.adapter!!.itemCount)

        // Choosing 种苗 keeps the column 多肉植物.
        home.view<View>(R.id.ll_frg_info_sub0).performClick()
        loaded()
        assertTrue(home.view<View>(R.id.ll_frg_info_sub0).isSelected)
        assertFalse(home.view<View>(R.id.ll_frg_info_sub1).isSelected)
        assertEquals(listOf("仙人球"), rv.titles())

        // The third column with 种苗 kept gives 杜鹃 alone.
        pick(home, 2)
        assertEquals("观花植物", home.text(R.id.tv_frg_info_title))
        assertEquals(listOf("杜鹃"), rv.titles())
    }

    @Test
    fun twoCategoriesLeaveTheThirdCellBlankAndIdle() {
        // The stand-in server answers with its catalogue's categories; this test takes the third away.
        val catalogue = StubServer::class.java.getDeclaredField("cat").apply { isAccessible = true }.get(Host.server)
        @Suppress("UNCHECKED_CAST")
        val cates = catalogue.javaClass.getDeclaredField("cates").apply { isAccessible = true }.get(catalogue) as MutableList<Any>
        // Removed and later restored under the server's lock so no request reads the list
        // mid-change. The server is shared by the whole run, so finally puts the category back for
        // later tests.
        val third = synchronized(Host.server) { cates.removeAt(2) }
        try {
            val home = info()
            assertEquals(listOf("种苗", "盆栽", ""), listOf(R.id.tv_frg_info_sub0, R.id.tv_frg_info_sub1, R.id.tv_frg_info_sub2).map { home.text(it) })
            // Clicking the blank cell changes neither the selection nor the list.
            home.view<View>(R.id.ll_frg_info_sub2).performClick()
            Host.idle()
            assertTrue(home.view<View>(R.id.ll_frg_info_sub1).isSelected)
            assertEquals(listOf("绿萝", "吊兰"), home.view<RecyclerView>(R.id.rv_frg_info).titles())
        } finally {
            synchronized(Host.server) { cates.add(third) }
        }
    }
}
