/*
 * RxJava Observer that ties each subscription to the loading counter of a BaseActivity:
 * subscribing calls startNet, and the terminal onError or onComplete calls endNet. onNext takes a
 * result code from Rp or Rps values and passes it with the value to the subclass's onResponse.
 * onError shows one short message chosen by connectivity first, then by exception type.
 */
package com.teltario.plants.base

import android.app.Activity

import com.teltario.plants.data.Rp
import com.teltario.plants.data.Rps
import com.teltario.plants.utils.Lu
import com.teltario.plants.utils.NetUtils
import com.teltario.plants.utils.Tu

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

abstract class BaseObserver<T : Any>(activity: Activity) : Observer<T> {
    /**
     * Stays null when the given activity is not a BaseActivity; the loading calls are then
     * skipped.
     */
    private var activity: BaseActivity? = null
    private val inActivity: Activity

    init {
        if (activity is BaseActivity) {
            this.activity = activity
        }
        inActivity = activity
    }

    override fun onSubscribe(d: Disposable) {
        if (activity != null) {
            activity!!.startNet()
        }
    }

    override fun onNext(t: T) {
        // Only Rp and Rps carry a code; any other value type reaches onResponse with 0.
        val code = when (t) {
            is Rp<*> -> t.code
            is Rps<*> -> t.code
            else -> 0
        }
        onResponse(t, code)
    }

    override fun onError(e: Throwable) {
        Lu.i("onError: " + e.toString())
        // Connectivity is checked first, so a timeout while offline shows the network message, not
        // the timeout one.
        if (!NetUtils.isConnected(inActivity)) {
            Tu.showShort(inActivity, "请检查您的网络连接")
        } else if (e is SocketTimeoutException) {
            Tu.showShort(inActivity, "连接超时")
        } else if (e is ConnectException) {
            Tu.showShort(inActivity, "连接异常")
        } else if (e is UnknownHostException) {
            Tu.showShort(inActivity, "无法解析服务器")
        } else {
            Tu.showShort(inActivity, "error:" + e.message)
        }
        // RxJava delivers only one terminal event, onError or onComplete, so each subscription
        // calls endNet exactly once.
        if (activity != null) {
            activity!!.endNet()
        }
    }

    override fun onComplete() {
        if (activity != null) {
            activity!!.endNet()
        }
    }

    abstract fun onResponse(t: T, code: Int)
}
