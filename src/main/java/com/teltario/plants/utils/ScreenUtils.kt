/*
 * Sizes come from display metrics; dpToPixel uses the system density and rounds to nearest, so 10
 * dp at density 2.75 gives 28 px.
 */
package com.teltario.plants.utils

import android.content.Context
import android.content.res.Resources

object ScreenUtils {

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    @JvmStatic
    fun dpToPixel(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
