/*
 * A password-reset screen. Each of the four input fields has a clear icon that shows only while
 * the field holds text. The code button sends the phone number to the user service with type
 * "forget_sms" and, on success, runs a countdown on that button. The confirm button checks the
 * phone, code and password formats, and that both passwords match, before sending a "forget"
 * request; a success closes the screen. Both requests run on the IO scheduler and report back on
 * the main thread; all wiring happens in initEvent.
 */
package com.teltario.plants.view.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.constant.Constant
import com.teltario.plants.data.Common
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.MessageCountDownTimerUtils
import com.teltario.plants.utils.Tu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_reset.*

class ResetActivity : BaseActivity() {
    // The same pattern repeats for phone, code, password and repeated password: a watcher toggles
    // the paired clear icon, and tapping that icon empties the field.
    override fun initEvent() {
        et_act_reset_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // afterTextChanged also fires for programmatic edits such as setText(""), so the
                // icon follows the field's content however it changes.
                iv_act_reset_phone.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        iv_act_reset_phone.setOnClickListener {
            // Setting empty text fires the watcher above, which hides the icon too; the next line
            // sets the same state directly.
            et_act_reset_phone.setText("")
            iv_act_reset_phone.visibility= View.INVISIBLE
        }

        et_act_reset_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                iv_act_reset_code.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        iv_act_reset_code.setOnClickListener {
            et_act_reset_code.setText("")
            iv_act_reset_code.visibility= View.INVISIBLE
        }

        et_act_reset_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                iv_act_reset_pwd.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        iv_act_reset_pwd.setOnClickListener {
            et_act_reset_pwd.setText("")
            iv_act_reset_pwd.visibility= View.INVISIBLE
        }

        et_act_reset_pwd_again.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                iv_act_reset_pwd_again.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        iv_act_reset_pwd_again.setOnClickListener {
            et_act_reset_pwd_again.setText("")
            iv_act_reset_pwd_again.visibility= View.INVISIBLE
        }
        //获取验证码
        btn_act_reset_code.setOnClickListener {
            // Trimming keeps stray leading or trailing spaces from failing the phone pattern.
            var s = et_act_reset_phone.text.toString().trim()
            // The infix matches requires the whole string to fit Constant.REGEX_TEL, not just a
            // substring of it.
            if (!(s matches Constant.REGEX_TEL.toRegex())) {
                Tu.showShort(activity, "请输入正确的手机号")
                et_act_reset_phone.requestFocus()
            } else {
                ApiManager.getInstance().getService().user(mutableMapOf<String, Any>(
                    "type" to "forget_sms",
                    "phone" to s
                )).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<Rp<Common>>(activity) {
                        override fun onResponse(t: Rp<Common>, code: Int) {
                            // Any nonzero code is treated as failure and the server's err text is
                            // shown; err and data are asserted non-null, so a reply missing them
                            // throws here.
                            if (code != 0) {
                                Tu.showShort(activity, t.err!!)
                            } else {
                                //倒计时管理
                                MessageCountDownTimerUtils(btn_act_reset_code, t.data!!.time.toLong() * 1000L, 1000).start()
                            }
                        }
                    })
            }

        }
        //确定
        iv_act_reset_go.setOnClickListener {
            // All four values are trimmed, so the match check and the request both use the trimmed
            // passwords.
            var s = et_act_reset_phone.text.toString().trim()
            var code = et_act_reset_code.text.toString().trim()
            var pwd = et_act_reset_pwd.text.toString().trim()
            var pwd2 = et_act_reset_pwd_again.text.toString().trim()
            // Checks run in order and only the first failure is reported; no request is sent until
            // every check passes.
            if (!(s matches Constant.REGEX_TEL.toRegex())) {
                Tu.showShort(activity, "请先输入正确的手机号")

            } else if (!(code matches Constant.REGEX_CODE.toRegex())) {
                Tu.showShort(activity, "验证码格式错误")

            } else if (!(pwd matches Constant.REGEX_PWD.toRegex())) {
                Tu.showShort(activity, "请输入正确格式的密码")

            } else if (pwd != pwd2) {
                Tu.showShort(activity, "密码两次输入不一致")
            } else {
                // Both password entries are sent, as password and passwordR, alongside the phone
                // and the SMS code.
                ApiManager.getInstance().getService().user(mutableMapOf<String, Any>(
                    "type" to "forget",
                    "phone" to s,
                    "code" to code,
                    "password" to pwd,
                    "passwordR" to pwd2
                ))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<Rp<Common>>(activity) {
                        override fun onResponse(t: Rp<Common>, code: Int) {
                            if (code != 0) {
                                Tu.showShort(activity, t.err!!)
                            } else {
                                Tu.showShort(activity, "重置成功")
                                // Closing the activity after the success toast returns to whatever
                                // screen launched this one.
                                finish()
                            }
                        }

                    })
            }

        }
        //去登录
        tv_act_reset_login.setOnClickListener {
            // The login link does no navigation of its own; it only closes this screen.
            finish()
        }
    }

    override fun initView() {
    }

    override fun setLayoutId(): Int {
        // This layout supplies every view referenced through the synthetic imports.
        return R.layout.activity_reset
    }

    override fun initData() {
    }

    // srl is ignored; this screen has nothing to refresh.
    override fun refreshData(srl: Int) {
    }

}
