/*
 * Shows a short toast; Toast needs a thread with a Looper.
 */
package com.teltario.plants.utils

import android.content.Context
import android.widget.Toast

object Tu {

    @JvmStatic
    fun showShort(context: Context, text: CharSequence) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
