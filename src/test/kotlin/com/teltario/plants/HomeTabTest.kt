/*
 * Checks the home tab of HomeActivity against Host.server with a freshly registered, logged-in
 * user. It covers what the index request fills in and which screen each item and icon opens, with
 * which product token. It also covers how "more" and the brand link switch to the info tab, that
 * the brand link does nothing before the index answers, which keys are consumed, and that a
 * refused refresh keeps the lists. Waiting for the loading dialog to close stands for waiting for
 * the index.
 */
package com.teltario.plants

import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.text
import com.teltario.plants.Fixture.view
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.view.activity.HomeActivity
import com.teltario.plants.view.activity.PlantActivity
import com.teltario.plants.view.activity.ProfileActivity
import com.teltario.plants.view.activity.SearchActivity
import com.tmall.ultraviewpager.UltraViewPager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {

    private fun home(): HomeActivity {
        // The session is stored before launch, so the activity starts as a logged-in user with
        // tags set and the splash seen.
        Fixture.logIn()
        val home = Host.launch(HomeActivity::class.java)
        Host.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        return home
    }

    /**
     * Scrolls first and runs the looper so the row is laid out; findViewHolderForAdapterPosition
     * gives null for a row that is not laid out.
     */
    private fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        Host.idle()
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /**
     * nextStartedActivity takes each intent off the queue, so checks must follow the clicks in
     * order; a null token means no token extra.
     */
    private fun assertOpened(cls: Class<*>, token: String? = null) {
        val intent = shadowOf(app()).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        assertEquals(token, intent.getStringExtra("token"))
    }

    @Test
    fun indexFillsPagerStripAndList() {
        val home = home()
        // The UltraViewPager's first child is its ViewPager, whose adapter holds the three
        // banners.
        assertEquals(3, (home.view<UltraViewPager>(R.id.uvp_lt_home).getChildAt(0) as ViewPager).adapter!!.count)
        val strip = home.view<RecyclerView>(R.id.rv_frg_home_h)
        assertEquals(listOf("天南星科 麒麟叶属", "天门冬科 吊兰属", "天南星科 龟背竹属", "天门冬科 虎尾兰属"), strip.texts(R.id.tv_lt_h))
        // The separator is hidden on the third strip item and shown on the fourth.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(2, 3).map { strip.row(it).findViewById<View>(R.id.v_lt_h).visibility })
        val list = home.view<RecyclerView>(R.id.rv_frg_home)
        assertEquals(3, list.adapter!!.itemCount)
        // Rows 1 and 2 of the list are category rows, each with its own nested list of products.
        for ((i, cate, titles) in listOf(Triple(1, "多肉植物", listOf("玉露", "熊童子", "仙人球", "芦荟")),
                Triple(2, "观花植物", listOf("月季", "蝴蝶兰", "茉莉花", "杜鹃")))) {
            val row = list.row(i)
            assertEquals(cate, row.findViewById<TextView>(R.id.tv_lt_home_cate).text)
            assertEquals(titles, row.findViewById<RecyclerView>(R.id.rv_lt_home).texts(R.id.tv_lt_home_title))
        }
    }

    @Test
    fun itemsAndIconsOpenTheirScreens() {
        val home = home()
        (home.view<UltraViewPager>(R.id.uvp_lt_home).getChildAt(0) as ViewPager).getChildAt(0).performClick()
        assertOpened(PlantActivity::class.java, "p13")
        home.view<RecyclerView>(R.id.rv_frg_home_h).row(1).performClick()
        assertOpened(PlantActivity::class.java, "p02")
        home.view<View>(R.id.iv_lt_home_search).performClick()
        assertOpened(SearchActivity::class.java)
        home.view<View>(R.id.iv_lt_home_avatar).performClick()
        assertOpened(ProfileActivity::class.java)
        // Third category row, then the third product in its nested list.
        home.view<RecyclerView>(R.id.rv_frg_home).row(2).findViewById<RecyclerView>(R.id.rv_lt_home).row(2).performClick()
        assertOpened(PlantActivity::class.java, "p14")
    }

    @Test
    fun moreAndBrandOpenInfoOnTheirColumn() {
        val home = home()
        val brand = home.view<View>(R.id.tv_frg_home_brand)
        // "More" on the first category row switches to the info tab, showing that column's first
        // page.
        home.view<RecyclerView>(R.id.rv_frg_home).row(1).findViewById<View>(R.id.tv_lt_home_more).performClick()
        Host.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(home.view<RadioButton>(R.id.rb_act_home_info).isChecked)
        assertEquals("多肉植物", home.text(R.id.tv_frg_info_title))
        assertEquals(listOf("玉露", "熊童子"), home.view<RecyclerView>(R.id.rv_frg_info).texts(R.id.tv_lt_home_title))

        // Back to the home tab first, so the brand link's switch to info is seen afresh.
        home.view<RadioButton>(R.id.rb_act_home_home).performClick()
        brand.performClick()
        Host.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(home.view<RadioButton>(R.id.rb_act_home_info).isChecked)
        assertEquals("观叶植物", home.text(R.id.tv_frg_info_title))
        assertEquals("绿萝", home.view<RecyclerView>(R.id.rv_frg_info).row(0).findViewById<TextView>(R.id.tv_lt_home_title).text)
    }

    @Test
    fun brandWaitsForTheIndexAndOnlyBackIsKeptFromTheSystem() {
        Fixture.logIn()
        // Holding the stand-in server's lock keeps the index unanswered.
        val home = synchronized(Host.server) {
            // The launch and the brand click happen while the index cannot answer; the home tab
            // stays checked.
            Host.launch(HomeActivity::class.java).also {
                it.view<View>(R.id.tv_frg_home_brand).performClick()
                Host.idle()
                assertTrue(it.view<RadioButton>(R.id.rb_act_home_home).isChecked)
            }
        }
        Host.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        // Volume up is left to the system; back is consumed and only shows the press-again toast.
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("再按一次退出程序", Fixture.toast())
    }

    @Test
    fun pullToRefreshReloadsAndShowsTheServerError() {
        val home = home()
        // Replacing the stored token after the first load makes the server refuse the refresh.
        SPUtils.putToken(app(), "expired")
        val srl = home.view<SwipeRefreshLayout>(R.id.srl_frg_home)
        // the gesture ends in a view animation that Robolectric never runs, so its listener is called as it would be
        srl.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refreshing ends even on a refused answer, and the lists keep their four and three items.
        Host.waitUntil { !srl.isRefreshing }
        assertEquals("登录已失效，请重新登录", Fixture.toast())
        assertEquals(4, home.view<RecyclerView>(R.id.rv_frg_home_h).adapter!!.itemCount)
        assertEquals(3, home.view<RecyclerView>(R.id.rv_frg_home).adapter!!.itemCount)
    }
}
