/*
 * Shows a two-column staggered grid of images and opens a tapped image in DetailActivity, with a
 * shared-element transition on newer platforms. With an "album" extra the images are fetched
 * through MezituApi.getImages, and a hidden action can delete the album. Without it, a ready list
 * from the "data" extra is shown under the collect title. The images list backs the adapter, the
 * detail intent and the transition mapping. backIndex records which item the return transition
 * should land on, and onActivityReenter updates it.
 */
package cn.norvofen.mezitu

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.SharedElementCallback
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import cn.norvofen.mezitu.entity.Album
import cn.norvofen.mezitu.entity.Image
import cn.norvofen.mezitu.network.MezituApi
import cn.norvofen.mezitu.network.ResultCallback
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_flow.*
import org.greenrobot.eventbus.EventBus

class FlowActivity : AppCompatActivity() {
    /**
     * Null selects the mode that shows a passed-in list; non-null selects album mode, which
     * fetches images and enables deletion.
     */
    private var album: Album? = null
    /**
     * The adapter is built over this same list, so addAll followed by notifyDataSetChanged is
     * enough to refresh the grid.
     */
    private val images = arrayListOf<Image>()
    private lateinit var imageAdapter: ImageAdapter
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private var itemWidth = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestFeature must run before setContentView, otherwise the platform throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        setContentView(R.layout.activity_flow)
        album = intent.getSerializableExtra("album") as Album?
        loadingView = View.inflate(this@FlowActivity,R.layout.main_load_empty_layout,null)
        imageAdapter = ImageAdapter(R.layout.image_item_layout, images)

        val staggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        contentRv.layoutManager = staggeredGridLayoutManager
        contentRv.adapter = imageAdapter
        val horizontalSpace = ConvertUtils.dp2px(5f)
        // Three 5dp gaps are removed before halving; at density 3 on a 1080px-wide screen that is
        // (1080 - 45) / 2 = 517.5px.
        itemWidth = (ScreenUtils.getScreenWidth() - horizontalSpace * 3) / 2f

