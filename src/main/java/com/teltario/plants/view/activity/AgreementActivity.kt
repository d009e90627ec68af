/*
 * Shows the registration agreement screen with a fixed title and a back arrow that finishes the
 * activity; nothing is loaded, so initData and refreshData stay empty.
 */
package com.teltario.plants.view.activity

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.teltario.plants.R
import com.teltario.plants.base.BaseActivity

/**
 * Function:协议详情
 */
class AgreementActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_agreement
    }

    override fun initView() {
        val center = findViewById<TextView>(R.id.tv_center)
        center.text = "注册协议"
        val leftImage = findViewById<ImageView>(R.id.iv_left)
        leftImage.setImageResource(R.mipmap.ic_arrow_back)
    }

    override fun initData() {}

    override fun initEvent() {
        val back = findViewById<RelativeLayout>(R.id.rl_back)
        back.setOnClickListener { finish() }
    }

    override fun refreshData(srl: Int) {}
}
