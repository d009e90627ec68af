/*
 * Shows an image with its top corners rounded by 10dp and its bottom corners square, by clipping
 * the canvas before the image view draws.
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

class ShareImageView : AppCompatImageView {
    /**
     * At density 3.0, for example, this gives a 30 px radius.
     */
    private val mRadus = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, MyApplication.getInstance().resources.displayMetrics);//设置半径成员变量
    /**
     * Only the two top corners get radii.
     */
    private val rids = floatArrayOf(mRadus, mRadus, mRadus, mRadus, 0F, 0F, 0F, 0F);//数组顺序：左上角的x,y、右上角的、右下角的、左下角的

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    override fun onDraw(canvas: Canvas) {
        val path = Path();//创建路径
        // The path is rebuilt at the current size on each draw.
        path.addRoundRect(RectF(0F, 0F, width.toFloat(), height.toFloat()), rids, Path.Direction.CW);//添加圆角矩形路径，Path.Direction.CW:顺时针
        canvas.clipPath(path);//以上面设置的path设置画布裁减区域
        // This draws after the clip, so the image stays inside the rounded shape.
        super.onDraw(canvas);
    }
}
