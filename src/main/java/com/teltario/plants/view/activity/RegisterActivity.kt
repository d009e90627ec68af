/*
 * Registers a new account from a phone number, an SMS code and a password entered twice. Each of
 * the four text fields pairs with a clear icon that is shown while the field has text and empties
 * the field on tap. One button requests an SMS code and starts a countdown on itself from the
 * server-given time. The submit icon validates every input locally before sending a register
 * request, and on success it stores login state and the token and moves on to TagActivity. The
 * other lifecycle hooks are empty, so initEvent does all the wiring.
 */
package com.teltario.plants.view.activity

import android.content.Intent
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
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.utils.Tu
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : BaseActivity() {


  override fun setLayoutId(): Int = R.layout.activity_register

  override fun initView() {
  }

  override fun initData() {
  }

  override fun refreshData(srl: Int) {
  }

  override fun initEvent() {
    // The same pattern repeats below for the code, pwd and pwd_again fields: afterTextChanged
    // toggles the clear icon, so the icon follows both typing and programmatic setText.
    et_act_register_phone.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        iv_act_register_phone.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
    iv_act_register_phone.setOnClickListener {
      // setText("") also fires afterTextChanged, which hides the icon on its own; setting
      // INVISIBLE here keeps the result the same either way.
      et_act_register_phone.setText("")
      iv_act_register_phone.visibility = View.INVISIBLE
    }
    et_act_register_code.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        iv_act_register_code.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
    iv_act_register_code.setOnClickListener {
      et_act_register_code.setText("")
      iv_act_register_code.visibility = View.INVISIBLE
    }

    et_act_register_pwd.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        iv_act_register_pwd.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
    iv_act_register_pwd.setOnClickListener {
      et_act_register_pwd.setText("")
      iv_act_register_pwd.visibility = View.INVISIBLE
    }

    et_act_register_pwd_again.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        iv_act_register_pwd_again.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
    iv_act_register_pwd_again.setOnClickListener {
      et_act_register_pwd_again.setText("")
      iv_act_register_pwd_again.visibility = View.INVISIBLE
    }

    btn_act_register_code.setOnClickListener {
      // This trims the Editable before toString, while the submit handler trims after toString;
      // both produce the phone number without surrounding whitespace.
      val phone: String = et_act_register_phone.text.trim().toString()
      val matches = phone.matches(Constant.REGEX_TEL.toRegex())
      if (!matches) {
        Tu.showShort(activity, "请输入正确的手机号")
        // An invalid number stops here without any request and moves focus back to the phone
        // field.
        et_act_register_phone.requestFocus()
        return@setOnClickListener
      }

      ApiManager.instance.service.user(mutableMapOf("type" to "register_sms", "phone" to phone))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(object : BaseObserver<Rp<Common>>(activity) {
            override fun onResponse(t: Rp<Common>, code: Int) {
              if (code == 0) {
                // The server's time is treated as seconds: time 60 gives a 60000 ms countdown
                // ticking every 1000 ms on the code button. t.data!! throws if a success response
                // carries no data.
                MessageCountDownTimerUtils(btn_act_register_code, t.data!!.time.toLong() * 1000, 1000).start()
              } else {
                Tu.showShort(activity, t.err!!)
              }
            }
          })
    }

    // The checks run in the order phone, code format, password format, then match. Only the first
    // failure is reported, and no request is sent until all four pass.
    iv_act_register_go.setOnClickListener {
      val phone: String = et_act_register_phone.text.toString().trim()
      val code: String = et_act_register_code.text.toString().trim()
      val password: String = et_act_register_pwd.text.toString().trim()
      val passwordR: String = et_act_register_pwd_again.text.toString().trim()
      if (!phone.matches(Constant.REGEX_TEL.toRegex())) {
        Tu.showShort(activity, "请先输入正确的手机号")
        return@setOnClickListener
      }
      if (!code.matches(Constant.REGEX_CODE.toRegex())) {
        Tu.showShort(activity, "验证码格式错误")
        return@setOnClickListener
      }
      if (!password.matches(Constant.REGEX_PWD.toRegex())) {
        Tu.showShort(activity, "请输入正确格式的密码")
        return@setOnClickListener
      }
      // Both values are compared after trimming, so entries that differ only in surrounding
      // whitespace count as equal.
      if (password != passwordR) {
        Tu.showShort(activity, "密码两次输入不一致")
        return@setOnClickListener
      }

      // Both password and passwordR are sent, even though they are already known to match.
      ApiManager.instance.service
          .user(mutableMapOf(
              "type" to "register",
              "phone" to phone,
              "code" to code,
              "password" to password,
              "passwordR" to passwordR
          ))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(object : BaseObserver<Rp<Common>>(activity) {
            override fun onResponse(t: Rp<Common>, code: Int) {
              if (code == 0) {
                // The login flag and token are stored before TagActivity starts and this screen
                // finishes, so the user does not return here with Back. uToken!! throws if the
                // success response lacks a token.
                SPUtils.putLogin(activity)
                SPUtils.putToken(activity, t.data!!.uToken!!)
                startActivity(Intent(activity, TagActivity::class.java))
                finish()
              } else {
                Tu.showShort(activity, t.err!!)
              }
            }
          })
    }

    // finish() returns to whichever screen started this one instead of launching a new one.
    tv_act_register_login.setOnClickListener { finish() }

    tv_agreement.setOnClickListener {
      startActivity(Intent(activity, AgreementActivity::class.java))
    }
  }


}
