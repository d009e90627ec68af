/*
 * Builds a home screen as one vertical list whose header holds an auto-scrolling banner pager,
 * search and avatar buttons, a brand label and a horizontal product strip, while each further
 * column becomes a row with its own nested product list. refreshData sends two independent
 * requests. The index response fills the banners, puts the first column's products in the strip
 * and the remaining columns in the vertical list. The user response loads the avatar. All adapters
 * wrap the same mutable lists that refreshData clears and refills in place, and the views and
 * adapters are lateinit values assigned in initView.
 */
package com.teltario.plants.view.fragment

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseFragment
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Banner
import com.teltario.plants.data.Column
import com.teltario.plants.data.Common
import com.teltario.plants.data.Product
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.utils.ScreenUtils
import com.teltario.plants.utils.Tu
import com.teltario.plants.view.activity.HomeActivity
import com.teltario.plants.view.activity.PlantActivity
import com.teltario.plants.view.activity.ProfileActivity
import com.teltario.plants.view.activity.SearchActivity
import com.teltario.plants.view.customview.CardRatioImageView
import com.tmall.ultraviewpager.UltraViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.wasabeef.glide.transformations.CropCircleTransformation
import jp.wasabeef.glide.transformations.CropSquareTransformation
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment() {

    lateinit private var uvp: UltraViewPager
    lateinit private var ivSearch: ImageView
    lateinit private var ivAvatar: ImageView
    lateinit private var tvBrand: TextView
    lateinit private var rvH: RecyclerView

    lateinit private var hAdapter: BaseQuickAdapter<Product, BaseViewHolder>

    // Banner items for the pager; its adapter reads this list by position, so it is refilled in
    // place and followed by uvp.refresh().
    var uvpList: MutableList<Banner> = mutableListOf()

    override fun setLayoutId(): Int {
        return R.layout.fragment_home
    }

    // Columns shown as rows of the vertical list: every column from the last index response except
    // the first.
    private var dataList: MutableList<Column> = mutableListOf()
    // Full column list from the last successful index response; index 0 feeds the horizontal strip
    // and the brand label.
    private var data: MutableList<Column> = mutableListOf()
    // Products of the first column, shown in the horizontal strip in the header.
    private var hDataList: MutableList<Product> = mutableListOf()
    private lateinit var adapter: BaseQuickAdapter<Column, BaseViewHolder>
    private lateinit var head: View

    override fun initView() {
        srl_frg_home.setColorSchemeResources(R.color.colorTextRed, R.color.colorBrown)
        // The header is inflated without a parent. Its child views are looked up here, and it is
        // attached to the vertical list by setHeaderView further down.
        head = layoutInflater.inflate(R.layout.layout_home_head, null)

        uvp = head.findViewById(R.id.uvp_lt_home)
        ivSearch = head.findViewById(R.id.iv_lt_home_search)
        ivAvatar = head.findViewById(R.id.iv_lt_home_avatar)
        tvBrand = head.findViewById(R.id.tv_frg_home_brand)
        rvH = head.findViewById(R.id.rv_frg_home_h)


        rv_frg_home.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        adapter = object : BaseQuickAdapter<Column, BaseViewHolder>(R.layout.layout_home_child, dataList) {
            override fun convert(helper: BaseViewHolder, item: Column) {
                helper.setText(R.id.tv_lt_home_cate, "${item.name}")
                // Hands the column's token to HomeActivity.setToken; the cast throws if the
                // fragment is hosted by any other activity.
                helper.getView<TextView>(R.id.tv_lt_home_more).setOnClickListener {
                    (activity!! as HomeActivity).setToken(item.columnToken)
                }
                val rvChild = helper.getView<RecyclerView>(R.id.rv_lt_home)
                rvChild.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                // A new child adapter and layout manager are created every time a row is bound,
                // showing that column's own product list.
                val adapterChild = object : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.layout_home_item, item.product) {
                    override fun convert(helper: BaseViewHolder, item: Product) {
                        Glide.with(activity)
                                .load(item.img)
                                .crossFade()
                                .into(helper.getView(R.id.criv_lt_home_child))

                        helper.setText(R.id.tv_lt_home_title, "${item.title}")
                                .setText(R.id.tv_lt_home_date, "${item.time}")
                                .setText(R.id.tv_lt_home_sub_title, "${item.name}")
                    }

                }

                rvChild.adapter = adapterChild
                // Here item is the outer Column, because the inner convert's item is out of scope,
                // so i indexes the same product list the child adapter displays.
                adapterChild.setOnItemClickListener { _, _, i ->
                    startActivity(Intent(activity, PlantActivity::class.java).putExtra("token", item.product[i].productToken))
                }
            }
        }
        rv_frg_home.adapter = adapter
        adapter.setHeaderView(head)

        rvH.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        hAdapter = object : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.layout_home_h_child, hDataList) {
            override fun convert(helper: BaseViewHolder, item: Product) {
                // The v_lt_h view is shown only on the last item. With 3 products, layoutPosition
                // 2 + 1 == 3, so only the third shows it; the strip has no header, so
                // layoutPosition matches the data index.
                helper.getView<View>(R.id.v_lt_h).visibility = if (helper.layoutPosition + 1 == hDataList.size) View.VISIBLE else View.GONE
                Glide.with(activity)
                        .load(item.img)
                        .crossFade()
                        .into(helper.getView(R.id.criv_lt_h_image))
                helper.setText(R.id.tv_lt_h, "${item.name}")
            }

        }
        rvH.adapter = hAdapter


        initUltra()
    }

    override fun initEvent() {
        srl_frg_home.setOnRefreshListener { refreshData(1) }
        // i indexes hDataList, the list the strip adapter was built on.
        hAdapter.setOnItemClickListener { _, _, i -> startActivity(Intent(activity, PlantActivity::class.java).putExtra("token", hDataList[i].productToken)) }
        ivSearch.setOnClickListener {
            startActivity(Intent(activity, SearchActivity::class.java))
        }
        ivAvatar.setOnClickListener {
            startActivity(Intent(activity, ProfileActivity::class.java))
        }
        // The brand label opens the first column, the same one whose products fill the horizontal
        // strip; data is empty until the first successful index response, and the tap does nothing
        // until then.
        tvBrand.setOnClickListener { if (data.isNotEmpty()) (activity!! as HomeActivity).setToken(data[0].columnToken) }
    }

    override fun initData() {
    }

    override fun refreshData(srl: Int) {
        // Work is done on the io scheduler and results come back on the main thread, so lists and
        // adapters are only touched on the UI thread.
        ApiManager.getInstance().service.index(mutableMapOf("type" to "get_index"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(activity!!) {

                    override fun onResponse(t: Rp<Common>, code: Int) {
                        when (code) {
                            0 -> {
                                uvpList.clear()
                                // The data, banner and column fields are force-unwrapped, so a
                                // success response missing any of them throws here.
                                uvpList.addAll(t.data!!.banner!!)
                                uvp.refresh()
                                data.clear()
                                data.addAll(t.data!!.column!!)
                                dataList.clear()
                                hDataList.clear()
                                // Example: with 4 columns, column 0's products go to the strip and
                                // columns 1 to 3 go to the vertical list. With one column the
                                // vertical list is empty, and with none both stay empty.
                                if (data.size > 0) hDataList.addAll(data[0].product!!)
                                if (data.size > 1) dataList.addAll(data.filterIndexed { i, _ -> i > 0 })
                                // The lists were mutated in place rather than replaced, so a full
                                // notify is enough for both adapters to redraw.
                                adapter.notifyDataSetChanged()
                                hAdapter.notifyDataSetChanged()
                            }
                            else -> Tu.showShort(activity!!, t.err!!)
                        }
                    }
                })
        // Runs alongside the index request with the stored user token; either response may arrive
        // first, and each updates only its own views.
        ApiManager.getInstance().service.user(mutableMapOf("type" to "get_user_info", "uToken" to SPUtils.getToken(activity!!)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(activity!!) {

                    override fun onResponse(t: Rp<Common>, code: Int) {
                        when (code) {
                            0 -> {
                                // Square-cropping before circle-cropping gives a round avatar, and
                                // the default icon covers both loading and a failed load.
                                Glide.with(activity)
                                        .load(t.data!!.img)
                                        .placeholder(R.mipmap.ic_avatar_default)
                                        .error(R.mipmap.ic_avatar_default)
                                        .bitmapTransform(CropSquareTransformation(activity), CropCircleTransformation(activity))
                                        .crossFade()
                                        .into(ivAvatar)
                            }
                            else -> Tu.showShort(activity!!, t.err!!)
                        }
                    }
                })
    }

    override fun onDismissPd() {
        super.onDismissPd()
        // The synthetic view reference can be null once the fragment's view is gone, so it is
        // checked before stopping the refresh spinner.
        if (srl_frg_home != null && srl_frg_home.isRefreshing) srl_frg_home.isRefreshing = false
    }

    private fun initUltra() {
        uvp.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL)
        //设置适配器
        uvp.setAdapter(object : PagerAdapter() {
            override fun getCount(): Int {
                return uvpList.size
            }

            // Each page is inflated on demand, and its click target is the productToken of the
            // banner at the position given when the page was created.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val inflate = LayoutInflater.from(container.context).inflate(R.layout.layout_banner_image, null) as RelativeLayout
                val ivBanner: CardRatioImageView = inflate.findViewById(R.id.criv_lt_banner_image)
                Glide.with(activity)
                        .load(uvpList[position].img)
                        .into(ivBanner)
                inflate.setOnClickListener {
                    startActivity(Intent(activity, PlantActivity::class.java).putExtra("token", uvpList[position].productToken))
                }
                container.addView(inflate)
                return inflate
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                // The cast matches instantiateItem, which returns the inflated RelativeLayout
                // itself as the page key.
                container.removeView(`object` as RelativeLayout)
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // An identity check is enough because the key object and the page view are the
                // same instance.
                return view === `object`
            }
        })
        //构造指示器
        uvp.initIndicator()
        //设置指示器属性

        uvp.indicator.setOrientation(UltraViewPager.Orientation.HORIZONTAL)
                .setFocusColor(ContextCompat.getColor(activity!!, R.color.colorTextRed))
                .setNormalColor(ContextCompat.getColor(activity!!, R.color.color_b3))
                .setIndicatorPadding(ScreenUtils.dpToPixel(2))
                .setRadius(ScreenUtils.dpToPixel(3))
                .setMargin(ScreenUtils.dpToPixel(3), 0, ScreenUtils.dpToPixel(40), ScreenUtils.dpToPixel(30))
                .setGravity(Gravity.RIGHT or Gravity.BOTTOM)
                .build()
        // Pages wrap around endlessly and advance every 4000 ms.
        uvp.setInfiniteLoop(true)
        //设置自动轮播
        uvp.setAutoScroll(4000)
    }
}
