/*
 * Lists questions in QuestsActivity and opens one. The expected rows come straight from api/user
 * with type get_issue, and the RecyclerView must show their names in the same order. Tapping the
 * second row opens QuestActivity with that question's name and details.
 */
package com.teltario.plants

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.teltario.plants.Fixture.text
import com.teltario.plants.Fixture.view
import com.teltario.plants.view.activity.QuestActivity
import com.teltario.plants.view.activity.QuestsActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestsTest {

    @Test
    fun listsQuestionsAndOpensOne() {
        val issues = Fixture.post("api/user", "type" to "get_issue").getAsJsonArray("data").map { it.asJsonObject }
        val quests = Host.launch(QuestsActivity::class.java)
        val rv = quests.view<RecyclerView>(R.id.rv_act_quests)
        // Rows are read only once the laid-out child count equals the server list size.
        Host.waitUntil { rv.childCount == issues.size }
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }
        assertEquals(issues.map { it["name"].asString }, rows.map { it.findViewById<TextView>(R.id.tv_lt_quests).text.toString() })
        // v_lt_quests is visible only on the first of three rows; this expected list also fixes
        // the server's issue count at three.
        assertEquals(listOf(true, false, false), rows.map { it.findViewById<View>(R.id.v_lt_quests).isShown })

        rows[1].performClick()
        val quest = Host.next() as QuestActivity
        assertEquals(issues[1]["name"].asString, quest.text(R.id.tv_act_quest_name))
        assertEquals(issues[1]["details"].asString, quest.text(R.id.tv_act_quest_detail))
    }
}
