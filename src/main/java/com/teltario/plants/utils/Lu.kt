/*
 * Gates Android logcat output behind one isDebug switch, which starts false, so every call is
 * silent until it is set. The one-argument methods log under a fixed tag and prefix the message
 * with the simple name of the calling class, found from the stack. The two-argument methods pass
 * the caller's own tag and message through unchanged.
 */
package com.teltario.plants.utils

import android.util.Log

object Lu {
    private var TAG = "jiew"

    // 控制logCat信息开关
    var isDebug: Boolean = false

    //得到类名
    private val className: String
        get() {
            val stacks = Exception().stackTrace
            // Frame 0 is this getter and frame 1 is the Lu logging method, so index 2 is whoever
            // called i/d/e/v; reading className from any other depth would name the wrong class.
            val stack = stacks[2]
            val className = stack.className
            // Keeps only the part after the last dot, e.g. "com.teltario.plants.MainActivity" becomes
            // "MainActivity".
            return className.substring(className.lastIndexOf(".") + 1, className.length)
        }


    @JvmStatic
    fun i(msg: String) {
        if (isDebug) {
            // Output looks like "MainActivity ==> msg" under the fixed tag.
            Log.i(TAG, className + " ==> " + msg)
        }
    }

    @JvmStatic
    fun d(msg: String) {
        if (isDebug) {
            Log.d(TAG, className + " ==> " + msg)
        }
    }

    @JvmStatic
    fun e(msg: String) {
        if (isDebug) {
            Log.e(TAG, className + " ==> " + msg)
        }
    }

    @JvmStatic
    fun v(msg: String) {
        if (isDebug) {
            Log.v(TAG, className + " ==> " + msg)
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (isDebug) {
            Log.i(tag, msg)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (isDebug) {
            Log.d(tag, msg)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        if (isDebug) {
            Log.e(tag, msg)
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        if (isDebug) {
            Log.v(tag, msg)
        }
    }

}
