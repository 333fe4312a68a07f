/*
 * Shows the settings screen with the app version, a back button and a hidden tap counter on the
 * connect text.
 */
package cn.norvofen.mezitu

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Local to this onCreate, so the count restarts whenever the activity is recreated; from
        // the 21st tap on, every tap shows the toast.
        var clickCount = 0

        findViewById<View>(R.id.connect_tv).setOnClickListener {
            clickCount++

            if (clickCount > 20) {
                ToastUtils.showShort("切换到高清模式")
            }
        }

        findViewById<View>(R.id.back_iv).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.version_tv).text = AppUtils.getAppVersionName()
    }
}
