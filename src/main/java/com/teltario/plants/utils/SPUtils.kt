package com.teltario.plants.utils

import android.content.Context
import android.content.SharedPreferences

import com.teltario.plants.constant.Constant

/**
 * The login state kept in SharedPreferences. getTag is true while the user's tags are not set and
 * getStart while the splash has not yet been closed by loaded data.
 */
object SPUtils {
    private const val LOGIN = "login"
    private const val TOKEN = "token"
    private const val START = "start"
    private const val TAG = "tag"

    private fun sp(context: Context): SharedPreferences =
            context.getSharedPreferences(Constant.DEFAULT_SP_DATA, Context.MODE_PRIVATE)

    @JvmStatic
    fun getLogin(context: Context): Boolean = sp(context).getBoolean(LOGIN, false)

    @JvmStatic
    fun putLogin(context: Context) = sp(context).edit().putBoolean(LOGIN, true).apply()

    @JvmStatic
    fun getToken(context: Context): String = sp(context).getString(TOKEN, null) ?: ""

    @JvmStatic
    fun putToken(context: Context, token: String) = sp(context).edit().putString(TOKEN, token).apply()

    @JvmStatic
    fun getStart(context: Context): Boolean = !sp(context).getBoolean(START, false)

    @JvmStatic
    fun putStart(context: Context) = sp(context).edit().putBoolean(START, true).apply()

    @JvmStatic
    fun getTag(context: Context): Boolean = !sp(context).getBoolean(TAG, false)

    @JvmStatic
    fun putTag(context: Context) = sp(context).edit().putBoolean(TAG, true).apply()

    @JvmStatic
    fun logout(context: Context) = sp(context).edit().remove(LOGIN).remove(TOKEN).remove(TAG).apply()
}
