/*
 * Shows two kinds of popup over an Activity, each sized to the full screen width and a third of
 * its height. Each builder inflates a layout and wires a confirm view, which runs the caller's
 * listener and then dismisses, and a cancel view, which only dismisses. It then dims the activity
 * window to half alpha. A dismiss listener restores full alpha, so every way of closing the popup
 * undoes the dim. The logout popup sits at the bottom. The update dialog takes its captions from
 * the caller and sits near the centre.
 */
package com.teltario.plants.utils

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.teltario.plants.R

/**
 * 控件弹出框
 */

object PopupUtils {



    fun showPopupLogout(mContext: Activity,subListener:
        View.OnClickListener) {
        val view = View.inflate(mContext, R.layout.popup_window_logout, null)
        val tvLogout = view.findViewById<TextView>(R.id.tv_pop_logout)
        val tvCancel = view.findViewById<TextView>(R.id.tv_pop_logout_cancel)

        val screenWidth = ScreenUtils.getScreenWidth(mContext)
        // Integer math: a 1920 px screen gives 640 px.
        val screenHeight = ScreenUtils.getScreenHeight(mContext) * 1 / 3
        val window = PopupWindow(view, screenWidth, screenHeight)
        // Focus plus outside-touchable lets a tap outside or the back key close the popup, which
        // still runs the dismiss listener.
        window.isFocusable = true
        window.isOutsideTouchable = true
        // The caller's listener runs before dismiss, so the dim is lifted only after the callback
        // returns.
        tvLogout.setOnClickListener({view ->
            subListener.onClick(view)
            window.dismiss()
        })

        tvCancel.setOnClickListener { _ ->
            window.dismiss()
        }
        window.setOnDismissListener {
            val lp = mContext.window.attributes
            lp.alpha = 1f
            mContext.window.attributes = lp
        }
        // The attributes must be assigned back to the window for the alpha change to take effect.
        val lp = mContext.window.attributes
        lp.alpha = 0.5f
        mContext.window.attributes = lp

        window.showAtLocation(view, Gravity.BOTTOM, 0, 0)
    }

    fun showPopupWindowUpdate(mContext: Activity, title: String,
                                    sub: String,cancle: String,subListener:
                                        View.OnClickListener) {
        val view = View.inflate(mContext, R.layout.popup_window_dialog_small, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_pop_dialog_title)
        val tvSub = view.findViewById<TextView>(R.id.tv_pop_dialog_sub)
        val tvCancel = view.findViewById<TextView>(R.id.tv_pop_dialog_cancel)

        tvTitle.text = title
        tvSub.text = sub
        // The cancel caption comes from the caller, while the confirm view's text is the sub
        // argument.
        tvCancel.text = cancle

        val screenWidth = ScreenUtils.getScreenWidth(mContext)
        val screenHeight = ScreenUtils.getScreenHeight(mContext) * 1 / 3
        val window = PopupWindow(view, screenWidth, screenHeight)
        window.isFocusable = true
        window.isOutsideTouchable = true
        // Same confirm order as the logout popup: callback first, then dismiss and restore alpha.
        tvSub.setOnClickListener({view ->
            subListener.onClick(view)
            window.dismiss()
        })

        tvCancel.setOnClickListener { _ ->
            window.dismiss()
        }
        window.setOnDismissListener {
            val lp = mContext.window.attributes
            lp.alpha = 1f
            mContext.window.attributes = lp
        }
        val lp = mContext.window.attributes
        lp.alpha = 0.5f
        mContext.window.attributes = lp

        // With CENTER gravity, the y offset of minus ScreenUtils.dpToPixel(20) moves the dialog up
        // from the exact centre.
        window.showAtLocation(view, Gravity.CENTER, 0, -ScreenUtils.dpToPixel(20))
    }

}
