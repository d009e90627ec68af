/*
 * Shows a plant product's detail screen. The product token comes from the launching intent, and
 * refreshData uses it to fetch the product. On success it stores the Product and fills the header
 * views and an embedded WebView from it. The buy button only works once product is set; it opens a
 * full-screen popup listing the product's sellers, where tapping a phone number asks for call
 * permissions and dials. The WebView is built in code by initView, paused and resumed with the
 * activity, and torn down in onDestroy.
 */
package com.teltario.plants.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Product
import com.teltario.plants.data.Rp
import com.teltario.plants.data.Sell
import com.teltario.plants.utils.Tu
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_plant.*

/**
 * 植物的详情页面
 */
class PlantActivity : BaseActivity() {
    // Product key sent as "productToken" in the detail request; it is read once from the intent in
    // initData.
    private var token = ""
    private var mWebView: WebView? = null
    private var product: Product? = null

    override fun setLayoutId(): Int {
        return R.layout.activity_plant
    }

    override fun initData() {
        token = intent.getStringExtra("token")

    }

    override fun initView() {
        initWebView()
    }

    override fun initEvent() {
        iv_act_plant_back.setOnClickListener { finish() }
        tv_act_plant_buy.setOnClickListener { if (product != null) showPopupBuy() }
    }

    // Runs the request on the io scheduler and handles the result on the main thread; a code of 0
    // means success, and any other code shows the server's err text as a short message.
    override fun refreshData(srl: Int) {
        ApiManager.getInstance().service
            .product(mutableMapOf("type" to "get_product_detail", "productToken" to token))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Rp<Product>>(getActivity()) {
                override fun onResponse(t: Rp<Product>, code: Int) {
                    if (code != 0) {
                        Tu.showShort(getActivity(), t.err!!)
                    } else {
                        // product stays null until this succeeds; initPage and showPopupBuy
                        // both dereference it with !!, so buy does nothing until then.
                        product = t.data!!
                        initPage()
                    }
                }
            })
    }

    // Fills the image, title, name and time views, then loads the product's details field as a URL
    // into the WebView.
    private fun initPage() {
        Glide.with(getActivity()).load(product!!.img).crossFade().into(criv_act_plant_bg)
        tv_act_plant_name.text = product!!.title.toString()
        tv_act_plant_sku.text = product!!.name.toString()
        tv_act_plant_date.text = product!!.time.toString()
        mWebView!!.loadUrl(product!!.details)
    }

    @SuppressLint("MissingPermission")
    private fun showPopupBuy() {
        // A new popup and adapter are inflated on every buy tap, so the seller list always
        // reflects the current product.sellList.
        val contentView = View.inflate(getActivity(), R.layout.popup_window_buy, null)
        val rv = contentView.findViewById<RecyclerView>(R.id.rv_pop_buy)
        val rl = contentView.findViewById<RelativeLayout>(R.id.rl_pop_buy)
        rv.layoutManager =
            LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        rv.adapter = object :
            BaseQuickAdapter<Sell, BaseViewHolder>(R.layout.popup_window_buy_item, product!!.sellList) {
            override fun convert(helper: BaseViewHolder, item: Sell) {
                helper.setText(R.id.tv_pop_buy_name, item.name.toString())
                // Position and region are joined by two spaces, e.g. position "Manager" and region
                // "North" give "Manager  North".
                helper.setText(R.id.tv_pop_buy_title, "${item.position}  ${item.region}")
                helper.setText(R.id.tv_pop_buy_email, item.email.toString())
                helper.setText(R.id.tv_pop_buy_phone, item.phone.toString())
                helper.getView<TextView>(R.id.tv_pop_buy_phone).setOnClickListener {
                    // RxPermissions emits a single true only when both permissions are granted;
                    // otherwise the user is told to enable dialing in settings.
                    RxPermissions(getActivity())
                        .request(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
                        .subscribe {
                            if (it) {
                                // ACTION_CALL places the call directly without the dialer screen,
                                // which is why CALL_PHONE is requested and the lint check is
                                // suppressed.
                                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${item.phone}"))
                                startActivity(intent)
                            } else {
                                Tu.showShort(getActivity(), "您没有授权使用拨号功能，请在设置中打开授权")
                            }
                        }
                }
            }
        }
        //显示PopuWindow
        val popupWindow = PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        popupWindow.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        // Focusable lets the popup receive the back key, and outside touches also dismiss it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        rl.setOnClickListener { popupWindow.dismiss() }
        // The buy button's selected state tracks the popup: set just before showing and cleared on
        // any dismissal, including a tap on rl.
        popupWindow.setOnDismissListener {
            tv_act_plant_buy.isSelected = false
        }
        tv_act_plant_buy.isSelected = true
        popupWindow.showAtLocation(getActivity().window.decorView, Gravity.BOTTOM, 0, 0)
    }

    private fun initWebView() {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The WebView holds the application context rather than this activity, and it is added to
        // ll_act_plant_web at full width with wrap-content height.
        mWebView = WebView(applicationContext)
        mWebView!!.layoutParams = params
        ll_act_plant_web.addView(mWebView)

        val mWebSettings = mWebView!!.settings
        mWebSettings.setSupportZoom(false)       //不支持缩放
        // Overview mode with a wide viewport scales pages to fit the screen width.
        mWebSettings.loadWithOverviewMode = true
        mWebSettings.useWideViewPort = true
        mWebSettings.defaultTextEncodingName = "utf-8"      //设置编码
        mWebSettings.loadsImagesAutomatically = true       //支持自动加载图片
        mWebSettings.javaScriptEnabled = true     //支持JavaScript
        saveData(mWebSettings)
        newWin(mWebSettings)

        // Scrollbars are hidden entirely, so the page scrolls without a visible indicator.
        mWebView!!.scrollBarSize = 0
        mWebView!!.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        mWebView!!.isVerticalScrollBarEnabled = false
    }

    override fun onPause() {
        super.onPause()
        // pauseTimers affects every WebView in the process, so it is paired with resumeTimers in
        // onResume.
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
        // Teardown detaches the view from its parent, blanks and stops loading, drops both
        // clients, destroys it and nulls the field.
        if (mWebView != null) {
            mWebView!!.clearHistory()

            (mWebView!!.parent as ViewGroup).removeView(mWebView)
            mWebView!!.loadUrl("about:blank")
            mWebView!!.stopLoading()
            mWebView!!.webChromeClient = null
            mWebView!!.webViewClient = null
            mWebView!!.destroy()
            mWebView = null
        }
    }

    private fun newWin(mWebSettings: WebSettings) {
        // Multiple windows stay off even though scripts are allowed to open windows automatically.
        mWebSettings.setSupportMultipleWindows(false)
        //允许JS自动打开窗口
        mWebSettings.javaScriptCanOpenWindowsAutomatically = true
    }

    private fun saveData(mWebSettings: WebSettings) {

        // Enables DOM storage, the database API and the app cache, with the cache stored under the
        // app's cache directory.
        mWebSettings.domStorageEnabled = true
        mWebSettings.setDatabaseEnabled(true)
        mWebSettings.setAppCacheEnabled(true)

        val appCacheDir = applicationContext.cacheDir.absolutePath
        mWebSettings.setAppCachePath(appCacheDir)

    }
}
