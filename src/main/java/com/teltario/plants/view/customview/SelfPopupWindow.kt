/*
 * Shows a full-width popup below an anchor view as soon as the popup is constructed, with an
 * enter/exit animation style.
 */
package com.teltario.plants.view.customview

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import com.teltario.plants.R

//实现带有动画的popuwindow
class SelfPopupWindow(parent:View, content:View): PopupWindow() {
    /**
     * The popup is shown from inside the constructor, so callers don't call a show method
     * themselves.
     */
    init {
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED;
        width = ViewGroup.LayoutParams.MATCH_PARENT;
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        isFocusable = true;
        isOutsideTouchable = true;
        setContentView(content);
        setBackgroundDrawable(ColorDrawable());
        showAsDropDown(parent);
        animationStyle = R.style.popwin_anim_style;
        // Applies the animation style, set after showing, to the popup that is already on screen.
        update();
    }
    override fun showAsDropDown(anchor: View) {
        if (Build.VERSION.SDK_INT >= 24) {
            var rect=Rect()
            anchor.getGlobalVisibleRect(rect);
            // The height runs from the anchor's bottom to the screen bottom; e.g. 1920 − 400 =
            // 1520 px.
            height = anchor.resources.displayMetrics.heightPixels - rect.bottom;
        }
        super.showAsDropDown(anchor);
    }
}
