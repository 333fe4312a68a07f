/*
 * Keeps the show-ad switch in memory, backed by a preferences file; load copies the stored flag
 * into memory, setShowAd updates both, and savePageIndex only writes to the file.
 */
package cn.norvofen.mezitu

import com.blankj.utilcode.util.SPUtils

object AppPrefs {

    private var showAdKey = "show_ad"
    private var pageIndexKey = "page_index"
    private var prefsName = "online_parameter"

    private val prefs = SPUtils.getInstance(prefsName)

    private var showAd: Boolean = true

    fun isShowAd(): Boolean {
        return showAd
    }

    fun load() {
        showAd = prefs.getBoolean(showAdKey, true)
    }

    fun setShowAd(value: Boolean) {
        showAd = value
        prefs.put(showAdKey, value)
    }

    fun savePageIndex(index: Int) {
        prefs.put(pageIndexKey, index)
    }
}
