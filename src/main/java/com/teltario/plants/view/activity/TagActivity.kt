/*
 * Collects a user's tag choices and saves them to the server. The choices are a production area
 * picked from a bundled province/city asset, two server-defined labels picked from server-supplied
 * option lists, and optional free text. refreshData requests the label definitions, writes entries
 * 1 and 2 into the headings, and calls getList once per label to fill typeList and fromList. The
 * area picker first parses the asset once on an IO thread into the parallel options1Items and
 * options2Items lists. Saving checks the three required fields in order, posts them as a Base64
 * JSON array and, on success, moves to HomeActivity.
 */
package com.teltario.plants.view.activity

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View

import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.OptionsPickerView.OnOptionsSelectListener
import com.google.gson.Gson
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.AreaBean
import com.teltario.plants.data.Common
import com.teltario.plants.data.Rp
import com.teltario.plants.data.Rps
import com.teltario.plants.utils.Lu
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.utils.Tu

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_tag.*

import org.json.JSONArray

/**
 * 标签设置
 */
class TagActivity : BaseActivity() {

    /**
     * Label definitions from get_label; only indices 1 and 2 are read, as titles of the type and
     * from pickers, their headings and the save prompts.
     */
    private var label: MutableList<Common> = mutableListOf()
    /**
     * Option names for label 1 and label 2, each replaced in full by getList on a successful
     * reply.
     */
    private var typeList: MutableList<String> = mutableListOf()
    private var fromList: MutableList<String> = mutableListOf()

    /**
     * Last province and city confirmed in the area picker, kept so the next opening can preselect
     * them; both start empty, so the first opening has no preselection.
     */
    private var province = ""
    private var city = ""
    /**
     * Parallel lists: options2Items[i] holds the city names of options1Items[i] in the same order,
     * which lets a picker index pair (i, j) map to a province and one of its cities.
     */
    private var options1Items: ArrayList<AreaBean> = arrayListOf()
    private val options2Items = ArrayList<ArrayList<String>>()

