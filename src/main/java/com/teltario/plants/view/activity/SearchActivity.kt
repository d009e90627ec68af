/*
 * Runs a product keyword search and lists the results, loading further pages through
 * SearchLoadMoreListener. Pressing the editor action stores the trimmed query in key and calls
 * refreshData, which fetches page 1, replaces dataList and resets page and lastPage. A header
 * above the rows shows a no-results message when the response's isSearch is not 1. Editing the
 * text so it no longer equals key clears the list and key, so a non-empty key always names the
 * results on screen. The adapter is lateinit and is assigned in initView, so initEvent and
 * refreshData need initView to have run first.
 */
package com.teltario.plants.view.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Common
import com.teltario.plants.data.Product
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.KeyBoardUtils
import com.teltario.plants.utils.Tu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity() {

    override fun initData() {

    }

    override fun setLayoutId(): Int {
        return R.layout.activity_search
    }

    private lateinit var head: View
    private lateinit var llHead: LinearLayout
    private lateinit var tvHeadSad: TextView
    private lateinit var tvHeadSuggest: TextView

    override fun initView() {
        // Inflated with no parent because the adapter adds it as a header view below.
        head = View.inflate(activity, R.layout.layout_search_head, null)
        llHead = head.findViewById(R.id.ll_lt_search_head)
        tvHeadSad = head.findViewById(R.id.tv_lt_search_sad)
        tvHeadSuggest = head.findViewById(R.id.tv_lt_search_suggest)

        // The header starts hidden and is shown only after a search reports no match.
        hideHead(true)

        rv_act_search.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // The adapter holds the dataList instance itself, so both this class and the listener
        // change rows by mutating dataList and then calling notifyDataSetChanged.
        adapter = object : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.layout_search_child, dataList) {
            @SuppressLint("CheckResult")
            override fun convert(helper: BaseViewHolder, item: Product) {
                helper.setText(R.id.tv_lt_search_name, item.title.toString())
                        .setText(R.id.tv_lt_search_date, item.time.toString())
                        .setText(R.id.tv_lt_search_watch, item.page_view.toString())
                val img = helper.getView<ImageView>(R.id.criv_lt_search)
                Glide.with(this@SearchActivity.activity).load(item.img).crossFade().into(img)
            }

        }

        rv_act_search.adapter = adapter
        adapter.addHeaderView(head)

        // The adapter calls the listener when the list is scrolled to its end, but only while
        // refreshData has enabled load-more.
        adapter.setOnLoadMoreListener(SearchLoadMoreListener(this), rv_act_search)
    }

    override fun initEvent() {

        // With an empty field the screen closes; otherwise clearing the text also triggers the
        // TextWatcher, which drops the current results.
        tv_act_search_cancel.setOnClickListener {
            if (et_act_search.text.isNullOrEmpty()) {
                finish()
            } else {
                et_act_search.setText("")
                et_act_search.requestFocus()
            }
        }

        // Any editor action closes the keyboard and is consumed by returning true; a blank query
        // starts no search and keeps the current key.
        et_act_search.setOnEditorActionListener({ _, _, _ ->
            val key = et_act_search.text.toString().trim()
            KeyBoardUtils.closeKeybordForce(activity)
            if (key.isNotEmpty()) {
                this.key = key
                refreshData(0)
            }
            et_act_search.clearFocus()
            true
        })

        et_act_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, after searching "rose", typing "s" gives "roses", which differs
                // from key, so the list and header are cleared and key becomes empty until the
                // next search.
                if (s.toString() != key) {
                    if (key.isNotEmpty()) {
                        dataList.clear()
                        hideHead(true)
                        adapter.notifyDataSetChanged()
                        key = ""
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        adapter.setOnItemClickListener { quickAdapter, view, i ->
            val intent = Intent(activity, PlantActivity::class.java)
            // Passes the tapped product's productToken to PlantActivity under the "token" extra.
            intent.putExtra("token", dataList[i].productToken)
            startActivity(intent)
        }

    }

    // Query whose results are shown; empty means no search is active.
    var key = ""
    var dataList: MutableList<Product> = mutableListOf()

    @SuppressLint("CheckResult")
    override fun refreshData(srl: Int) {
        // With no key nothing is requested, and the request always asks for page "1".
        if (key.isNotEmpty()) {
            ApiManager.getInstance().getService().index(mutableMapOf("type" to "search",
                    "val" to key, "page" to "1"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BaseObserver<Rp<Common>>(activity) {
                        override fun onResponse(t: Rp<Common>, code: Int) {
                            // A non-zero code only shows the server's err text and leaves the
                            // current list in place.
                            if (code != 0) {
                                Tu.showShort(this@SearchActivity.activity, t.err!!)
                            } else {
                                dataList.clear()
                                dataList.addAll(t.data!!.product)
                                adapter.notifyDataSetChanged()
                                // Paging restarts here: a pageCount of 3 enables load-more, while
                                // 1 disables it because page is not below lastPage.
                                page = 1
                                lastPage = t.data!!.pageCount
                                adapter.setEnableLoadMore(page < lastPage)
                                hideHead(t.data!!.isSearch == 1)
                            }
                        }
                    })
        }
    }

    // page is the last page appended to dataList and lastPage is the server's latest pageCount;
    // the listener reads and advances both.
    var page = 1
    var lastPage = 1

    lateinit var adapter: BaseQuickAdapter<Product, BaseViewHolder>

    // true removes the no-results row and the suggestion, and false shows them and rebuilds the
    // message for the current key.
    private fun hideHead(hide: Boolean) {
        if (hide) {
            llHead.visibility = View.GONE
            tvHeadSuggest.visibility = View.GONE
        } else {
            llHead.visibility = View.VISIBLE
            tvHeadSuggest.visibility = View.VISIBLE
            tvHeadSad.text = formatSad()
        }
    }

    // Builds the no-results text with the first four characters at 16 dp, the quoted key at 18 dp
    // and the rest at 16 dp.
    fun formatSad(): SpannableStringBuilder {
        val s = SpannableStringBuilder()
        s.append("没有找到“${key}”的相关结果")
        val keySize = AbsoluteSizeSpan(18, true)
        val prefixSize = AbsoluteSizeSpan(16, true)
        // a span object can only be attached once, so the suffix needs its own
        val suffixSize = AbsoluteSizeSpan(16, true)
        s.setSpan(prefixSize, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // The key span starts at the opening quote and ends after the closing one: for key "rose"
        // it covers 4 to 10 and the suffix runs from 10 to the end.
        s.setSpan(keySize, 4, 6 + key.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        s.setSpan(suffixSize, 6 + key.length, s.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        return s
    }

}
