/*
 * Tests SearchActivity. search launches the screen and submit sends a key through the IME search
 * action, then waits until the latest dialog is no longer showing. row scrolls a RecyclerView to a
 * position, idles and returns the bound item view. names reads result names from position 1
 * onward, since position 0 is the header. The tests cover paging to the end, the no-result header
 * and how editing clears it, and the cancel button clearing and then closing.
 */
package com.teltario.plants

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.teltario.plants.Fixture.app
import com.teltario.plants.Fixture.view
import com.teltario.plants.view.activity.PlantActivity
import com.teltario.plants.view.activity.SearchActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun search(key: String): SearchActivity {
        val search = Host.launch(SearchActivity::class.java)
        submit(search, key)
        return search
    }

    private fun submit(search: SearchActivity, key: String) {
        search.view<EditText>(R.id.et_act_search).run { setText(key); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The comparison with true also passes when no dialog has been shown at all, since the
        // safe call then yields null.
        Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
    }

    private fun RecyclerView.row(i: Int): View {
        // Scrolling and idling lay out the row; findViewHolderForAdapterPosition returns null for
        // rows not laid out, hence the non-null assertion.
        scrollToPosition(i)
        Host.idle()
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun RecyclerView.names(): List<String> =
            (1 until adapter!!.itemCount).mapNotNull { row(it).findViewById<TextView>(R.id.tv_lt_search_name)?.text?.toString() }

    @Test
    fun searchPagesToTheEndThenItemOpensPlant() {
        val search = search("多肉")
        val rv = search.view<RecyclerView>(R.id.rv_act_search)
        assertEquals(listOf("玉露", "熊童子"), rv.names())
        // When results exist, the header row keeps its head section gone.
        assertEquals(View.GONE, rv.row(0).findViewById<View>(R.id.ll_lt_search_head).visibility)
        // Each poll scrolls to the last item and advances the main looper by 500 ms so the next
        // page can arrive. The loop ends when the footer TextView shows the end-of-list text,
        // under a longer limit of 15000.
        Host.waitUntil(15000) {
            rv.scrollToPosition(rv.adapter!!.itemCount - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            (rv.findViewHolderForAdapterPosition(rv.adapter!!.itemCount - 1)?.itemView as? TextView)?.text == "没有更多了"
        }
        assertEquals(listOf("玉露", "熊童子", "仙人球", "芦荟"), rv.names())
        // Positions 1 to 4 hold the four names above, so position 4 is the fourth result, whose
        // token must be p11.
        rv.row(4).performClick()
        val intent = shadowOf(app()).nextStartedActivity
        assertEquals(PlantActivity::class.java.name, intent.component!!.className)
        assertEquals("p11", intent.getStringExtra("token"))
    }

    @Test
    fun missShowsTheNoResultHeaderAndEditingClearsIt() {
        val search = search("椰子")
        val rv = search.view<RecyclerView>(R.id.rv_act_search)
        val head = rv.row(0)
        assertEquals(View.VISIBLE, head.findViewById<View>(R.id.ll_lt_search_head).visibility)
        assertEquals("没有找到“椰子”的相关结果", head.findViewById<TextView>(R.id.tv_lt_search_sad).text.toString())
        assertEquals(View.VISIBLE, head.findViewById<View>(R.id.tv_lt_search_suggest).visibility)
        // A miss still yields five items, the header among them.
        assertEquals(5, rv.adapter!!.itemCount)

        search.view<EditText>(R.id.et_act_search).setText("椰")
        // Editing the text drops the list to the header alone and hides its no-result section,
        // without a new search.
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals(View.GONE, head.findViewById<View>(R.id.ll_lt_search_head).visibility)
        // A blank key is ignored: after Host.settle the count is still 1 and no toast appeared.
        submit(search, "   ")
        Host.settle()
        assertEquals(1, rv.adapter!!.itemCount)
        assertNull(Fixture.toast())
    }

    @Test
    fun cancelClearsThenCloses() {
        val search = Host.launch(SearchActivity::class.java)
        search.view<EditText>(R.id.et_act_search).setText("多肉")
        search.view<View>(R.id.tv_act_search_cancel).performClick()
        assertEquals("", search.view<EditText>(R.id.et_act_search).text.toString())
        // The first cancel only clears the text; the second, with the field already empty,
        // finishes the screen.
        assertFalse(search.isFinishing)
        search.view<View>(R.id.tv_act_search_cancel).performClick()
        assertTrue(search.isFinishing)
    }
}
