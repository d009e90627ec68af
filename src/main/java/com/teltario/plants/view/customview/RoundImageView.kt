/*
 * Shows an image with its top two corners rounded and its bottom corners square, by clipping the
 * canvas to a rounded-rectangle path before the image view draws.
 */
package com.teltario.plants.view.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.util.TypedValue

import com.teltario.plants.base.MyApplication

class RoundImageView : AppCompatImageView {
    /**
     * Converted to pixels once, using the application's display metrics; e.g. at density 2.0 this
     * is 10 px.
     */
    private val mRadus = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, MyApplication.getInstance().resources.displayMetrics);//设置半径成员变量
    /**
     * Only the top-left and top-right radii are nonzero, so the bottom edge stays square.
     */
    private val rids = floatArrayOf(mRadus, mRadus, mRadus, mRadus, 0F, 0F, 0F, 0F);//数组顺序：左上角的x,y、右上角的、右下角的、左下角的

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        val path = Path();//创建路径
        path.addRoundRect(RectF(0F, 0F, width.toFloat(), height.toFloat()), rids, Path.Direction.CW);//添加圆角矩形路径，Path.Direction.CW:顺时针
        // The path is rebuilt from the current width and height on every draw, so the clip follows
        // resizes.
        canvas.clipPath(path);//以上面设置的path设置画布裁减区域
        // This must run after clipPath; otherwise the image would be drawn without the clip.
        super.onDraw(canvas);
    }
}
