/*
 * Shows a swipeable full-screen gallery of images passed in through the launching Intent, with a
 * slide-in menu to save the current image, set it as wallpaper or collect it. onCreate copies the
 * serialized list into images, which ImagePagerAdapter reads for page count and content, while the
 * page listener keeps the page counter and collect state in step with ImageDao. The save,
 * wallpaper and collect actions each act on images[contentVp.currentItem] and log an EventTracker
 * event before doing their work. The enter transition is postponed until the pager has a primary
 * page, so the shared element can be matched by image URL, and onBackPressed hands the final page
 * index back to the caller.
 */
package cn.norvofen.mezitu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.app.SharedElementCallback
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import cn.norvofen.mezitu.ads2.InterstitialAds
import cn.norvofen.mezitu.transform.ImageSizeTransform
import cn.norvofen.mezitu.database.ImageDao
import cn.norvofen.mezitu.entity.Image
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.PermissionListener
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap

class DetailActivity : AppCompatActivity() {

    private lateinit var contentVp: ViewPager
    private lateinit var saveTv: View
    private lateinit var loadingTv: TextView
    private lateinit var collectTv: TextView
    private lateinit var menuLayout: View
    private lateinit var inAnim: Animation
    private lateinit var outAnim: Animation
    /**
     * Whether the menu was last told to slide in; toggleMenu flips it, and it starts false so the
     * delayed toggle at the end of onCreate slides the menu in.
     */
    private var menuVisible = false
    /**
     * Backs the pager and is filled once in onCreate, so a pager position indexes straight into
     * it.
     */
    private val images = ArrayList<Image>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content transitions must be requested before setContentView, and the feature exists only
        // from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        setContentView(R.layout.activity_detail)
        BarUtils.setStatusBarColor(this, Color.BLACK)
        initAdView()
        @Suppress("UNCHECKED_CAST")
        val data = intent.getSerializableExtra("data") as List<Image>
        // Defaults to the first page when the caller passes no index.
        val index = intent.getIntExtra("index", 0)
        images.addAll(data)

        contentVp = findViewById(R.id.content_vp)
        val imageAdapter = ImagePagerAdapter()
        contentVp.adapter = imageAdapter

        val pageTv = findViewById<TextView>(R.id.page_tv)

        saveTv = findViewById(R.id.save_tv)
        saveTv.setOnClickListener {
            // The guard keeps an empty list from being indexed at currentItem 0.
            if (images.isNotEmpty()) {
                val image = images[contentVp.currentItem]
                val values = LinkedHashMap<String, String>()
                values["album_url"] = image.albumUrl
                values["image_url"] = image.url
                EventTracker.logEvent(this@DetailActivity, EventTracker.saveImageKey, values, 1)
                // Saving waits for the storage permission; both URLs are passed on so the Glide
                // request can be rebuilt after the grant.
                saveWithPermission(image.url, image.albumUrl)
            }
        }

        val wallpaperTv = findViewById<View>(R.id.wallpaper_tv)
        wallpaperTv.setOnClickListener {
            val image = images[contentVp.currentItem]
            val values = LinkedHashMap<String, String>()
            values["album_url"] = image.albumUrl
            values["image_url"] = image.url
            EventTracker.logEvent(this@DetailActivity, EventTracker.setWallpaperKey, values, 1)
            setWallpaper(image.url, image.albumUrl)
        }

        collectTv = findViewById(R.id.collect_tv)
        // The tag holds whether the current image is collected. It starts from the opened image,
        // since the pager reports no selection for page 0, and onPageSelected refreshes it from
        // ImageDao by URL.
        collectTv.tag = images.getOrNull(index)?.let { ImageDao.countByUrl(it.url) > 0 } ?: false
        if (collectTv.tag as Boolean) collectTv.setText(R.string.collected)
        collectTv.setOnClickListener {
            val image = images[contentVp.currentItem]
            val values = LinkedHashMap<String, String>()
            values["album_url"] = image.albumUrl
            values["image_url"] = image.url
            // The last argument is 1 when an existing collection is being removed and 2 when one
            // is added, read from the tag before it flips.
            EventTracker.logEvent(this@DetailActivity, EventTracker.collectImageKey, values, if (collectTv.tag as Boolean) 1 else 2)
            if (collectTv.tag as Boolean) {
                ImageDao.delete(image)
                collectTv.setText(R.string.collect)
                collectTv.tag = false
            } else {
                // Keeps the id returned by insert on the Image object held in images.
                image.id = ImageDao.insert(image)
                ToastUtils.showShort(R.string.collect_success)
                collectTv.setText(R.string.collected)
                collectTv.tag = true
            }
        }

