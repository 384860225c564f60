package com.cyrovan.lyricalVideoMaker.Edata.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that draws its text with a dark outline, so it stays readable on any background.
 */
class TextViewOutline @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val outlineWidth = OUTLINE_DP * resources.displayMetrics.density
    private var drawingOutline = false

    /**
     * The colour swaps in onDraw would otherwise ask for another draw each time.
     */
    override fun invalidate() {
        if (!drawingOutline) super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val fillColors = textColors
        drawingOutline = true
        setTextColor(OUTLINE_COLOR)
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = outlineWidth
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        setTextColor(fillColors)
        drawingOutline = false
        super.onDraw(canvas)
    }

    companion object {
        private const val OUTLINE_DP = 2f
        private const val OUTLINE_COLOR = Color.BLACK
    }
}
