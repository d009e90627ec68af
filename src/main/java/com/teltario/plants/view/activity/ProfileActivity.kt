/*
 * Shows the signed-in user's avatar, name and phone, lets the user phone a service number, and can
 * reveal a logout button. initEvent wires the clicks. refreshData loads the user info with the
 * token stored in SPUtils, and refreshTel fetches the service number into serviceTel, which the
 * service click reads before dialing. A subscription made in onStart reloads the user info when a
 * RefreshPage event arrives, and onDestroy ends it.
 */
package com.teltario.plants.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.View

import com.bumptech.glide.Glide
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Common
import com.teltario.plants.data.RefreshPage
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.PopupUtils
import com.teltario.plants.utils.RxBus
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.utils.Tu

import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import jp.wasabeef.glide.transformations.CropCircleTransformation
import jp.wasabeef.glide.transformations.CropSquareTransformation

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : BaseActivity() {

    // Null or empty until refreshTel succeeds. The service click treats both as "not fetched yet",
    // so after a failed load the next tap only retries the fetch.
    var serviceTel: String? = ""
    // Set after the first onStart so that later start cycles of the same instance do not register
    // duplicate bus subscriptions.
    private var subscribed = false

    override fun initView() {
        // The screen starts collapsed: the hide row is visible, while the show row and the logout
        // button are gone.
        showLogout(false)
    }

    @SuppressLint("MissingPermission")
    override fun initEvent() {

        iv_act_profile_back.setOnClickListener { finish() }

        // The hide and show rows act as a toggle, since each one hides itself and reveals the
        // other.
        ll_act_profile_hide.setOnClickListener { showLogout(true) }

        ll_act_profile_show.setOnClickListener{ showLogout(false) }

        // Avatar, name and phone all open the same edit screen.
        iv_act_profile_avatar.setOnClickListener { startActivity(Intent(activity,ProfileEditActivity::class.java)) }

        tv_act_profile_name.setOnClickListener { startActivity(Intent(activity,ProfileEditActivity::class.java)) }

        tv_act_profile_phone.setOnClickListener { startActivity(Intent(activity,ProfileEditActivity::class.java)) }

        // Without a known service number, fetch it first instead of dialing
        tv_act_profile_service.setOnClickListener {
            if (serviceTel.isNullOrEmpty()) refreshTel() else {
                // The call starts only if both permissions are granted; otherwise a short message
                // is shown. ACTION_CALL dials directly instead of opening the dialer, which is why
                // MissingPermission is suppressed above.
                RxPermissions(activity)
                        .request(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
                        .subscribe {
                            if (it) startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$serviceTel")))
                            else Tu.showShort(activity, "您没有授权使用拨号功能，请在设置中打开授权")
                        }
            }
        }

        tv_act_profile_about_us.setOnClickListener { startActivity(Intent(activity,AboutActivity::class.java)) }

        tv_act_profile_question.setOnClickListener { startActivity(Intent(activity,QuestsActivity::class.java)) }

        tv_act_profile_logout.setOnClickListener {
            // Logout runs only from the popup's listener. It clears the stored login, opens
            // LoginActivity and finishes this screen.
            PopupUtils.showPopupLogout(activity,View.OnClickListener{
                SPUtils.logout(activity)
                startActivity(Intent(activity,LoginActivity::class.java))
                activity.finish()
            })
        }
    }

    override fun initData() {

    }

    override fun setLayoutId(): Int {
        return R.layout.activity_profile
    }

    override fun onStart() {
        super.onStart()
        // Subscribes on the first onStart only, as it unsubscribes only in onDestroy. A
        // RefreshPage with flag "profile" reloads just the user info.
        if (!subscribed) RxBus.instance.subscribe(RefreshPage::class.java,Consumer{
            if(it.flag == "profile")  refreshData(2)
        })
        subscribed = true
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.instance.unSubcribe()
    }

    // srl == 2 reloads only the user info and skips the service number
    override fun refreshData(srl:Int) {
        if (srl != 2) refreshTel()
        // Results are observed on the main thread because the callback writes straight into views.
        ApiManager.instance.getService()
                .user(mutableMapOf("type" to "get_user_info","uToken" to SPUtils.getToken(activity)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(activity) {
                    override fun onResponse(t: Rp<Common>, code:Int) {
                        // A non-zero code shows the server's error text. err is asserted non-null
                        // here, as data is on success.
                        if (code != 0) Tu.showShort(activity,t.err!!)
                        else{
                            // The avatar is cropped to a square and then to a circle. The default
                            // image is used both while loading and on failure.
                            Glide.with(activity).load(t.data!!.img)
                                    .placeholder(R.mipmap.ic_avatar_default)
                                    .error(R.mipmap.ic_avatar_default)
                                    .bitmapTransform(CropSquareTransformation(activity),CropCircleTransformation(activity))
                                    .crossFade()
                                    .into(iv_act_profile_avatar)
                            // The string template turns a null name or phone into the text "null"
                            // rather than throwing.
                            tv_act_profile_name.text = "${t.data!!.name}"
                            tv_act_profile_phone.text = "${t.data!!.phone}"
                        }
                    }
                })
    }

    fun refreshTel() {
        ApiManager.instance.getService()
                .user(mutableMapOf("type" to "get_service_tel"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(activity) {
                    override fun onResponse(t: Rp<Common>, code:Int) {
                        // On success this only stores the number, so the user has to tap again to
                        // dial.
                        if (code != 0) Tu.showShort(activity,t.err!!)
                        else serviceTel = t.data!!.serviceTel
                    }
                })
    }

    // Passing true shows the show row and the logout button and hides the hide row; passing false
    // reverses all three.
    private fun showLogout(show:Boolean){
        if(show){
            ll_act_profile_hide.visibility = View.GONE
            ll_act_profile_show.visibility = View.VISIBLE
            tv_act_profile_logout.visibility = View.VISIBLE
        }else{
            ll_act_profile_hide.visibility = View.VISIBLE
            ll_act_profile_show.visibility = View.GONE
            tv_act_profile_logout.visibility = View.GONE
        }
    }
}
