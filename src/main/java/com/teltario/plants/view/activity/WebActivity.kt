/*
 * Hosts a full-screen WebView built in code and shows rich text in it, with a header title chosen
 * by the integer "flag" intent extra. initData must run before initView, because the title switch
 * reads flag. initView creates the WebView and adds it to ll_act_web. refreshData, onPause and
 * onResume then dereference mWebView with !!, so they depend on initWebView having run first.
 * onDestroy detaches and destroys the view and clears the field, which ends its use.
 */
package com.teltario.plants.view.activity

import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.teltario.plants.R
import com.teltario.plants.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity() {

    private var mWebView: WebView? = null
    // 0, 1 and 2 pick distinct titles; any other value, including a missing extra that defaults to
    // 0, gets the first title.
    private var flag = 0

    override fun initData() {
        activity = this
        flag = intent.getIntExtra("flag", 0)
    }

    override fun initView() {
        val title: String
        when (flag) {
            0 -> title = "内容详情"
            1 -> title = "公司介绍"
            2 -> title = "隐私政策"
            else -> title = "内容详情"
        }
        tv_center.text = title
        initWebView()
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_web
    }

    override fun initEvent() {
        rl_back.setOnClickListener { finish() }
    }

    override fun refreshData(srl: Int) {

        // The literal string is loaded as UTF-8 HTML; with a null base URL the page resolves
        // against about:blank, so relative links and images have no origin.
        mWebView!!.loadDataWithBaseURL(null, "富文本内容", "text/html", "UTF-8", null)
    }

    private fun initWebView() {
        val layParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Built with the application context, so the view holds no reference to this activity; the
        // match-parent params make it fill ll_act_web.
        mWebView = WebView(applicationContext)
        mWebView!!.layoutParams = layParams
        ll_act_web.addView(mWebView)
        // 获取WebSettings对象
        val mWebSettings = mWebView!!.settings
        // 设置WebView是否支持可以进行多点触碰缩放, 默认 false.
        mWebSettings.setSupportZoom(false)
        //  设置WebView是否通过load缩放模式, 默认false.
        mWebSettings.setLoadWithOverviewMode(true)
        //设置WebView是否使用预览模式加载界面，默认false.
        mWebSettings.setUseWideViewPort(true)
        //设置默认的文本编码
        mWebSettings.setDefaultTextEncodingName("utf-8")
        //是否自动加载镜像
        mWebSettings.loadsImagesAutomatically = true
        mWebSettings.javaScriptEnabled = true

        // Turns on DOM storage, database storage and the app cache, with the cache under the app's
        // cache directory.
        saveData(mWebSettings)

        newWin(mWebSettings)

        // A zero bar size plus disabling the vertical bar below keeps any scrollbar from showing.
        mWebView!!.setScrollBarSize(0)
        //设置滚动条的样式。参数：View.SCROLLBARS_INSIDE_OVERLAY\SCROLLBARS_INSIDE_INSET\
        //SCROLLBARS_OUTSIDE_OVERLAY\SCROLLBARS_OUTSIDE_INSET，初始值为View.SCROLLBARS_INSIDE_OVERLAY
        mWebView!!.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        mWebView!!.isVerticalScrollBarEnabled = false
    }

    override fun onPause() {
        super.onPause()
        // Pausing timers is global to all WebViews in the process; onResume restores them.
        mWebView!!.onPause()
        mWebView!!.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        mWebView!!.onResume()
        mWebView!!.resumeTimers()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mWebView != null) {
            // Removing the view from its parent precedes destroy(), which expects a detached
            // WebView; about:blank and stopLoading drop the page first.
            mWebView!!.clearHistory()
            (mWebView!!.parent as ViewGroup).removeView(mWebView)
            mWebView!!.loadUrl("about:blank")
            mWebView!!.stopLoading()
            mWebView!!.webChromeClient = null
            mWebView!!.webViewClient = null
            mWebView!!.destroy()
            // Nulling the field lets the null check above skip the teardown if it runs again.
            mWebView = null
        }
    }

    private fun newWin(mWebSettings: WebSettings) {
        //多窗口
        mWebSettings.setSupportMultipleWindows(false)
        // With multiple windows unsupported, a script's window.open loads into this same view
        // instead of a new one.
        mWebSettings.javaScriptCanOpenWindowsAutomatically = true
    }

    private fun saveData(mWebSettings: WebSettings) {
        mWebSettings.domStorageEnabled = true
        mWebSettings.databaseEnabled = true
        mWebSettings.setAppCacheEnabled(true)
        val appCacheDir = applicationContext.cacheDir
        mWebSettings.setAppCachePath(appCacheDir.absolutePath)
    }
}
