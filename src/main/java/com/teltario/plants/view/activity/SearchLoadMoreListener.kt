/*
 * Fetches the next page of SearchActivity's current search when the adapter asks for more, reading
 * and updating that activity's key, page, lastPage, dataList and adapter. Each request waits one
 * second, then either ends load-more when the last page is already shown or requests page + 1 with
 * the same key and appends its products. Success advances page and takes the returned pageCount as
 * lastPage; a server error or a failed request calls loadMoreFail instead.
 */
package com.teltario.plants.view.activity

import android.annotation.SuppressLint

import com.chad.library.adapter.base.BaseQuickAdapter
import com.teltario.plants.api.ApiManager
import com.teltario.plants.data.Common
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.Tu

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_search.*

class SearchLoadMoreListener(val activity: SearchActivity) : BaseQuickAdapter.RequestLoadMoreListener {

    @SuppressLint("CheckResult")
    override fun onLoadMoreRequested() {
        // Posted to the list with a 1000 ms delay, so the check and request run on the main thread
        // a second after the adapter asks.
        activity.rv_act_search.postDelayed({
            if (activity.page >= activity.lastPage)
                activity.adapter.loadMoreEnd()
            else
                ApiManager.getInstance().getService().index(mutableMapOf("page" to (activity.page + 1).toString(),
                        "type" to "search", "val" to activity.key))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<Rp<Common>>{
                            override fun onComplete() {

                            }

                            override fun onSubscribe(d: Disposable) {

                            }

                            override fun onNext(t: Rp<Common>) {
                                // With page 1 and pageCount 3, page 2 is appended and page becomes
                                // 2, so loading continues; the next success makes page 3 and ends
                                // load-more.
                                if (t.code == 0) {
                                    // Marks this load as finished before the rows are appended so
                                    // the adapter can ask again.
                                    activity.adapter.loadMoreComplete()
                                    activity.dataList.addAll(t.data!!.product)
                                    activity.adapter.notifyDataSetChanged()
                                    activity.page += 1
                                    activity.lastPage = t.data!!.pageCount
                                    if (activity.page >= activity.lastPage) {
                                        activity.adapter.loadMoreEnd()
                                    }
                                } else {
                                    // Shows the server's err text and lets the adapter offer a
                                    // retry.
                                    Tu.showShort(activity.activity, t.err!!)
                                    activity.adapter.loadMoreFail()
                                }
                            }

                            // A failed request marks the load as failed without changing page or
                            // dataList.
                            override fun onError(e: Throwable) {
                                activity.adapter.loadMoreFail()
                            }

                        })
        }, 1000)
    }
}