    override fun initView() {
        tv_center.text = "标签选择"
        iv_left.setImageResource(R.mipmap.ic_arrow_back)
        tv_right.text = "保存"
        tv_right.visibility = View.VISIBLE
        // Each of the three fields gets the same pair: a watcher that shows the clear icon only
        // while the text is non-empty, and a click on the icon that empties the field.
        tv_act_tag_area.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                iv_act_tag_area.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        iv_act_tag_area.setOnClickListener {
            tv_act_tag_area.text = ""
            iv_act_tag_area.visibility = View.INVISIBLE
        }
        tv_act_tag_type.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                iv_act_tag_type.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        iv_act_tag_type.setOnClickListener {
            tv_act_tag_type.text = ""
            iv_act_tag_type.visibility = View.INVISIBLE
        }

        tv_act_tag_from.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                iv_act_tag_from.visibility = if (s.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        iv_act_tag_from.setOnClickListener {
            tv_act_tag_from.text = ""
            iv_act_tag_from.visibility = View.INVISIBLE
        }
    }

    override fun initEvent() {
        // Back from this screen logs the user out and opens LoginActivity rather than returning to
        // the previous activity.
        rl_back.setOnClickListener {
            SPUtils.logout(getActivity())
            this.startActivity(Intent(getActivity(),LoginActivity::class.java))
            this.finish()
        }

        tv_act_tag_area.setOnClickListener {
            // Disabled while the asset is parsed so repeated taps cannot start parallel loads that
            // would append the provinces twice; both completion and error re-enable it.
            tv_act_tag_area.isClickable = false
            Observable.create(ObservableOnSubscribe<Any> { e ->
                if (!e.isDisposed) {
                    // After the first successful load the emission completes at once, so later
                    // taps open the picker without reparsing.
                    if (!isLoaded) {
                        initJsonData()
                    }
                    e.onComplete()
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        // Runs on the main thread because of observeOn, where the picker is built
                        // and shown.
                        showPickerView()
                        tv_act_tag_area.isClickable = true
                    }
                    .doOnError {
                        tv_act_tag_area.isClickable = true
                    }
                    .subscribe()
        }

        tv_act_tag_type.setOnClickListener {
            // typeList stays empty until the label_info request for index 1 succeeds, and the picker
            // does not open until then.
            if (typeList.isEmpty()) return@setOnClickListener
            // A single-column picker, so only options1 is used; it indexes typeList directly, and
            // the title comes from label[1].
            val pvOptions = OptionsPickerView.Builder(getActivity(), OnOptionsSelectListener { options1, options2, options3, v ->
                tv_act_tag_type.text = typeList[options1]
            })
                    .setTextColorCenter(ContextCompat.getColor(getActivity(), R.color.color_22))
                    .setTitleColor(ContextCompat.getColor(getActivity(), R.color.color_22))
                    .setSubmitText("确定")
                    .setCancelText("取消")
                    .setTitleText(label[1].name.toString()).setOutSideCancelable(false).build()
            pvOptions.setPicker(typeList)

            // Preselects the entry equal to the current text; if several entries share that text,
            // the last one wins because the loop does not stop.
            if (!tv_act_tag_type.text.isNullOrEmpty()) {
                typeList.forEachIndexed { index, s ->
                    if (tv_act_tag_type.text.toString() == s) {
                        pvOptions.setSelectOptions(index)
                    }
                }
            }
            pvOptions.show()
        }

        tv_act_tag_from.setOnClickListener {
            // Same flow as the type picker, for label 2 and fromList.
            if (fromList.isEmpty()) return@setOnClickListener
            val pvOptions = OptionsPickerView.Builder(getActivity(), OnOptionsSelectListener { options1, options2, options3, v ->
                tv_act_tag_from.text = fromList[options1]
            })
                    .setTextColorCenter(ContextCompat.getColor(getActivity(), R.color.color_22))
                    .setTitleColor(ContextCompat.getColor(getActivity(), R.color.color_22))
                    .setSubmitText("确定")
                    .setCancelText("取消")
                    .setTitleText(label[2].name.toString()).setOutSideCancelable(false).build()

            pvOptions.setPicker(fromList)

            if (!tv_act_tag_from.text.isNullOrEmpty()) {
                fromList.forEachIndexed { index, s ->
                    if (tv_act_tag_from.text.toString() == s) {
                        pvOptions.setSelectOptions(index)
                    }
                }
            }
            pvOptions.show()
        }


        tv_right.setOnClickListener {
            // Fields are checked in order area, type, from, and the first empty one stops the save
            // with a prompt; the free-text field is optional.
            val area = tv_act_tag_area.text.toString()
            val type = tv_act_tag_type.text.toString()
            val from = tv_act_tag_from.text.toString()
            val other = et_act_tag_other.text.toString()

            if (area.isEmpty()) {
                Tu.showShort(getActivity(), "请先选择生产所在地")
            } else if (type.isEmpty()) {
                Tu.showShort(getActivity(), "请先选择${label.getOrNull(1)?.name.orEmpty()}")
            } else if (from.isEmpty()) {
                Tu.showShort(getActivity(), "请先选择${label[2].name}")
            } else {
                // The label value is a JSON array of 3 or 4 strings: with area "A", type "B", from
                // "C" and no other text, Gson gives ["A","B","C"], whose bytes are Base64-encoded;
                // Base64.DEFAULT wraps long output and ends it with a newline.
                ApiManager.getInstance().getService().user(mutableMapOf("type" to "set_label",
                        "uToken" to SPUtils.getToken(getActivity()),
                        "label" to Base64.encodeToString((Gson().toJson(if (other.isEmpty()) arrayOf(area, type, from) else arrayOf(area, type, from, other))).toByteArray(), Base64.DEFAULT)
                ))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : BaseObserver<Rp<Common>>(getActivity()) {
                            override fun onResponse(t: Rp<Common>, code: Int) {
                                // A non-zero code shows the server's err text; zero is the only
                                // path that saves and leaves the screen.
                                if (code != 0) {
                                    Tu.showShort(getActivity(), t.err!!)
                                } else {
                                    Tu.showShort(getActivity(), "保存成功")
                                    SPUtils.putTag(getActivity())
                                    val intent = Intent(getActivity(), HomeActivity::class.java)
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity on
                                    // the back stack and removes the activities above it; finish
                                    // then removes this screen too.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    startActivity(intent)
                                    finish()
                                }
                            }

                        })
            }

        }
    }

    override fun refreshData(srl: Int) {
        // Fetches the label definitions; on success the two option requests are sent independently
        // and each fills its own list, so the order of their replies does not matter.
        ApiManager.getInstance().getService().indexs(mutableMapOf("type" to "get_label"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rps<Common>>(getActivity()) {
                    override fun onResponse(t: Rps<Common>, code: Int) {
                        if (code != 0) {
                            Tu.showShort(getActivity(), t.err!!)
                        } else {
                            // Replaces the whole label list, so later picker titles and prompts
                            // read the newest definitions.
                            label = t.data!!
                            tv_act_tag_l1.text = label[1].name
                            tv_act_tag_l2.text = label[2].name

                            getList(label[1].labelToken, 1)
                            getList(label[2].labelToken, 2)
                        }
                    }
                })
    }

    /**
     * labelIndex chooses which list receives the names: 1 fills typeList and 2 fills fromList;
     * other values discard the reply.
     */
    private fun getList(labelToken: String, labelIndex: Int) {
        // Sends the labelToken of one label; a failed reply leaves the target list as it was, so
        // an empty list keeps its picker from opening.
        ApiManager.getInstance().getService().indexs(mutableMapOf("type" to "label_info", "labelToken" to labelToken))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rps<Common>>(getActivity()) {
                    override fun onResponse(t: Rps<Common>, code: Int) {
                        if (code != 0) {
                            Tu.showShort(getActivity(), t.err!!)
                        } else {
                            if (labelIndex == 1) {
                                typeList.clear()
                                typeList.addAll(t.data!!.map { it.name })
                            } else if (labelIndex == 2) {
                                fromList.clear()
                                fromList.addAll(t.data!!.map { it.name })
                            }
                        }
                    }

                })
    }

    override fun initData() {

    }

    /**
     * Builds a two-column picker over provinces and their cities; confirming stores the pair and
     * writes it into the area field.
     */
    private fun showPickerView() {
        val pvOptions = OptionsPickerView.Builder(getActivity(), OnOptionsSelectListener { options1, options2, options3, v ->
            province = options1Items[options1].pickerViewText.toString()
            city = options2Items[options1][options2]
            // A province whose chosen city has the same name is shown once: province "X" with city
            // "X" gives "X", while "X" with "Y" gives "X Y".
            tv_act_tag_area.text = if (province == city) province else "$province $city"
        })
                .setTextColorCenter(ContextCompat.getColor(getActivity(), R.color.color_22))
                .setTitleColor(ContextCompat.getColor(getActivity(), R.color.color_22))
                .setSubmitText("确定")
                .setCancelText("取消")
                .setTitleText("生产所在地").setOutSideCancelable(false).build()
        pvOptions.setPicker(options1Items, options2Items)

        // Looks the saved names up again by value in the asset data; preselection happens only
        // when both the province and a city within it are found, otherwise the picker opens at its
        // default position.
        if (province.isNotEmpty() && city.isNotEmpty()) {
            var op1 = -1
            var op2 = -1
            options1Items.forEachIndexed { index1, areaBean ->
                if (province == areaBean.name) {
                    op1 = index1

                    areaBean.cityList!!.forEachIndexed { index2, cityBean ->
                        if (city == cityBean.name) {
                            op2 = index2
                        }
                    }
                }
            }
            if (op1 >= 0 && op2 >= 0) {
                pvOptions.setSelectOptions(op1, op2)
            }
        }

        pvOptions.show()
    }

    /**
     * Set only after both lists are fully built, so initJsonData does not run twice and append
     * duplicate entries.
     */
    private var isLoaded = false

    private fun initJsonData() {
        // Reads the whole bundled asset as text and closes the stream through use; the content
        // must be a JSON array of province objects that Gson maps to AreaBean.
        val jsonData: String = getAssets().open("province.json").bufferedReader().use { it.readText() }
        Lu.i("jsonData: $jsonData")
        val jsonArray = JSONArray(jsonData)
        (0 until jsonArray.length()).forEach {
            val jsonObject = jsonArray.optJSONObject(it)
            val areaBean = Gson().fromJson(jsonObject.toString(), AreaBean::class.java)
            options1Items.add(areaBean)
        }

        // Second pass derives the city-name column from each AreaBean's cityList, keeping the same
        // index order as options1Items so picker indexes line up.
        options1Items.forEach {
            options2Items.add(it.cityList!!.map { it.name } as ArrayList<String>)
        }
        isLoaded = true
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_tag
    }
}