        val title = findViewById<TextView>(R.id.title_tv)
        // The whole list and the tapped position go to DetailActivity; on Lollipop and later the
        // position is saved in backIndex and the image URL becomes the shared-element name.
        imageAdapter.setOnItemClickListener { _, view, i ->
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("data", images)
            intent.putExtra("index",i)
            val image = images[i]
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                backIndex = i
                val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(this@FlowActivity,view,image.url)
                startActivity(intent, compat.toBundle())
            } else {
                ActivityUtils.startActivity(intent)
            }
        }
        findViewById<View>(R.id.back_iv).setOnClickListener {
            onBackPressed()
        }
        errorView = View.inflate(this,R.layout.main_load_error_layout,null)
        errorView.setOnClickListener {
            loadImages()
        }
        if(album == null){
            // The "data" extra is cast unchecked to List<Image>, so a missing or differently typed
            // extra fails here.
            val list = intent.getSerializableExtra("data") as List<Image>
            images.addAll(list)
            imageAdapter.notifyDataSetChanged()
            title.setText(R.string.my_collect)
        }else{
            title.text = album?.title
            loadImages()
            val actionTv = findViewById<TextView>(R.id.actionTv)
            actionTv.visibility = View.GONE
            // The listener opens the delete confirmation, but the view is GONE at this point.
            actionTv.setOnClickListener {
                showDeleteDialog()
            }
        }
        // Replaces the framework's name-to-view mapping with the thumbnail currently at backIndex,
        // keyed by that image's URL. If that position has no laid-out view, the map stays empty
        // and no shared element is animated.
        setExitSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>) {
                super.onMapSharedElements(names, sharedElements)
                val image = images[backIndex]
                val url = image.url
                sharedElements.clear()
                val view = contentRv.layoutManager?.findViewByPosition(backIndex)
                if(view!= null){
                    val ivThumb = view.findViewById<ImageView>(R.id.thumb_iv)
                    sharedElements[url] = ivThumb
                }
            }

            override fun onSharedElementStart(sharedElementNames: MutableList<String>?, sharedElements: MutableList<View>?, sharedElementSnapshots: MutableList<View>?) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots)
            }
        })
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        super.onActivityReenter(resultCode, data)
        // The detail screen reports the position it ended on; a missing result or extra gives null
        // or -1, and the visible position is left alone.
        val index = data?.getIntExtra("index",-1)
        // Bring the returned item into view so the return transition has a target
        if(index != null && index > -1){
            val manager = contentRv.layoutManager as StaggeredGridLayoutManager
            val last = manager.findLastVisibleItemPositions(null)
            // Each column reports its own last visible position, so the largest one marks the
            // bottom of the visible range; for example, columns [10, 11] give 11, and index 15
            // triggers a scroll.
            val lastItemIndex = last.max()!!
            if(index > lastItemIndex){
                contentRv.scrollToPosition(index)
            }
            val first = manager.findFirstVisibleItemPositions(null)
            // The smallest first position per column marks the top; for example, with [4, 5],
            // index 2 triggers a scroll.
            val firstItemIndex = first.min()!!
            if(index < firstItemIndex){
                contentRv.scrollToPosition(index)
            }
            backIndex = index
        }
        // The postponed transition resumes 50ms later, giving the RecyclerView time to lay out the
        // scrolled item before onMapSharedElements looks it up.
        supportPostponeEnterTransition()
        contentRv.postDelayed({
            supportStartPostponedEnterTransition()
        },50)
    }

    /**
     * Stays -1 until an item is tapped or a returned index is applied.
     */
    private var backIndex = -1
    /**
     * Deletes the album by its descUrl after confirmation; success closes this screen, while
     * failure only shows a toast and leaves the screen open.
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(this)
                .setMessage("确定删除？")
                .setNegativeButton("取消", DismissClickListener)
                .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        MezituApi.deleteAlbum( album?.descUrl,object : ResultCallback<Void> {
                            override fun onSuccess(data: Void?) {
                                Log.w("delete album ","delete success")
                                ToastUtils.showShort("删除成功")
                                finish()
                            }

                            override fun onError(e: Exception?) {
                                Log.w("delete album ","delete failed")
                                ToastUtils.showShort("删除失败")
                            }
                        })
                    }

                })
                .create().show()
    }

    private fun loadImages() {
        // The loading footer is added before every request; the answer removes it, a failure adds
        // the error footer, and tapping it calls this method again.
        imageAdapter.addFooterView(loadingView)
        // The album!! assertion holds because this is reached only from album mode, either at
        // start-up or from the error footer added by an earlier failed call.
        MezituApi.getImages(album!!.descUrl, object : ResultCallback<List<Image>> {
            override fun onSuccess(data: List<Image>) {
                imageAdapter.removeAllFooterView()
                // An empty answer leaves the list unchanged, marks loading as finished and shows a
                // toast.
                if(data.isEmpty()){
                    imageAdapter.loadMoreEnd()
                    ToastUtils.showShort("图片不存在！")
                    return
                }
                // Each image carries its album's descUrl, which convert later passes to
                // ImageLoader.loadImage as the second argument.
                data.forEach { image ->
                    image.albumUrl = album!!.descUrl
                }
                images.addAll(data)
                imageAdapter.notifyDataSetChanged()
            }
            override fun onError(e: Exception?) {
                imageAdapter.removeAllFooterView()
                imageAdapter.addFooterView(errorView)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
    /**
     * Binds one grid cell by loading its thumbnail through ImageLoader with a 300ms cross-fade and
     * a listener that resizes the cell height.
     */
    inner class ImageAdapter(layoutResId: Int, data: MutableList<Image>?) : BaseQuickAdapter<Image, BaseViewHolder>(layoutResId, data) {
        override fun convert(helper: BaseViewHolder, image: Image) {
            val ivThumb = helper.getView<ImageView>(R.id.thumb_iv)
            val request = ImageLoader.loadImage(Glide.with(ivThumb), image.url, image.albumUrl)
            val position = helper.adapterPosition
            helper.addOnClickListener(R.id.thumb_iv)
            ViewCompat.setTransitionName(ivThumb, "image")
            // The adapter position is stored on the view under R.id.back_id.
            ivThumb.setTag(R.id.back_id,position)
            request.listener(ThumbLoadListener(ivThumb))
                    .transition(DrawableTransitionOptions().crossFade(300))
                    .into(ivThumb)
        }

        // Resizes the thumbnail height to keep the loaded image's aspect ratio
        private inner class ThumbLoadListener(private val thumbIv: ImageView) : RequestListener<Drawable> {
            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Height follows the image's aspect ratio at the view's current width; an 800x1200
                // image gives a scale of about 0.667, so a 500px-wide thumbnail becomes 750px
                // tall.
                val scale = resource.intrinsicWidth.toFloat() / resource.intrinsicHeight
                val height = thumbIv.width / scale
                thumbIv.layoutParams.height = height.toInt()
                // Returning false lets Glide go on and set the drawable into the target.
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                // Returning false leaves failure handling to Glide's normal path.
                return false
            }

        }
    }

    /**
     * One stateless instance serves every dialog's cancel button and only dismisses the dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
