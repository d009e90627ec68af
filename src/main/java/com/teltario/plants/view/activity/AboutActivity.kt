/*
 * Shows the about page: the title bar gets a fixed heading and a back arrow, the version label
 * gets the text from Constant.getVersionName, and a tap on the back area finishes the activity.
 * The about text itself is fetched in refreshData. It sends a map with type get_about to the
 * shared user endpoint on the io scheduler, and the result is handled on the main thread so the
 * TextView can be written directly.
 */
package com.teltario.plants.view.activity

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.constant.Constant
import com.teltario.plants.data.Common
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.Tu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Function:关于我们
 */
class AboutActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun initView() {
        val center = findViewById<TextView>(R.id.tv_center)
        center.text = "关于我们"
        val leftImage = findViewById<ImageView>(R.id.iv_left)
        leftImage.setImageResource(R.mipmap.ic_arrow_back)
        val version = findViewById<TextView>(R.id.tv_act_about_version)
        version.text = Constant.getVersionName(activity)
    }

    override fun initData() {}

    override fun initEvent() {
        val back = findViewById<RelativeLayout>(R.id.rl_back)
        back.setOnClickListener { finish() }
    }

    /**
     * srl is not read; each call sends a new request and, on success, overwrites the content text.
     */
    override fun refreshData(srl: Int) {
        val map = mutableMapOf<String,String?>()
        map["type"] = "get_about"
        val query = ApiManager.instance.service.user(map)
        query.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(activity) {
                    override fun onResponse(t: Rp<Common>, i: Int) {
                        // BaseObserver passes a status i: 0 is taken as success, and any other
                        // value shows the server's err text as a toast.
                        if (i == 0){
                            val content = findViewById<TextView>(R.id.tv_act_about_content)
                            content.text = t.data!!.aboutValue.toString()
                        }else{
                            Tu.showShort(activity,t.err!!)
                        }
                    }
                })
    }
}
