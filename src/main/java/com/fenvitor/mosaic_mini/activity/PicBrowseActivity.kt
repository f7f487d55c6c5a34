/*
 * Shows a full-screen, swipeable gallery of images whose locations and names arrive as intent
 * extras. onCreate builds the shared load options and inflater before attaching the adapter,
 * because the adapter uses both whenever it creates a page. Each page inflates a zoomable
 * PhotoView and loads its image through Universal Image Loader, showing a spinner while the load
 * runs. The page-change listener keeps the "n / total" index and file-name header in step with the
 * visible page.
 */
package com.fenvitor.mosaic_mini.activity

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.fenvitor.mosaic_mini.R

import uk.co.senab.photoview.PhotoView

class PicBrowseActivity : AppCompatActivity() {

    private var mOptions: DisplayImageOptions? = null                   // 图片显示选项

    private lateinit var mPicUrls: MutableList<String>                      // 文件路径List
    private lateinit var mPicNames: MutableList<String>                     // 图片名称List

    private lateinit var tv_index: TextView                             // 索引
    private lateinit var tv_name: TextView                              // 文件名
    private var isLocal = false                                         // 是否是本地文件

    private lateinit var mViewPager: ViewPager
    private var mInflater: LayoutInflater? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // This must run before setContentView, because window features can only be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picbrowse)

        mInflater = LayoutInflater.from(this)

        // resetViewBeforeLoading clears a reused page so the previous image does not show. RGB_565
        // uses 2 bytes per pixel instead of 4. Empty or failed URIs show the broken-picture icon.
        mOptions = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_picture_broken)
                .showImageOnFail(R.mipmap.ic_picture_broken)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(FadeInBitmapDisplayer(300))
                .build()

        // Both lists are required. mPicNames must have an entry for every index of mPicUrls,
        // because setTile reads names by page position.
        mPicUrls = intent.getStringArrayListExtra(KEY_LIST_URL)
        mPicNames = intent.getStringArrayListExtra(KEY_LIST_NAME)
        val startIndex = intent.getIntExtra(KEY_INDEX, 0)
        isLocal = intent.getBooleanExtra(KEY_LOCAL, false)

        tv_index = findViewById(R.id.index)
        tv_name = findViewById(R.id.name)




        mViewPager = findViewById(R.id.viewPager)
        mViewPager.adapter = MyPagerAdapter()
        mViewPager.setOnPageChangeListener(MyOnPageChangeListener())
        // The header for startIndex is filled in directly below rather than left to the page
        // listener.
        mViewPager.currentItem = startIndex

        // 设置头部信息
        setTile(startIndex)

    }

    /**
     * Example: position 2 of 5 shows "3 / 5". For the name "a/b/c.jpg", lastIndexOf gives 3, so
     * the text starts at 4: "c.jpg". A name without "/" gives -1 + 1 = 0, so the whole name is
     * shown.
     */
    private fun setTile(position: Int) {
        tv_index.text = (position + 1).toString() + " / " + mPicUrls.size
        val name = mPicNames[position]
        val index = name.lastIndexOf("/") + 1
        tv_name.text = name.substring(index)
    }

    inner class MyPagerAdapter : PagerAdapter() {

        /**
         * obj is the view that instantiateItem returned, so it is removed directly.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * The view is inflated without attaching it, then added to the container. It is also
         * returned as the page's key, which isViewFromObject checks by equality.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = mInflater!!.inflate(R.layout.atom_img_pager, container, false)!!
            val image = view.findViewById<PhotoView>(R.id.image)
            val loading = view.findViewById<ProgressBar>(R.id.loading)

            val url = if (isLocal) "file://" + mPicUrls[position] else mPicUrls[position]

            ImageLoader.getInstance().displayImage(url, image, mOptions, object : SimpleImageLoadingListener() {
                override fun onLoadingStarted(imageUri: String?, view: View?) {
                    loading.visibility = View.VISIBLE
                }

                override fun onLoadingFailed(imageUri: String, view: View, failReason: FailReason) {
                    var message: String? = null
                    // Each known failure type gets its own message. Any other type falls through
                    // to "NPE".
                    when (failReason.type) {
                        FailReason.FailType.IO_ERROR -> message = "Input/Output error"
                        FailReason.FailType.DECODING_ERROR -> message = "Image can't be decoded"
                        FailReason.FailType.NETWORK_DENIED -> message = "Downloads are denied"
                        FailReason.FailType.OUT_OF_MEMORY -> message = "Out Of Memory error"
                        FailReason.FailType.UNKNOWN -> message = "Unknown error"
                        else -> message = "NPE"
                    }
                    Toast.makeText(view.context, message, Toast.LENGTH_SHORT).show()


                    // The spinner is hidden on failure as well as on success, so it never stays
                    // visible after a load ends.
                    loading.visibility = View.GONE
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    loading.visibility = View.GONE
                }
            })
            container.addView(view, 0)
            return view
        }

        /**
         * The page count comes from mPicUrls alone.
         */
        override fun getCount(): Int {
            return mPicUrls.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        /**
         * Returning null, together with the empty restoreState, means the pager keeps no adapter
         * state across recreation.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        }
    }

    inner class MyOnPageChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageSelected(position: Int) {
            setTile(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
    }


    /**
     * These keys are the intent-extra names that callers use to start this activity. The private
     * setters leave them read-only outside.
     */
    companion object {

        var KEY_LIST_URL = "list_url"
            private set
        var KEY_LIST_NAME = "list_name"
            private set
        var KEY_LOCAL = "local"
            private set
        var KEY_INDEX = "index"
            private set

        var ACTION_AUTO = "auto"
            private set
    }

}
