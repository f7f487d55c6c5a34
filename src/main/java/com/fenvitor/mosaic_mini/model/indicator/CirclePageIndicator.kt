/*
 * Acts as the bound pager's page-change listener as well as drawing its dots. The drawing depends
 * only on mCurrentPage and on the adapter count, which is read again on every draw. setViewPager,
 * setCurrentItem and onPageSelected are what change mCurrentPage, and each calls invalidate
 * afterwards. Scroll and scroll-state callbacks change nothing here and are only passed on.
 */
package com.fenvitor.mosaic_mini.model.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * Draws a dot per page of the bound ViewPager in a centred row, the current page's dot filled and
 * the others as rings. Page changes are forwarded to the listener set with setOnPageChangeListener.
 */
class CirclePageIndicator : View, PageIndicator {
    private var mViewPager: ViewPager? = null
    private var mListener: ViewPager.OnPageChangeListener? = null
    private var mCurrentPage = 0
    /**
     * The radius is 4 dp in pixels: at density 2.0 it is 8 px.
     */
    private val mRadius = 4 * resources.displayMetrics.density
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        mPaint.color = Color.GRAY
        // The ring's line is 1 dp wide, and onMeasure also counts it in the height.
        mPaint.strokeWidth = resources.displayMetrics.density
    }

    override fun setViewPager(view: ViewPager) {
        mViewPager = view
        // Registering this view with the pager is what makes swipes reach onPageSelected and move
        // the filled dot.
        view.addOnPageChangeListener(this)
        mCurrentPage = view.currentItem
        invalidate()
    }

    override fun setViewPager(view: ViewPager, initialPosition: Int) {
        setViewPager(view)
        setCurrentItem(initialPosition)
    }

    override fun setCurrentItem(item: Int) {
        // Throws if called before setViewPager, because mViewPager is still null then.
        mViewPager!!.currentItem = item
        mCurrentPage = item
        invalidate()
    }

    override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        mListener = listener
    }

    override fun notifyDataSetChanged() {
        invalidate()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        mListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        mCurrentPage = position
        invalidate()
        mListener?.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        mListener?.onPageScrollStateChanged(state)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // wrap_content height is just the dots, their ring and the padding.
        val height = (2 * mRadius + 2 * mPaint.strokeWidth).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no pager or no adapter the count is 0, so no dot is drawn.
        val count = mViewPager?.adapter?.count ?: 0
        // Dot centres are three radii apart.
        val gap = 3 * mRadius
        // Centres the row. For 3 pages, radius 8 and width 200, gap is 24 and left = (200 − 48) /
        // 2 = 76, so the dots sit at 76, 100 and 124.
        val left = (width - gap * (count - 1)) / 2
        // The vertical centre of the area inside the top and bottom padding.
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            // mPaint is shared by all dots, so the style is set again for each one.
            mPaint.style = if (i == mCurrentPage) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(left + i * gap, y, mRadius, mPaint)
        }
    }
}
