/*
 * Shows one common-question entry, passed in as a serializable Common under the intent extra
 * "data". Its name and details are displayed, and the back button closes the screen.
 */
package com.teltario.plants.view.activity

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.teltario.plants.R
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.data.Common

class QuestActivity : BaseActivity() {

    private lateinit var data: Common

    override fun initData() {
        // The cast throws if the extra is missing or is not a Common, and initView reads data, so
        // this must run first.
        data = intent.getSerializableExtra("data") as Common
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_quest
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_center).setText("常见问题")
        findViewById<ImageView>(R.id.iv_left).setImageResource(R.mipmap.ic_arrow_back)
        // String templates render a null field as the text "null".
        findViewById<TextView>(R.id.tv_act_quest_name).setText("${data.name}")
        findViewById<TextView>(R.id.tv_act_quest_detail).setText("${data.details}")
    }

    override fun initEvent() {
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Nothing is reloaded; the content comes only from the intent.
     */
    override fun refreshData(srl: Int) {
    }
}
