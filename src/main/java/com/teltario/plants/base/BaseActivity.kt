/*
 * Abstract base screen that inflates the subclass layout, sets up a transparent status bar with
 * ImmersionBar, then calls the subclass hooks initData, initView, initEvent and refreshData(0), in
 * that order. startNet and endNet share a request counter that keeps one lazily created loading
 * dialog on screen while any request is pending. The dialog is hidden when the counter returns to
 * zero. onStop resets the counter and hides the dialog, finish closes the keyboard, and onDestroy
 * releases the status bar helper.
 */
package com.teltario.plants.base

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.gyf.barlibrary.ImmersionBar
import com.teltario.plants.utils.KeyBoardUtils
import com.teltario.plants.utils.LoadingDialogUtils

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set from initContext during construction, so it always refers to this instance.
     */
    @JvmField
    var activity: Activity = initContext()

    fun getActivity(): Activity = activity

    /**
     * Number of pending requests. It only rises in startNet and falls in endNet while positive, so
     * it never goes below zero.
     */
    private var count = 0
    private var pd: Dialog? = null
    private var mImmersionBar: ImmersionBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        activity = initContext()
        mImmersionBar = ImmersionBar.with(this).transparentStatusBar().keyboardEnable(true)
        mImmersionBar!!.init()
        initData()
        initView()
        initEvent()
        refreshData(0)
    }

    /**
     * 返回布局id
     */
    protected abstract fun setLayoutId(): Int

    /**
     * 初始化data所有
     */
    abstract fun initData()

    /**
     * 初始化view所有
     */
    abstract fun initView()

    /**
     * 初始化监听所有
     */
    abstract fun initEvent()


    /**
     * 请求刷新
     */
    abstract fun refreshData(srl: Int)

    override fun onStop() {
        super.onStop()
        // Resetting to zero makes any endNet calls that arrive after stop do nothing, so
        // onDismissPd is not called for them.
        count = 0
        if (pd != null && pd!!.isShowing) {
            pd!!.dismiss()
        }
    }

    override fun finish() {
        KeyBoardUtils.closeKeybordForce(activity)
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mImmersionBar != null) {
            mImmersionBar!!.destroy()
        }
    }

    private fun initContext(): Activity {
        return this
    }

    fun startNet() {
        if (count >= 0) {
            count++
            if (pd == null) {
                pd = LoadingDialogUtils.createLoadingDialog(initContext())
            }
            if (!pd!!.isShowing) {
                pd!!.show()
            }
        }
    }

    /**
     * Example: two startNet calls raise count to 2; the first endNet lowers it to 1 and the dialog
     * stays; the second lowers it to 0 and dismisses it.
     */
    fun endNet() {
        if (count > 0) {
            count--
            if (count == 0) {
                if (pd != null && pd!!.isShowing) {
                    pd!!.dismiss()
                    // Called only when endNet itself hides the dialog, not when onStop does.
                    onDismissPd()
                }
            }
        }
    }

    open fun onDismissPd() {

    }
}
