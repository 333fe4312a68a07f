/*
 * Shows a two-column grid of albums fetched page by page from MezituApi. Load-more and
 * pull-to-refresh both advance the shared `page` counter and call loadPage, whose callback appends
 * or prepends the result. Tapping an album opens FlowActivity through AdManager's ad callback,
 * unless the album is locked and not unlocked today; in that case a dialog offers a rewarded
 * video. The dialog and the rewarded-ad listener share `pendingAlbum`: the dialog sets it before
 * showing the ad, and onRewarded unlocks and opens it. Unlocked album URLs are kept in SPUtils and
 * reset when onCreate runs on a new day.
 */
package cn.norvofen.mezitu

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import cn.norvofen.mezitu.ads2.AdCallback
import cn.norvofen.mezitu.ads.AdManager
import cn.norvofen.mezitu.database.ImageDao
import cn.norvofen.mezitu.entity.Album
import cn.norvofen.mezitu.network.MezituApi
import cn.norvofen.mezitu.network.ResultCallback
import cn.norvofen.mezitu.view.SpacingDecoration
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_main.*
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class MainActivity : AppCompatActivity() {

    /**
     * Filled only by loadPage's callbacks: pages are appended on load-more and prepended at index
     * 0 on refresh.
     */
    private lateinit var albumAdapter: AlbumAdapter

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private var analytics: FirebaseAnalytics? = null

    /**
     * Created and loaded in initAds, and given the activity's resume, pause and destroy calls so
     * its state follows the activity lifecycle.
     */
    private var rewardAd: RewardedVideoAd? = null

    /**
     * Set only just before the rewarded ad is shown; onRewarded reads it to know which album the
     * reward unlocks.
     */
    private var pendingAlbum: Album? = null

    private val UNLOCK_KEY = "unlock"

    /**
     * Holds the time the unlock set was last reset; onCreate compares it with today to decide
     * whether the stored set still applies.
     */
    private val UNLOCK_TIME_KEY = "unlock_time"

    private val pageSize = 10

    /**
     * Next page to request, starting at 0; both load-more and refresh increment it before calling
     * loadPage, and a failed load with data on screen decrements it again.
     */
    private var page = 0

    private var albumData: List<Album> = ArrayList()

    private val spUtils = SPUtils.getInstance()

    /**
     * Holds the descUrl of each album unlocked today, mirrored to SPUtils under UNLOCK_KEY each
     * time a reward is earned.
     */
    private val unlockedAlbums = LinkedHashSet<String>()

    private val adManager = AdManager()

    private val rewardAdUnitId = "ca-app-pub-0000000000000000/0000000000"

    private lateinit var loadingView: View

    private lateinit var errorView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        analytics = FirebaseAnalytics.getInstance(this)
        initAds()
        // The item click listener below looks albums up in this list by adapter position.
        var albums: List<Album> = ArrayList();

        albumAdapter = AlbumAdapter(R.layout.album_item_layout, albums)
        albumAdapter.setEnableLoadMore(true)
        albumAdapter.setOnLoadMoreListener(
            BaseQuickAdapter.RequestLoadMoreListener {
                // Load-more requests the next page, e.g. page 2 becomes 3 before loadPage runs.
                page += 1
                loadPage()
            }, contentRv
        )
        val colCount = 2
        contentRv.layoutManager =
            GridLayoutManager(this@MainActivity, colCount, LinearLayoutManager.VERTICAL, false)
        contentRv.adapter = albumAdapter
        // 5 dp is converted to pixels so the gap between grid cells matches on every screen
        // density.
        contentRv.addItemDecoration(SpacingDecoration(ConvertUtils.dp2px(5f)))
        albumAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val data: Album = albums[position]
            // An album opens directly when it is not locked or when its descUrl was unlocked by a
            // reward earlier today.
            if (data.isLock && !unlockedAlbums.contains(data.descUrl)) {
                showUnlockDialog(data)
            } else {
                openAlbumPage(data)
            }
        })
        // Both views are swapped in as the adapter's empty view: loadingView while a request runs,
        // errorView when the first load fails.
        loadingView = View.inflate(this, R.layout.main_load_empty_layout, null)
        errorView = View.inflate(this, R.layout.main_load_error_layout, null)
        // Retry from the error view repeats the failed page request and rebuilds the ads, because
        // the failure may have come from a lost connection.
        errorView.setOnClickListener {
            loadPage()
            initAds()
        }
        findViewById<View>(R.id.setting_iv).setOnClickListener(OpenMoreListener)
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        swipeRefreshLayout.setColorSchemeResources(R.color.main_color)
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // A refresh also moves to the next page, and loadPage sees isRefreshing and prepends
            // that page instead of appending it.
            page += 1
            loadPage()
        })
        // Keeps unlocks for one day. If the stored reset time is from today, the saved set is
        // restored. Otherwise, for example on the first launch or the day after, the set is
        // emptied and the current time is stored as the new reset time.
        val timestamp = spUtils.getLong(UNLOCK_TIME_KEY, 0L)
        if (TimeUtils.isToday(timestamp)) {
            val set = spUtils.getStringSet(UNLOCK_KEY)
            unlockedAlbums.addAll(set)
        } else {
            spUtils.put(UNLOCK_KEY, LinkedHashSet<String>())
            spUtils.put(UNLOCK_TIME_KEY, System.currentTimeMillis())
        }
        collectBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The favorites count is logged before the empty check, so an open with 0
                // favorites is also recorded.
                val collectImages = ImageDao.all()
                val event = LinkedHashMap<String, String>()
                event["collect_count"] = collectImages.size.toString()
                EventTracker.logEvent(this@MainActivity, EventTracker.openCollectKey, event)
                if (collectImages.isNotEmpty()) {
                    val intent = Intent(this@MainActivity, FlowActivity::class.java)
                    intent.putExtra("data", collectImages)
                    startActivity(intent)
                } else {
                    ToastUtils.showShort(getString(R.string.favorites_empty))
                }
            }

        })
        // First request uses page 0, and loadingView stays as the empty view until the callback
        // runs.
        loadPage()
    }

    private fun openAlbumPage(data: Album) {
        // FlowActivity is started only inside onAdClosed, so the album opens when AdManager
        // reports the ad closed, not immediately.
        adManager.showAd(object : AdCallback {
            override fun onAdClosed() {
                val intent = Intent(this@MainActivity, FlowActivity::class.java)
                intent.putExtra("album", data)
                startActivity(intent)
            }
        })
        // Both analytics events are logged right away, whether or not the ad callback ever fires.
        val params = Bundle()
        params.putString("album_title", data.title)
        params.putString("album_thumb", data.thumb)
        analytics?.logEvent("click_album", params)

        val event = LinkedHashMap<String, String>()
        event["album_title"] = data.title
        event["album_thumb"] = data.thumb
        EventTracker.logEvent(this, EventTracker.homeClickItemKey, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Persists the last requested page index, so AppPrefs holds how far the user got.
        AppPrefs.savePageIndex(page)
        if (rewardAd != null) {
            rewardAd!!.destroy(this)
        }

        val event = LinkedHashMap<String, String>()
        event["page"] = page.toString()
        EventTracker.logEvent(this, EventTracker.viewPageCountKey, event)
    }

    private fun loadPage() {
        // Shown only while the adapter has no items; once data is added, the list replaces it.
        albumAdapter.emptyView = loadingView
        val callback = object : ResultCallback<List<Album>> {
            override fun onSuccess(data: List<Album>) {
                // An empty page means there is nothing more to load. loadMoreEnd stops further
                // load-more calls, and the refresh spinner is cleared so it does not keep
                // spinning.
                if (data.isEmpty()) {
                    albumAdapter.loadMoreComplete()
                    albumAdapter.loadMoreEnd()
                    swipeRefreshLayout.isRefreshing = false
                    return
                }
                // Refresh puts the new page on top. notifyDataSetChanged redraws the whole grid,
                // and clearing isRefreshing hides the spinner.
                if (swipeRefreshLayout.isRefreshing) {
                    albumAdapter.addData(0, data)
                    albumAdapter.notifyDataSetChanged()
                    swipeRefreshLayout.isRefreshing = false
                } else {
                    albumAdapter.addData(data)
                    albumAdapter.loadMoreComplete()
                }

            }

            override fun onError(e: Exception?) {
                e?.printStackTrace()
                swipeRefreshLayout.isRefreshing = false
                // With nothing on screen, a failure shows the tappable error view. With data
                // already shown, only the load-more footer is marked failed, so the user can try
                // again.
                if (albumAdapter.data.isEmpty()) {
                    albumAdapter.emptyView = errorView
                } else {
                    ToastUtils.showShort(R.string.toast_load_failed)
                    albumAdapter.loadMoreFail()
                    // the failed page is asked again by the next load-more or refresh
                    page -= 1
                }
            }

        }
        MezituApi.getAlbums(page, pageSize, callback)

        val params = Bundle()
        params.putInt("page", page)
        analytics?.logEvent("get_page", params)
    }

    /**
     * Runs from onCreate and again from the error view's retry. Each call reloads AdManager,
     * fetches the rewarded ad instance, replaces its listener and starts a new load.
     */
    private fun initAds() {
        adManager.loadAd(this)
        rewardAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewarded(reward: RewardItem) {
                // The reward unlocks the album for today and opens it
                val album = pendingAlbum ?: return
                unlockedAlbums.add(album.descUrl)
                // The whole set is written back, while the reset time set in onCreate stays as it
                // is, so this unlock lasts until the first launch on another day.
                spUtils.put(UNLOCK_KEY, unlockedAlbums)
                openAlbumPage(album)
            }

            override fun onRewardedVideoAdClosed() {
                // Loads the next ad as soon as one closes, because the ok button shows an ad only
                // when isLoaded is true.
                rewardAd?.loadAd(rewardAdUnitId, AdRequest.Builder().build())
            }
        }
        rewardAd?.loadAd(rewardAdUnitId, AdRequest.Builder().build())
    }


    private fun showUnlockDialog(data: Album) {
        val event = LinkedHashMap<String, String>()
        event["album_title"] = data.title
        event["album_thumb"] = data.thumb
        EventTracker.logEvent(this, EventTracker.adDialogOpenKey, event)
        // Cancel uses cancel(), which fires the cancel listener, while ok uses dismiss(), so each
        // path logs just one of the two events.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.unlock_hint))
            .setNegativeButton(R.string.cancel,
                DialogInterface.OnClickListener { di, _ ->
                    di.cancel()
                })
            .setPositiveButton(R.string.ok,
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    EventTracker.logEvent(this, EventTracker.adDialogOkKey, event)
                    // If no ad has finished loading, ok only closes the dialog, and pendingAlbum
                    // keeps its previous value.
                    if (rewardAd?.isLoaded == true) {
                        pendingAlbum = data
                        rewardAd?.show()
                    }
                }
            )
            .setOnCancelListener {
                EventTracker.logEvent(this, EventTracker.adDialogCancelKey, event)
            }
            .create()
            .show()
    }


    override fun onResume() {
        super.onResume()
        com.a.a.b_2.b(this)
        rewardAd?.resume(this)
    }

    override fun onPause() {
        super.onPause()
        com.a.a.b_2.a(this)
        rewardAd?.pause(this)
    }

    inner class AlbumAdapter(layoutResId: Int, data: List<Album>?) :
        BaseQuickAdapter<Album, BaseViewHolder>(layoutResId, data) {

        /**
         * Binds each album cell: title, counts, and the new and lock badges taken from the album
         * flags.
         */
        override fun convert(helper: BaseViewHolder, item: Album) {
            val image = helper.getView<ImageView>(R.id.thumb_iv)
            helper.setText(R.id.title_tv, item.title)
            // The thumbnail load is skipped when there is no thumb URL. descUrl is passed to
            // ImageLoader together with the thumb.
            if (!TextUtils.isEmpty(item.thumb)) {
                ImageLoader.loadImage(Glide.with(image),item.thumb,item.descUrl).into(image)
            }
            helper.setVisible(R.id.newIv, item.isNew)
            helper.setVisible(R.id.lockIv, item.isLock)
            helper.setText(R.id.total_tv, item.total.toString())
            helper.setText(R.id.view_tv, item.viewCount.toString())
        }

    }

    /**
     * Kept as a singleton object because it needs no activity state; it only starts MoreActivity.
     */
    private object OpenMoreListener : View.OnClickListener {
        override fun onClick(v: View) {
            ActivityUtils.startActivity(MoreActivity::class.java)
        }
    }
}
