/*
 * Lets a user sign in with phone and password, then decides where to go next. A tap on the go
 * button validates both fields locally and sends a login request through the shared user endpoint.
 * On success it stores the login flag and token, and checkTag asks the server whether the user's
 * labels are set, which leads either to HomeActivity or to TagActivity. The reset and register
 * links open their own screens, and back needs two presses within 2000 ms to end the process.
 */
package com.teltario.plants.view.activity

import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.constant.Constant
import com.teltario.plants.data.Common
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.utils.Tu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Function:登录页
 */
class LoginActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {}

    override fun initData() {}

    override fun initEvent() {
        val go = findViewById<ImageView>(R.id.iv_act_login_go)
        go.setOnClickListener {
            val status = findViewById<LinearLayout>(R.id.ll_act_login_status)
            status.isSelected = false
            val phone = findViewById<EditText>(R.id.et_act_login_phone)
            // Both fields are trimmed first, so spaces around the number or password neither fail
            // the regex checks nor get sent.
            val p = phone.text.trim().toString()
            val pwd = findViewById<EditText>(R.id.et_act_login_pwd)
            val pw = pwd.text.trim().toString()
            // A failed check shows a toast and returns from the click lambda, so no request is
            // sent; the phone is checked before the password.
            if (!p.matches(Regex(Constant.REGEX_TEL))) {
                Tu.showShort(activity,"请输入正确的手机号")
                return@setOnClickListener
            }
            if (!pw.matches(Regex(Constant.REGEX_PWD))){
                Tu.showShort(activity,"密码格式错误\n6-12位字母或数字")
                return@setOnClickListener
            }
            val map = mutableMapOf<String,String?>()
            map["type"] = "login"
            map["phone"] = p
            map["password"] = pw
            val query = ApiManager.instance.service.user(map)
            query.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<Rp<Common>>(activity){
                        override fun onResponse(t: Rp<Common>, i: Int) {
                            // On status 0 the token is saved with putToken and also passed
                            // straight to checkTag, which sends it as uToken; other statuses show
                            // err as a toast.
                            if (i == 0){
                                SPUtils.putLogin(activity)
                                SPUtils.putToken(activity,t.data!!.uToken!!)
                                checkTag(t.data!!.uToken!!)
                            }else{
                                Tu.showShort(activity,t.err!!)
                            }
                        }
                    })
        }
        val reset = findViewById<TextView>(R.id.tv_act_login_reset)
        reset.setOnClickListener {
            startActivity(Intent(activity, ResetActivity::class.java))
        }
        val register = findViewById<TextView>(R.id.tv_act_login_register)
        register.setOnClickListener {
            startActivity(Intent(activity, RegisterActivity::class.java))
        }
    }

    override fun refreshData(srl: Int) {}

    /**
     * Time in ms of the last back press that showed the exit hint.
     */
    private var exitTime: Long = 0
    /**
     * Same two-press exit as HomeActivity: a press at 10000 ms sets exitTime and shows the hint,
     * and a second press at 11500 ms is 1500 ms later, so the process ends. Unlike HomeActivity,
     * every key is consumed, because this always returns true.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                Tu.showShort(activity, "再按一次退出程序")
                exitTime = System.currentTimeMillis()
            } else {
                finish()
                System.exit(0)
            }
        }
        return true
    }

    /**
     * Sends type detection_label with the given token; a non-zero status shows err and leaves the
     * user on this page.
     */
    fun checkTag(token: String){
        val map = mutableMapOf<String,String?>()
        map["type"] = "detection_label"
        map["uToken"] = token
        val query = ApiManager.instance.service.user(map)
        query.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(activity){
                    override fun onResponse(t: Rp<Common>, i: Int) {
                        if (i == 0){
                            // Any status other than 1 means the tags are set: the tag flag is
                            // stored and the user returns to HomeActivity. CLEAR_TOP with
                            // SINGLE_TOP reuses an existing instance, and this page finishes.
                            // Status 1 opens TagActivity directly and keeps this page.
                            if (t.data!!.labelStatus != 1){
                                SPUtils.putTag(activity)
                                val intent = Intent(activity, HomeActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                startActivity(intent)
                                finish()
                            }else{
                                startActivity(Intent(activity, TagActivity::class.java))
                            }
                        }else{
                            Tu.showShort(activity,t.err!!)
                        }
                    }
                })
    }

}
