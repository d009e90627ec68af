/*
 * Hosts the two main tabs, a home fragment and an info fragment. initData sends a logged-out user
 * to LoginActivity, may show a full-screen splash dialog, and builds the fragment and radio button
 * lists, which share indexes 0 and 1. showFragment is the one place that swaps tabs, driven by the
 * RadioGroup listener, setToken and currentPage. The splash dialog, the RxBus refresh subscription
 * opened in onStart and removed in onDestroy, and the two-press back exit make up the remaining
 * shared state.
 */
package com.teltario.plants.view.activity

import android.app.Dialog
import android.content.Intent
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup

import com.teltario.plants.R
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseFragment
import com.teltario.plants.data.RefreshPage
import com.teltario.plants.utils.RxBus
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.utils.Tu
import com.teltario.plants.view.fragment.HomeFragment
import com.teltario.plants.view.fragment.InfoFragment

/**
 * Function:首页
 */
class HomeActivity : BaseActivity() {

    private lateinit var fragmentList: MutableList<Fragment>
    private lateinit var radioButtonList: MutableList<RadioButton>
    /**
     * Time in ms of the last back press that showed the exit hint; starting at 0 makes the first
     * press always show it.
     */
    private var exitTime: Long = 0
    /**
     * Index into fragmentList of the visible tab, read again by initView and onDismissPd.
     */
    private var currentPage = 0
    private var dialog: Dialog? = null

    override fun setLayoutId(): Int {
        return R.layout.activity_home
    }

    override fun initData() {
        activity = this
        // A logged-out user goes to login with no animation and this activity finishes, but the
        // lists below are still built on that path, so the lateinit fields are set either way.
        if (!SPUtils.getLogin(activity)) {
            startActivity(Intent(activity, LoginActivity::class.java))
            overridePendingTransition(0,0)
            finish()
        }else{
            // getStart gates the splash, which closes after 2000 ms unless onDismissPd closes it
            // first; only the onDismissPd path records the start with putStart.
            if (SPUtils.getStart(activity)) {
                dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                val view = LayoutInflater.from(activity).inflate(R.layout.layout_splash, null)
                dialog!!.setContentView(view)
                dialog!!.setCancelable(false)
                dialog!!.show()
                findViewById<RadioButton>(R.id.rb_act_home_home).postDelayed({
                    if (null != dialog && dialog!!.isShowing){
                        dialog!!.dismiss()
                    }
                },2000)
            }
        }
        // Positions 0 and 1 here must match the radio button list below and the when branches in
        // initEvent.
        fragmentList = mutableListOf<Fragment>(HomeFragment(), InfoFragment())
        val homeButton = findViewById<RadioButton>(R.id.rb_act_home_home)
        val infoButton = findViewById<RadioButton>(R.id.rb_act_home_info)
        radioButtonList = mutableListOf(homeButton, infoButton)
    }

    override fun initView() {
        showFragment(currentPage)
    }

    override fun initEvent() {
        val rgHome = findViewById<RadioGroup>(R.id.rg_act_home)
        rgHome.setOnCheckedChangeListener { _, i ->
            when (i) {
                R.id.rb_act_home_home -> {
                    showFragment(0)
                }
                R.id.rb_act_home_info -> {
                    showFragment(1)
                }
                else -> {

                }
            }
        }
    }

    private fun showFragment(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Each pass adds a fragment the first time it is seen, then shows the chosen one and hides
        // the rest. For example, index 1 adds both, hides HomeFragment, shows InfoFragment and
        // calls its refresh on every switch to it.
        for (i in 0 until fragmentList.size) {
            if (!fragmentList[i].isAdded) {
                transaction.add(R.id.fl_act_home, fragmentList[i])
            }
            if (i == index) {
                transaction.show(fragmentList[i])
                if (i == 1) {
                    (fragmentList[1] as InfoFragment).refresh()
                }
            } else {
                transaction.hide(fragmentList[i])
            }
        }
        // commitAllowingStateLoss does not throw if the activity state was already saved.
        transaction.commitAllowingStateLoss()
        val rbGroup = findViewById<RadioGroup>(R.id.rg_act_home)
        // Checking a button fires the RadioGroup listener, which calls showFragment again with the
        // same index; on that second call the ids match, so it does not check again.
        if (rbGroup.checkedRadioButtonId != radioButtonList[index].id) {
            radioButtonList[index].isChecked = true
        }
        currentPage = index
    }

    fun setToken(token: String){
        showFragment(1)
        (fragmentList[1] as InfoFragment).changeTitle(token)
    }

    override fun refreshData(srl: Int) {}

    override fun onDismissPd() {
        super.onDismissPd()
        if (null != dialog && dialog!!.isShowing){
            dialog!!.dismiss()
            SPUtils.putStart(activity)
        }
        (fragmentList[currentPage] as BaseFragment).onDismissPd()
    }

    override fun onStart() {
        super.onStart()
        // With flag home, page.page picks the fragment to reload through refreshData(0), so it
        // must be 0 or 1.
        RxBus.getInstance().subscribe(RefreshPage::class.java, { page ->
            if (page.flag == "home") {
                (fragmentList[page.page] as BaseFragment).refreshData(0)
            }
        })
        if (SPUtils.getTag(activity)){
            startActivity(Intent(activity,TagActivity::class.java))
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        RxBus.getInstance().unSubcribe()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // The first back press shows a hint. A second press within 2000 ms finishes the
            // activity and ends the process. Only back is consumed; other keys get their default
            // handling.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Tu.showShort(activity, "再按一次退出程序")
                exitTime = System.currentTimeMillis()
            } else {
                finish()
                System.exit(0)
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }

}
