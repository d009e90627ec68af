/*
 * Shows a paged product list filtered by a column, picked from a drop-down of titles, and a
 * category, picked from three header cells. The data loads through a chain of requests.
 * refreshData fetches the columns once, refreshCate reloads the categories, refreshPage loads page
 * 1 for titles[titlePosition] and subs[subPosition], and initCategory redraws the headers. The
 * adapter's load-more callback appends further pages while page is below lastPage, using the same
 * two indices. initView must run before initEvent, because initEvent uses the adapter and the
 * header views that initView creates.
 */
package com.teltario.plants.view.fragment

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseFragment
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Common
import com.teltario.plants.data.Product
import com.teltario.plants.data.Rp
import com.teltario.plants.data.Rps
import com.teltario.plants.utils.Tu
import com.teltario.plants.view.activity.PlantActivity
import com.teltario.plants.view.customview.SelfPopupWindow

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class InfoFragment : BaseFragment() {

    /**
     * Drop-down list of titles, built on the first title click by initDropDownView and reused
     * afterwards.
     */
    internal var dropDownView: RecyclerView? = null

    /**
     * Created on the first title click; later clicks show the same instance again.
     */
    private var popWindow: SelfPopupWindow? = null

    //当前分类标题的位置
    internal var titlePosition: Int = 0

    //分类数据
    internal var titles: MutableList<Common> = arrayListOf()
    internal var subs: MutableList<Common> = arrayListOf()

    /**
     * Column token queued by changeTitle. The next refreshData that finds titles loaded moves
     * titlePosition to the matching column and then clears the token.
     */
    private var changeToken = ""

    /**
     * Index into subs and into the three header cells. changeTitle and refresh reset it to 1,
     * while a drop-down pick keeps it.
     */
    internal var subPosition = 1

    //主页当前加载的页面
    internal var page = 1

    //主页最大的页面
    internal var lastPage = 1

    /**
     * The three header cells. subTextViews and subImageViews hold each cell's label and marker at
     * the same index, and initView fills all three lists.
     */
    private var subViews: MutableList<LinearLayout> = arrayListOf()

    private var subTextViews: MutableList<TextView> = arrayListOf()

    private var subImageViews: MutableList<ImageView> = arrayListOf()

    internal lateinit var adapter: BaseQuickAdapter<Product, BaseViewHolder>

    /**
     * Products shown by adapter. refreshPage replaces its contents and load-more appends to it,
     * each followed by notifyDataSetChanged.
     */
    internal var dataList: MutableList<Product> = arrayListOf()

    /**
     * Queues token for a column switch and reloads with the category index back at 1. The switch
     * itself happens inside refreshData once titles are present.
     */
    fun changeTitle(token: String) {
        changeToken = token
        subPosition = 1
        refreshData(0)
    }

    /**
     * Reloads the categories and page 1 for the current column, with the category index reset to
     * 1.
     */
    fun refresh() {
        subPosition = 1
        refreshData(0)
    }

    override fun initView() {
        subViews.addAll(mutableListOf<LinearLayout>(view!!.findViewById(R.id.ll_frg_info_sub0), view!!.findViewById(R.id.ll_frg_info_sub1), view!!.findViewById(R.id.ll_frg_info_sub2)))
        subTextViews.addAll(mutableListOf<TextView>(view!!.findViewById(R.id.tv_frg_info_sub0), view!!.findViewById(R.id.tv_frg_info_sub1), view!!.findViewById(R.id.tv_frg_info_sub2)))
        subImageViews.addAll(mutableListOf<ImageView>(view!!.findViewById(R.id.iv_frg_info_sub0), view!!.findViewById(R.id.iv_frg_info_sub1), view!!.findViewById(R.id.iv_frg_info_sub2)))

        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_frg_info).setColorSchemeResources(R.color.colorTextRed,R.color.colorBrown)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        view!!.findViewById<RecyclerView>(R.id.rv_frg_info).layoutManager = layoutManager

        // Each row binds image, title, time, view count and name from a Product; the image loads
        // through Glide with a cross-fade.
        adapter = object : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.layout_home_item, dataList) {
            override fun convert(helper: BaseViewHolder, item: Product) {
                Glide.with(activity).load(item.img).crossFade().into(helper.getView<ImageView>(R.id.criv_lt_home_child))
                helper.setText(R.id.tv_lt_home_title, item.title.toString())
                        .setText(R.id.tv_lt_home_date, item.time.toString())
                        .setText(R.id.tv_lt_home_eye, item.page_view.toString())
                        .setText(R.id.tv_lt_home_sub_title, item.name.toString())
            }
        }
        view!!.findViewById<RecyclerView>(R.id.rv_frg_info).adapter = adapter
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
            // The request starts 1000 ms after the load-more trigger. The check against lastPage
            // is repeated here so that no request is sent past the last page.
            view!!.findViewById<RecyclerView>(R.id.rv_frg_info).postDelayed({
                if (page >= lastPage) {
                    adapter.loadMoreEnd()
                } else {
                    // Asks for page + 1 with the current column and category tokens; page only
                    // advances once a response succeeds.
                    ApiManager.getInstance().service.products(mutableMapOf("type" to "get_product_list", "columnToken" to titles[titlePosition].columnToken, "cateToken" to subs[subPosition].cateToken, "page" to (page + 1).toString()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Observer<Rp<Common>> {
                                override fun onError(e: Throwable) {
                                    adapter.loadMoreFail()
                                }

                                override fun onSubscribe(d: Disposable) {

                                }

                                override fun onNext(t: Rp<Common>) {
                                    if (t.code == 0) {
                                        adapter.loadMoreComplete()
                                        dataList.addAll(t.data!!.product)
                                        adapter.notifyDataSetChanged()
                                        // Example: with page 1 and lastPage 3, this reply makes
                                        // page 2, still below 3, so loading continues. The next
                                        // reply makes page 3, and loadMoreEnd stops it. lastPage
                                        // is taken from each reply.
                                        page++
                                        lastPage = t.data!!.pageCount
                                        if (page >= lastPage) {
                                            adapter.loadMoreEnd()
                                        }
                                    } else {
                                        // A nonzero code shows the error text and marks load-more
                                        // as failed, leaving page unchanged, so the next attempt
                                        // asks for the same page.
                                        Tu.showShort(activity!!, t.err.toString())
                                        adapter.loadMoreFail()
                                    }
                                }

                                override fun onComplete() {

                                }
                            })
                }
            }, 1000)
        }, view!!.findViewById<RecyclerView>(R.id.rv_frg_info))
    }

    override fun initEvent() {
        // Swipe-to-refresh reruns the same reload chain but keeps subPosition as it is.
        view!!.findViewById<SwipeRefreshLayout>(R.id.srl_frg_info).setOnRefreshListener { refreshData(1) }
        view!!.findViewById<LinearLayout>(R.id.ll_frg_info_title).setOnClickListener {
            if (dropDownView == null) {
                initDropDownView()
            }
            // On the first click the popup is created and the title is marked selected; the
            // dismiss listener clears that state. Later clicks reopen the same popup with
            // showAsDropDown.
            if (popWindow == null) {
                popWindow = SelfPopupWindow(view!!.findViewById<LinearLayout>(R.id.ll_frg_info_title), dropDownView!!)
                view!!.findViewById<LinearLayout>(R.id.ll_frg_info_title).isSelected = true
                popWindow!!.setOnDismissListener { view!!.findViewById<LinearLayout>(R.id.ll_frg_info_title).isSelected = false }
            } else {
                popWindow!!.showAsDropDown(view!!.findViewById<LinearLayout>(R.id.ll_frg_info_title))
                view!!.findViewById<LinearLayout>(R.id.ll_frg_info_title).isSelected = true
            }
        }
        // The index of the clicked header cell becomes the category index into subs; a cell with
        // no category does nothing.
        subViews.forEachIndexed { index, linearLayout ->
            linearLayout.setOnClickListener {
                if (index >= subs.size) return@setOnClickListener
                subPosition = index
                refreshData(0)
            }
        }
        // Opens PlantActivity with the tapped product's productToken as the "token" extra; i
        // indexes dataList directly.
        adapter.setOnItemClickListener { _: BaseQuickAdapter<Any, BaseViewHolder>, _: View, i: Int ->
            startActivity(Intent(activity, PlantActivity::class.java).putExtra("token", dataList[i].productToken))
        }
    }

    override fun setLayoutId(): Int = R.layout.fragment_info

    override fun refreshData(srl: Int) {
        // The columns are fetched only while titles is empty. On success the call recurses once
        // the list is filled, so the second pass goes on to refreshCate.
        if (titles.isEmpty()) {
            ApiManager.getInstance().service.productCate(mutableMapOf("type" to "get_column"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<Rps<Common>>(activity!!) {
                        override fun onResponse(t: Rps<Common>, code: Int) {
                            if (code != 0) {
                                Tu.showShort(activity!!, t.err!!)
                            } else {
                                titles.addAll(t.data!!)
                                refreshData(0)
                            }
                        }

                    })
        } else {
            // When a token is queued, the last column whose columnToken equals it becomes
            // titlePosition; with no match titlePosition stays as it was. Clearing the token keeps
            // later reloads on that column.
            if (changeToken.isNotEmpty()) {
                titles.forEachIndexed { index, common ->
                    if (common.columnToken == changeToken) {
                        titlePosition = index
                    }
                }
                changeToken = ""
                refreshCate()
            } else {
                refreshCate()
            }
        }
    }

    /**
     * Categories are refetched on every reload and replace subs before refreshPage reads
     * subs[subPosition].
     */
    private fun refreshCate() {
        ApiManager.getInstance().service.productCate(mutableMapOf("type" to "get_cate"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rps<Common>>(activity!!) {
                    override fun onResponse(t: Rps<Common>, code: Int) {
                        if (code != 0) {
                            Tu.showShort(activity!!, t.err!!)
                        } else {
                            subs.clear()
                            subs.addAll(t.data!!)
                            refreshPage()
                        }
                    }
                })
    }

    private fun refreshPage() {
        ApiManager.getInstance().service.products(mutableMapOf("type" to "get_product_list", "columnToken" to titles[titlePosition].columnToken, "cateToken" to subs[subPosition].cateToken, "page" to "1"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(activity!!) {
                    override fun onResponse(t: Rp<Common>, code: Int) {
                        if (code != 0) {
                            Tu.showShort(activity!!, t.err!!)
                        } else {
                            // A successful reply replaces the list, restarts paging at 1 and takes
                            // lastPage from pageCount.
                            dataList.clear()
                            dataList.addAll(t.data!!.product)
                            adapter.notifyDataSetChanged()
                            page = 1
                            lastPage = t.data!!.pageCount
                            // Example: pageCount 1 disables load-more. pageCount 4 enables it, and
                            // the load-more callback then walks pages 2 to 4.
                            adapter.setEnableLoadMore(page < lastPage)
                            // Headers are redrawn only after a successful product load, so a
                            // failed reply leaves the old title and category labels on screen.
                            initCategory()
                        }
                    }
                })
    }

    /**
     * Besides the base behaviour, stops the swipe-refresh spinner if it is still running when this
     * hook is called.
     */
    override fun onDismissPd() {
        super.onDismissPd()
        if (view!!.findViewById<SwipeRefreshLayout>(R.id.srl_frg_info) != null && view!!.findViewById<SwipeRefreshLayout>(R.id.srl_frg_info).isRefreshing) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.srl_frg_info).isRefreshing = false
        }
    }

    private fun initCategory() {
        // Shows the current column's name and clears the selected state that was set on the title
        // when the popup opened.
        view!!.findViewById<TextView>(R.id.tv_frg_info_title).text = titles[titlePosition].name
        view!!.findViewById<LinearLayout>(R.id.ll_frg_info_title).isSelected = false
        // The sub headers are updated only when subPosition is a valid index into subs. Otherwise
        // the headers keep their old text and selection. A cell with no category is left blank.
        if (subs.size > subPosition) {
            subViews.forEachIndexed { index, linearLayout ->
                subTextViews[index].text = subs.getOrNull(index)?.name.orEmpty()
                linearLayout.isSelected = subPosition == index
                subImageViews[index].visibility = if (subPosition == index) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun initData() {


    }

    /**
     * Builds the drop-down as a vertical RecyclerView whose rows show each title's name, with
     * titles given as its data.
     */
    internal fun initDropDownView() {
        dropDownView = View.inflate(activity, R.layout.popup_window_info, null) as RecyclerView
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        dropDownView!!.layoutManager = layoutManager

        val popAdapter = object : BaseQuickAdapter<Common, BaseViewHolder>(R.layout.popup_window_info_child, titles) {
            override fun convert(helper: BaseViewHolder, item: Common) {
                helper.setText(R.id.tv_pop_info, item.name)
            }

        }

        dropDownView!!.adapter = popAdapter

        // Picking a row always closes the popup. Only a different column triggers a reload, and
        // subPosition carries over to it.
        popAdapter.setOnItemClickListener { _: BaseQuickAdapter<Any, BaseViewHolder>, _: View, i: Int ->
            popWindow!!.dismiss()
            if (titlePosition != i) {
                titlePosition = i
                refreshData(0)
            }
        }

        // Full width and wrapping height for the list inside the popup.
        dropDownView!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
}
