/*
 * Settings-style screen that shows the number of favorites, the size of Glide's photo cache, the
 * app version and the public Pictures path. Every clickable row goes through the single onClick.
 * Cache size is computed on a plain thread and posted back through a Handler. Clearing the cache
 * runs in CleanCacheTask, which shows a progress dialog, clears Glide's disk cache off the main
 * thread and then sets the size label to zero.
 */
package cn.norvofen.mezitu

import android.app.ProgressDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import cn.norvofen.mezitu.database.ImageDao
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import java.io.File

class MoreActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var cacheSizeTv: TextView
    private lateinit var cleanCacheLayout: View
    private var cacheDir: File? = null
    /**
     * Created while the activity is built on the main thread, so runnables posted to it can update
     * views.
     */
    private val handler  =  Handler();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        findViewById<View>(R.id.back_iv).setOnClickListener(this)
        val collectCount = ImageDao.count()
        findViewById<TextView>(R.id.collect_count_tv).text = collectCount.toString()+"张"
        cacheSizeTv = findViewById(R.id.cache_size_tv)
        cleanCacheLayout = findViewById(R.id.clean_cache_layout)
        cleanCacheLayout.setOnClickListener(this)
        // This directory is the one calculateCacheSize measures; it stays null if Glide returns
        // none, and the size then shows as 0.
        cacheDir = Glide.getPhotoCacheDir(this)
        calculateCacheSize()
        findViewById<TextView>(R.id.version_tv).text = AppUtils.getAppVersionName()
        findViewById<View>(R.id.check_update_layout).setOnClickListener(this)
        findViewById<View>(R.id.about_layout).setOnClickListener(this)
        findViewById<View>(R.id.collect_layout).setOnClickListener(this)
        val savePathTv = findViewById<TextView>(R.id.save_path_tv)
        val  path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        savePathTv.text = path.absolutePath
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_iv -> onBackPressed()
            R.id.clean_cache_layout -> {
                // A new task is created on each click, because an AsyncTask instance can be
                // executed only once.
                CleanCacheTask().execute()
            }
            R.id.about_layout -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.collect_layout->{
                val collectImages = ImageDao.all()
                if (collectImages.isNotEmpty()) {
                    val intent = Intent(this, FlowActivity::class.java)
                    intent.putExtra("data", collectImages)
                    startActivity(intent)
                } else {
                    ToastUtils.showShort(getString(R.string.favorites_empty))
                }
            }

            else -> {
            }
        }
    }

    /**
     * onPreExecute shows the dialog on the main thread, doInBackground clears the disk cache on a
     * worker thread (Glide requires that), and onPostExecute hides the dialog and updates the
     * label.
     */
    inner class CleanCacheTask : AsyncTask<Void, Void, Int>() {

        private val progressDialog: ProgressDialog = ProgressDialog(this@MoreActivity)

        init {
            progressDialog.setMessage(getString(R.string.cleaning))
            progressDialog.setCanceledOnTouchOutside(false)
        }

        override fun doInBackground(vararg p0: Void?): Int {
            return clearCache(*p0)
        }

        override fun onPostExecute(result: Int?) {
            onCleanFinished(result)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog.show()
        }

        /**
         * Always returns 1; the value is passed on to onCleanFinished and not checked.
         */
        fun clearCache(vararg p0: Void?): Int {
            Glide.get(this@MoreActivity).clearDiskCache()
            return 1
        }

        fun onCleanFinished(result: Int?) {
            super.onPostExecute(result)
            progressDialog.dismiss()
            ToastUtils.showShort(getString(R.string.clean_finish))
            // The label is set directly rather than measured again, because the disk cache was
            // just cleared.
            cacheSizeTv.text = "0B"
        }

    }


    private fun calculateCacheSize() {
        Thread(Runnable {
            // Measures the directory on this worker thread, and a null cacheDir counts as 0 bytes,
            // e.g. shown as "0 B" after formatting.
            val cacheSize = if (cacheDir != null) FileUtils.getLength(cacheDir) else 0L
            val cacheSizeStr = Formatter.formatFileSize(this, cacheSize)
            println("file cache $cacheSizeStr")
            // `run` only scopes the call; `post` sends the label update to the main thread, since
            // views must not be touched from this thread.
            handler.run {
                post(Runnable {
                    cacheSizeTv.text = cacheSizeStr
                })
            }

        }).start()
    }
}
