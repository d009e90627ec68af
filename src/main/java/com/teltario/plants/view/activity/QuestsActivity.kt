/*
 * Lists items fetched with a get_issue request in a vertical RecyclerView and opens QuestActivity
 * for the tapped one. refreshData fills dataList, which the adapter built in initView renders by
 * reference, so the list is changed in place and followed by notifyDataSetChanged. The adapter is
 * lateinit and only assigned in initView, so initView has to run before initEvent or refreshData
 * touch it.
 */
package com.teltario.plants.view.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Common
import com.teltario.plants.data.Rps
import com.teltario.plants.utils.Tu
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_quests.*

class QuestsActivity : BaseActivity() {

  // The adapter holds this same instance and click positions index into it, so it is cleared and
  // refilled rather than replaced.
  private var dataList = ArrayList<Common>()
  private lateinit var adapter: BaseQuickAdapter<Common, BaseViewHolder>

  override fun setLayoutId(): Int = R.layout.activity_quests

  override fun initView() {
    tv_center.text = "常见问题"
    iv_left.setImageResource(R.mipmap.ic_arrow_back)
    rv_act_quests.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    adapter = object : BaseQuickAdapter<Common, BaseViewHolder>(R.layout.layout_quests_child, dataList) {
      override fun convert(helper: BaseViewHolder, item: Common) {
        // Only the row at position 0 shows v_lt_quests and every other row hides it; with three
        // items, only the first displays it.
        helper.getView<View>(R.id.v_lt_quests).visibility = if (helper.layoutPosition == 0) View.VISIBLE else View.GONE
        helper.setText(R.id.tv_lt_quests, item.name.toString())
      }
    }
    rv_act_quests.adapter = adapter
  }

  override fun initData() {
  }

  override fun initEvent() {
    rl_back.setOnClickListener { finish() }
    // The position indexes dataList directly, and the chosen Common goes to QuestActivity under
    // the extra key data, which putExtra only accepts for a Serializable or Parcelable value.
    adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
      startActivity(Intent(activity, QuestActivity::class.java).putExtra("data", dataList[position]))
    }
  }

  // srl is not read, so each call requests the whole list again.
  override fun refreshData(srl: Int) {
    ApiManager.instance.service
        .users(mutableMapOf("type" to "get_issue"))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : BaseObserver<Rps<Common>>(activity) {
          override fun onResponse(t: Rps<Common>, code: Int) {
            // A zero code replaces the whole list, and t.data!! throws if a success response
            // carries no data; any other code keeps the current list and passes t.err to
            // Tu.showShort.
            if (code == 0) {
              dataList.clear()
              dataList.addAll(t.data!!)
              adapter.notifyDataSetChanged()
            } else {
              Tu.showShort(activity, t.err!!)
            }
          }
        })
  }
}
