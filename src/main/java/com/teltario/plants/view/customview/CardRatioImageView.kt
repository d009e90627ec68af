/*
 * Draws an image view's drawable center-cropped into a rounded rectangle and can size itself from
 * a fixed ratio. The constructor reads radii and ratio from styled attributes into rids and ratio.
 * onMeasure derives the missing dimension from ratio. onSizeChanged sets rectF, and onDraw needs
 * it before it can run. On every draw, setUpShader turns the drawable into a bitmap shader on
 * bmpPaint, and the path filled with that paint clips the image to the rounded corners.
 */
package com.teltario.plants.view.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.View
import com.teltario.plants.R

//实现指定宽高比ImageView.
//注：请勿手动由wrap_content或者未设定具体数值或比率的地方来设定宽高比率，
// 这样系统无法判断如何设定尺寸
class CardRatioImageView : AppCompatImageView {
    /**
     * Set only in onSizeChanged; onDraw would throw on an uninitialized lateinit if it ran before
     * the first size change.
     */
    private lateinit var rectF: RectF
    //实现不同边的不同角的圆角大小定制
    private var rids = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    //实现4个角都是统一大小的圆角
    private var mRadius = 0f
    private var ratio: Float = 0f//自定义的宽高或高宽比率
    private lateinit var bmpPaint: Paint

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        //双重定制圆角说明：
        //1，如果设置的统一圆角大小和定制的各个角具体数值同时存在，
        //   则优先使用定制的各个角具体大小；
        //2，各个角上的圆角大小定制为0，表示这个角使用统一的圆角大小。
        val ta = context.obtainStyledAttributes(attrs, R.styleable.CardRatioImageView)
        //初始化统一的圆角大小
        mRadius = ta.getDimension(R.styleable.CardRatioImageView_crivRadius, 0f)
        //设置4个角都是统一大小的圆角
        rids = floatArrayOf(mRadius, mRadius, mRadius, mRadius,
                mRadius, mRadius, mRadius, mRadius)

        //顶部左、右的圆角大小
        val topLeftRadius = ta.getDimension(R.styleable.CardRatioImageView_crivRadiusTopLeft, 0f)
        val topRightRadius = ta.getDimension(R.styleable.CardRatioImageView_crivRadiusTopRight, 0f)
        //底部左、右的圆角大小
        val bottomLeftRadius = ta.getDimension(R.styleable.CardRatioImageView_crivRadiusBottomLeft, 0f)
        val bottomRightRadius = ta.getDimension(R.styleable.CardRatioImageView_crivRadiusBottomRight, 0f)

        //设定不同边，不同角的圆角大小
        val cornerRids = floatArrayOf(topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius)
        // Each nonzero per-corner value replaces the uniform radius at the same index; e.g. radius
        // 8 with top-left 16 gives 16,16 followed by six 8s.
        var j = 0
        for (i in cornerRids) {
            //各个角上具体定制的圆角大小将优先取代统一的圆角大小
            if (i != 0f) {
                rids[j] = i
            }
            j++
        }
        //自定义的宽高或高宽比例
        ratio = ta.getFloat(R.styleable.CardRatioImageView_crivRatio, 0f)
        bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        bmpPaint.style = Paint.Style.FILL
        bmpPaint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //解析出来普通宽高的开发者设定值
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val wMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        val hMode = View.MeasureSpec.getMode(heightMeasureSpec)

        // Ratio is width divided by height: with ratio 1.5, an exact width of 300 gives height
        // 200, and an exact height of 200 gives width 300.
        var finalHeightMeasureSpec = heightMeasureSpec
        var finalWidthMeasureSpec = widthMeasureSpec
        when {
            //如果宽度确定了，且高度未确定，则按确定的宽度来计算高度
            wMode == View.MeasureSpec.EXACTLY && hMode != View.MeasureSpec.EXACTLY && ratio != 0f ->
                finalHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec((w / ratio).toInt(), View.MeasureSpec.EXACTLY)
            //如果高度确定了，且宽度未确定，则按确定的高度来计算宽度
            wMode != View.MeasureSpec.EXACTLY && hMode == View.MeasureSpec.EXACTLY && ratio != 0f ->
                finalWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec((h * ratio).toInt(), View.MeasureSpec.EXACTLY)
            // Reached when a nonzero ratio meets both or neither dimension exact, so no side can
            // be derived.
            ratio != 0f -> {
                throw RuntimeException("无法设定宽高比")
            }
            else -> {
                // With ratio 0 both sides take their given sizes as exact values.
                finalHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
                finalWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY)
            }
        }
        setMeasuredDimension(finalWidthMeasureSpec, finalHeightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        if (drawable == null) {
            return
        }
        // The shader is rebuilt on every draw, so drawable or size changes apply without extra
        // invalidation logic.
        setUpShader()
        val path = Path()
        // rids holds x,y radius pairs for four corners, the layout Path.addRoundRect expects.
        path.addRoundRect(rectF, rids, Path.Direction.CW)
        canvas.drawPath(path, bmpPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
    }

    fun setRatio(ratio: Float) {
        this.ratio = ratio
    }

    private fun setUpShader() {
        val bmp = getBitmapFromDrawable(drawable)
        if (bmp != null) {
            //创建着色器
            val mBitmapShader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            //对图像放大的比率：viewWidth / bWidth;
            //注意，计算比率时精度控制，建议1.0f * viewWidth / bWidth
            val widthFactor = 1.0f * width / bmp.width
            val heightFactor = 1.0f * height / bmp.height
            // Taking the larger factor covers the whole view and crops the overflow; e.g. view
            // 200x100 with a 100x100 bitmap gives factors 2 and 1, scale 2, a 200x200 image.
            val scale = Math.max(widthFactor, heightFactor)
            //按圆心放大图像到背景
            val matrix = Matrix()
            matrix.setScale(scale, scale)
            // Centering offsets split the overflow evenly; in that example the translation is (0,
            // -50), trimming 50 pixels top and bottom.
            matrix.postTranslate((width - bmp.width * scale) / 2,
                    (height - bmp.height * scale) / 2)

            mBitmapShader.setLocalMatrix(matrix)
            // If the bitmap is null, this is skipped and the paint keeps whatever shader it had
            // before.
            bmpPaint.shader = mBitmapShader
        }
    }

    private fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        }

        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        var bitmap: Bitmap? = null
        try {
            val created: Bitmap
            if (drawable is ColorDrawable)
                // A ColorDrawable reports no intrinsic size, so a small fixed bitmap is used; the
                // color fills it uniformly and scaling keeps it solid.
                created = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
            else if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0)
                // A shape drawable reports no intrinsic size either; it is drawn at the view's size.
                created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            else
                created = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(created)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap = created
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }
}
