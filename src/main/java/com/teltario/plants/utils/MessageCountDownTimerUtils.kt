/*
 * Runs a countdown on a resend button once the caller calls start(). Each tick disables clicks and
 * shows the remaining seconds in grey, and the finish restores the plain label, red text and
 * clickability.
 */
package com.teltario.plants.utils

import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.widget.Button
import com.teltario.plants.R
import com.teltario.plants.base.MyApplication

/**
 *  验证码倒计时
 */
class MessageCountDownTimerUtils (private val mBtn: Button, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        mBtn.isClickable = false
        // Integer division drops the fraction, so 59500 ms left shows "再次发送59S".
        mBtn.text = "再次发送" + (millisUntilFinished / 1000).toString() + "S"
        mBtn.setTextColor(ContextCompat.getColor(MyApplication.getInstance(),R.color.color_9b))
    }

    override fun onFinish() {
        mBtn.isClickable = true
        mBtn.text = "再次发送"
        mBtn.setTextColor(ContextCompat.getColor(MyApplication.getInstance(),R.color.colorTextRed))
    }

}
