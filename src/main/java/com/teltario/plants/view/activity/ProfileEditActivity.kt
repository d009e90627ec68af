/*
 * Loads the signed-in user's profile by token, lets the user edit the nickname, choose a gender
 * and pick a new avatar, then uploads the changes as a multipart form. refreshData fills info, sex
 * and the form from the server. The click handlers change sex and avatarPath. Save compares those
 * against info, so it does nothing until the load has succeeded. After a successful save, an RxBus
 * RefreshPage("profile", 0, 0) event is sent and the screen closes.
 */
package com.teltario.plants.view.activity

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.teltario.plants.R
import com.teltario.plants.api.ApiManager
import com.teltario.plants.base.BaseActivity
import com.teltario.plants.base.BaseObserver
import com.teltario.plants.data.Common
import com.teltario.plants.data.RefreshPage
import com.teltario.plants.data.Rp
import com.teltario.plants.utils.RxBus
import com.teltario.plants.utils.SPUtils
import com.teltario.plants.utils.Tu
import com.yanzhenjie.album.Action
import com.yanzhenjie.album.Album
import com.yanzhenjie.album.AlbumFile
import com.yanzhenjie.album.api.widget.Widget
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.wasabeef.glide.transformations.CropCircleTransformation
import jp.wasabeef.glide.transformations.CropSquareTransformation
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class ProfileEditActivity : BaseActivity() {

    /**
     * The profile as last loaded; save uses it as the baseline for detecting changes.
     */
    private var info: Common? = null
    /**
     * Gender as currently chosen on the form: 1 for man, 2 for woman, matching the two click
     * handlers.
     */
    private var sex = 1
    /**
     * Local path of a newly picked avatar; the empty string means no new image was chosen.
     */
    private var avatarPath = ""


    override fun initData() {}

    override fun setLayoutId(): Int {
        return R.layout.activity_profile_edit
    }

    /**
     * Sets up the title bar and shows the right-hand text as the save button.
     */
    override fun initView() {
        findViewById<TextView>(R.id.tv_center).setText("个人资料")
        findViewById<ImageView>(R.id.iv_left).setImageResource(R.mipmap.ic_arrow_back)
        findViewById<TextView>(R.id.tv_right).setText("保存")
        findViewById<TextView>(R.id.tv_right).setVisibility(View.VISIBLE)
    }

    override fun initEvent() {
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            var name = findViewById<EditText>(R.id.et_act_profile_edit_name).getText()
                .toString().trim()
            // Compares the form with the profile loaded in refreshData; info is null until that
            // load succeeds, and save does nothing until then. A new avatar is detected only by
            // avatarPath being non-empty.
            if (info == null) return@setOnClickListener
            // The name is trimmed before this check, so "Ann " still counts as unchanged when the
            // loaded name is "Ann" and gender and avatar were not touched.
            if (sex == info!!.gender && avatarPath == "" && name == info!!.name) {
                Tu.showShort(getActivity(), "个人资料未变更")
                return@setOnClickListener
            }
            // A name of only spaces trims to empty and is rejected here.
            if (name.isEmpty()) {
                Tu.showShort(getActivity(), "昵称不能为空")
                return@setOnClickListener
            }
            // Text fields go into a name-to-body map, while the optional image file goes into a
            // separate list of parts.
            val param = mutableMapOf<String, RequestBody>()
            val parts = ArrayList<MultipartBody.Part>()
            param.put(
                "uToken",
                RequestBody.create(MediaType.parse("multipart/form-data"), SPUtils.getToken(getActivity()))
            )
            param.put(
                "type",
                RequestBody.create(MediaType.parse("multipart/form-data"), "push_user_info")
            )
            param.put("name", RequestBody.create(MediaType.parse("multipart/form-data"), name))
            param.put(
                "gender",
                RequestBody.create(MediaType.parse("multipart/form-data"), sex.toString())
            )
            // The image is sent under the field "imgFile" with the file's own name, and only when
            // a new avatar was picked.
            if (avatarPath.isNotEmpty()) {
                val f = File(avatarPath);
                val part = MultipartBody.Part.createFormData(
                    "imgFile", f.name,

                    RequestBody.create(MediaType.parse("multipart/form-data"), f)
                )

                parts.add(part)
            }
            // The request runs on the IO scheduler and its result arrives on the main thread, so
            // the toast and finish can touch the UI.
            ApiManager.getInstance().getService().updateUser(param, parts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Rp<Common>>(getActivity()) {
                    override fun onResponse(t: Rp<Common>, code: Int) {
                        // A nonzero code shows the server's error text and keeps the screen open
                        // for another try.
                        if (code != 0) {
                            Tu.showShort(getActivity(), t.err!!)
                            return
                        }
                        Tu.showShort(getActivity(), "保存成功")
                        // Other subscribers are told to reload the profile before this screen
                        // closes.
                        RxBus.getInstance().send(RefreshPage("profile", 0, 0))
                        finish()
                    }
                })
        }
        // Changes only the form state; nothing is sent until save.
        findViewById<RelativeLayout>(R.id.rl_act_profile_edit_man).setOnClickListener {
            sex = 1
            setSex()
        }
        findViewById<RelativeLayout>(R.id.rl_act_profile_edit_women).setOnClickListener {
            sex = 2
            setSex()
        }
        // Opens a single-choice picker with camera capture in three columns, themed in the app
        // colour.
        findViewById<ImageView>(R.id.iv_act_profile_edit_avatar).setOnClickListener {
            Album.image(this)
                .singleChoice()
                .widget(
                    Widget.newDarkBuilder(getActivity())
                        .toolBarColor(ContextCompat.getColor(getActivity(), R.color.colorTheme))
                        .statusBarColor(ContextCompat.getColor(getActivity(), R.color.colorTheme))
                        .title("选择图片")
                        .build()
                )
                .camera(true)
                .columnCount(3)
                .onResult(Action<java.util.ArrayList<AlbumFile>> {
                    // With single choice, the first entry is the picked file. The image is
                    // previewed square-cropped and then circle-cropped, but it is uploaded only on
                    // save.
                    avatarPath = it.get(0).getPath()
                    Glide.with(getActivity())
                        .load(avatarPath)
                        .placeholder(R.mipmap.ic_avatar_default)
                        .error(R.mipmap.ic_avatar_default)
                        .bitmapTransform(CropSquareTransformation(getActivity()),CropCircleTransformation(getActivity()))
                        .crossFade()
                        .into(findViewById<ImageView>(R.id.iv_act_profile_edit_avatar))
                })
                .onCancel(Action<String> {
                })
                .start()
        }
    }

    /**
     * The srl argument is not used. The profile is fetched with type "get_user_info" and the
     * stored token.
     */
    override fun refreshData(srl: Int) {
        ApiManager.getInstance().getService().user(
            mutableMapOf<String, String>().apply {
                put("type", "get_user_info")
                put("uToken", SPUtils.getToken(getActivity()))
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : BaseObserver<Rp<Common>>(getActivity()) {
                override fun onResponse(t: Rp<Common>, code: Int) {
                    if (code != 0) {
                        Tu.showShort(getActivity(), t.err!!)
                        return
                    }
                    info = t.data!!
                    // Copying the server gender into sex makes the save check start out equal, so
                    // only a real change counts.
                    sex = info!!.gender
                    setSex()
                    findViewById<TextView>(R.id.tv_act_profile_edit_phone).setText(info!!.phone)
                    // A null name leaves the field empty.
                    findViewById<EditText>(R.id.et_act_profile_edit_name).setText(info!!.name)
                    // Shows the server avatar, with the default image used while loading and on
                    // failure.
                    Glide.with(getActivity())
                        .load(t.data!!.img)
                        .placeholder(R.mipmap.ic_avatar_default)
                        .error(R.mipmap.ic_avatar_default)
                        .bitmapTransform(CropSquareTransformation(getActivity()),CropCircleTransformation(getActivity()))
                        .crossFade()
                        .into(findViewById<ImageView>(R.id.iv_act_profile_edit_avatar))
                }
            })
    }

    /**
     * Any value other than 1 shows the woman mark; for example, a loaded gender of 0 shows as
     * woman.
     */
    private fun setSex() {
        if (sex == 1) {
            findViewById<ImageView>(R.id.iv_act_profile_edit_man).setVisibility(View.VISIBLE)
            findViewById<ImageView>(R.id.iv_act_profile_edit_women).setVisibility(View.INVISIBLE)
        } else {
            findViewById<ImageView>(R.id.iv_act_profile_edit_man).setVisibility(View.INVISIBLE)
            findViewById<ImageView>(R.id.iv_act_profile_edit_women).setVisibility(View.VISIBLE)
        }
    }
}
