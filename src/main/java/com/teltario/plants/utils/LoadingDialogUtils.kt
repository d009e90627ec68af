/*
 * Builds a modal loading Dialog that shows a spinning image. It inflates the progress layout,
 * starts the animation on its ImageView, then sets the layout as the dialog content filling the
 * window.
 */
package com.teltario.plants.utils

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout

import com.teltario.plants.R

object LoadingDialogUtils {
    /**
     * 得到自定义的progressDialog
     */
    fun createLoadingDialog(context: Activity): Dialog {

        // Inflated with no parent, so the root's layout attributes are dropped; the size comes
        // from the params given to setContentView.
        val v = LayoutInflater.from(context).inflate(R.layout.progress_dialog_layout, null)// 加载布局
        val loadingLayout = v.findViewById<LinearLayout>(R.id.dialog_view)
        // 布局中的ImageView
        val loadingImage = v.findViewById<ImageView>(R.id.dialog_img)
        // 加载动画
        val loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation)
        // 使用ImageView显示动画
        loadingImage.startAnimation(loadingAnimation)

        val loadingDialog = Dialog(context, R.style.loading_dialog)// 创建自定义样式dialog
        loadingDialog.setCancelable(false)// 不可以用“返回键”取消
        loadingDialog.setContentView(
                loadingLayout,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        )// 设置布局
        // Returned unshown: the caller must show() it and later dismiss() it, since the back key
        // cannot close it.
        return loadingDialog
    }
}