        loadingTv = findViewById(R.id.loading_tv)
        // Tracks the shown page so the shared element can be mapped back to its image
        var currentIndex = index
        contentVp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Recomputes the 1-based counter (position 2 of 10 images shows 3/10) and re-reads the
            // collect state from ImageDao, because it differs per image.
            override fun onPageSelected(position: Int) {
                pageTv.text = (position + 1).toString() + "/" + images.size
                val image = images[position]
                if (ImageDao.countByUrl(image.url) <= 0) {
                    collectTv.setText(R.string.collect)
                    collectTv.tag = false
                } else {
                    collectTv.setText(R.string.collected)
                    collectTv.tag = true
                }
                // Read by onMapSharedElements to pick the URL used as the shared element name.
                currentIndex = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        menuLayout = findViewById(R.id.menu_layout)
        inAnim = AnimationUtils.loadAnimation(this@DetailActivity, R.anim.menu_in)
        outAnim = AnimationUtils.loadAnimation(this@DetailActivity, R.anim.menu_out)
        // fillAfter keeps the menu at each animation's end position, because the animations alone
        // do not move the view.
        inAnim.fillAfter = true
        outAnim.fillAfter = true
        inAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // Undoes the GONE set by onCreate or by outAnim's end, so the menu can be seen
                // while it slides in.
                menuLayout.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation?) {

            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
        outAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // Once slid out, the menu is removed from layout and no longer takes taps.
                menuLayout.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })

        loadingTv.visibility = View.GONE
        contentVp.adapter?.notifyDataSetChanged()
        contentVp.currentItem = index
        // Covers index 0, where setting currentItem fires no onPageSelected, so the counter would
        // otherwise stay empty.
        pageTv.text = (index + 1).toString() + "/" + images.size
        menuLayout.visibility = View.GONE
        // The menu starts hidden and slides in after half a second through toggleMenu.
        menuLayout.postDelayed({
            toggleMenu()
        }, 500)

        setEnterSharedElementCallback(object : SharedElementCallback() {
            // Pairs the shared element name, which instantiateItem set to the image URL, with the
            // primary page's PhotoView, so the transition animates the page being shown rather
            // than the one first opened.
            override fun onMapSharedElements(names: List<String>?, sharedElements: MutableMap<String, View>?) {
                super.onMapSharedElements(names, sharedElements)
                val view = imageAdapter.currentView
                view?.findViewById<View>(R.id.content_iv)?.let {
                    sharedElements?.put(images[currentIndex].url, it)
                }
            }
        })
        // Waits until the pager has laid out its pages and setPrimaryItem has set currentView; the
        // 50 ms delay is a fixed wait, not a layout callback.
        ActivityCompat.postponeEnterTransition(this)
        menuLayout.postDelayed({
            supportStartPostponedEnterTransition()
        }, 50)
    }

    private fun initAdView() {
        val adView = findViewById<AdView>(R.id.adView)
        // When ads are off, the view is hidden and no request is made.
        if (!AppPrefs.isShowAd()) {
            adView.visibility = View.GONE
        } else {
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onBackPressed() {
        val data = Intent()
        // Returns the page shown on leaving so the caller can scroll to it;
        // supportFinishAfterTransition then plays the return using the mapping set in onCreate.
        data.putExtra("index", contentVp.currentItem)
        setResult(Activity.RESULT_OK, data)
        supportFinishAfterTransition()
    }

    private fun saveWithPermission(url: String, albumUrl: String) {
        // Request code 200 ties the callbacks to this request; each outcome is acted on only when
        // that code comes back.
        AndPermission.with(this@DetailActivity)
                .requestCode(200)
                .permission(*arrayOf(Permission.STORAGE))
                .callback(object : PermissionListener {
                    override fun onSucceed(requestCode: Int, grantedPermissions: MutableList<String>) {
                        if (requestCode == 200) {
                            saveImage(url, albumUrl)
                        }
                    }

                    override fun onFailed(requestCode: Int, deniedPermissions: MutableList<String>) {
                        if (requestCode == 200) {
                            ToastUtils.showShort(R.string.save_failed)
                        }
                    }

                })
                .start()
    }

    private fun saveImage(url: String, albumUrl: String) {
        Glide.with(this@DetailActivity)
                .load(ImageLoader.buildGlideUrl(url, albumUrl))
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // The name is the last path segment; for example, a URL ending in /a/photo
                        // gives photo, which ImageUtils does not see as an image name, so it
                        // becomes photo.png.
                        var fileName = url.substring(url.lastIndexOf("/") + 1)
                        if (!ImageUtils.isImage(fileName)) {
                            fileName += ".png"
                        }
                        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
                        // The bitmap is written as PNG whatever extension the file name keeps.
                        ImageUtils.save((resource as BitmapDrawable).bitmap, file, Bitmap.CompressFormat.PNG, false)
                        // Tells the media scanner about the new file so gallery apps can list it;
                        // the scan result is ignored.
                        MediaScannerConnection.scanFile(this@DetailActivity, arrayOf(file.absolutePath), null, NoOpScanListener)
                        ToastUtils.showShort(R.string.save_success)
                        InterstitialAds.showIfReady()
                    }

                })
    }

    override fun onResume() {
        super.onResume()
        com.a.a.b_2.b(this)
    }

    override fun onPause() {
        super.onPause()
        com.a.a.b_2.a(this)
    }

    /**
     * Builds one page per entry in images, reuses detached page views and records the primary page
     * for the shared element callback.
     */
    inner class ImagePagerAdapter : PagerAdapter() {
        // Pages removed by destroyItem, reused before inflating new ones
        private val recycledViews = ArrayList<View>()
        /**
         * Set in setPrimaryItem, and null until the pager first picks a primary page.
         */
        var currentView: View? = null
            private set

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page object is its own root view, so equality with the view is enough.
            return view == obj
        }

        override fun getCount(): Int {
            return images.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Detached pages are taken back first; a new one is inflated only when none are
            // waiting.
            val view = if (recycledViews.isEmpty()) {
                View.inflate(this@DetailActivity, R.layout.image_layout, null)
            } else {
                recycledViews.removeAt(0)
            }
            val contentIv = view.findViewById<PhotoView>(R.id.content_iv)
            contentIv.setMinimumScale(0.5f)
            val loadingPb = view.findViewById<View>(R.id.loading_pb)
            // A reused view may still hold a progress bar hidden for its previous image, so it is
            // shown again on each bind.
            loadingPb.visibility = View.VISIBLE
            val image = images[position]
            contentIv.setBackgroundColor(Color.BLACK)
            contentIv.setOnClickListener {
                toggleMenu()
            }
            // The transition name equals the image URL, matching the key put into sharedElements
            // in onMapSharedElements.
            ViewCompat.setTransitionName(contentIv, image.url)
            val builder: RequestBuilder<Drawable>
            // Only URLs that need a referer get ImageSizeTransform(0, 0) applied; the others load
            // untransformed.
            if (ImageLoader.needsReferer(image.url)) {
                builder = Glide.with(contentIv)
                        .load(ImageLoader.buildGlideUrl(image.url, image.albumUrl))
                        .apply(RequestOptions().transform(ImageSizeTransform(0, 0)))
            } else {
                builder = Glide.with(contentIv)
                        .load(ImageLoader.buildGlideUrl(image.url, image.albumUrl))
            }
            builder.listener(LoadingHideListener(loadingPb))
                    .transition(DrawableTransitionOptions().crossFade(0))
                    .into(contentIv)
            container.addView(view)
            return view
        }

        inner class LoadingHideListener(private val loadingPb: View) : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                // Returning false leaves failure handling to Glide; the progress bar stays visible
                // after a failed load.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                loadingPb.visibility = View.GONE
                // Returning false lets Glide still set the drawable on the PhotoView.
                return false
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
            // Keeps the detached page for the next instantiateItem.
            recycledViews.add(obj)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // Updated on every call, so currentView follows swipes and onMapSharedElements sees
            // the page currently shown.
            this.currentView = obj as View
        }
    }

    /**
     * Shared scan callback for saved files; it does nothing with the result.
     */
    private object NoOpScanListener : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {

        }

    }

    private fun setWallpaper(url: String, albumUrl: String) {
        Glide.with(this@DetailActivity)
                .load(ImageLoader.buildGlideUrl(url, albumUrl))
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // saveWallpaperImage reports success as a Boolean, and only a failure
                        // shows a message here.
                        if (!ImageLoader.saveWallpaperImage(this@DetailActivity, (resource as BitmapDrawable).bitmap)) {
                            ToastUtils.showShort(R.string.wallpaper_failed)
                        }
                    }

                })

    }

    /**
     * clearAnimation stops any slide still running so a quick second tap starts cleanly; the flag
     * flips at once, not when the animation ends.
     */
    private fun toggleMenu() {
        if (menuVisible) {
            menuLayout.clearAnimation()
            menuLayout.startAnimation(outAnim)
            menuVisible = false
        } else {
            menuLayout.clearAnimation()
            menuLayout.startAnimation(inAnim)
            menuVisible = true
        }
    }
}
