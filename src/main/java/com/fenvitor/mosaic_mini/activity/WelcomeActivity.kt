/*
 * Shows a two-page swipeable introduction. When the start control on the second page is tapped, it
 * opens MainActivity and closes itself. onCreate inflates both pages once into mViews, and the
 * inner adapter hands those same View instances to the ViewPager by position. The circle indicator
 * follows the pager.
 */
package com.fenvitor.mosaic_mini.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.model.indicator.CirclePageIndicator

class WelcomeActivity : AppCompatActivity(), View.OnClickListener {
    var mViews: MutableList<View> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        val viewFirst = View.inflate(this, R.layout.guide_1, null)
        val viewSecond = View.inflate(this, R.layout.guide_2, null)
        mViews.add(viewFirst)
        mViews.add(viewSecond)
        // Only the second page has the start control, and the listener is this activity, whose
        // onClick dispatches on the view id.
        viewSecond.findViewById<View>(R.id.guide_start).setOnClickListener(this)
        val pager = findViewById<ViewPager>(R.id.viewpager)
        pager.adapter = GuidePagerAdapter()
        pager.currentItem = 0
        val indicator = findViewById<CirclePageIndicator>(R.id.indicator)
        indicator.setViewPager(pager)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.guide_start -> {
                startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
                // finish takes the welcome screen off the back stack, so Back from MainActivity
                // does not return here.
                finish()
            }
        }
    }

    private inner class GuidePagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return mViews.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The same stored view is attached each time, so destroyItem must have detached it
            // first, because a View with a parent cannot be added again.
            container.addView(mViews[position], 0)
            return mViews[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(mViews[position])
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough to match them.
            return view === `object`
        }
    }

}
