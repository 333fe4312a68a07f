/*
 * Defines the event ids used across the app and three logEvent overloads, each passing its
 * arguments unchanged to one external call, so callers pick an id constant here and log through
 * one place.
 */
package cn.norvofen.mezitu

import android.content.Context

object EventTracker {
    // events
    /* home page */
    internal val viewPageCountKey = "view_page_count"
    internal val homeClickItemKey = "home_click_item"

    /* ads dialog */
    private val adDialogKey = "ad_dialog"
    internal val adDialogOkKey = "ad_dialog_ok"
    internal val adDialogCancelKey = "ad_dialog_cancel"
    internal val adDialogOpenKey = "ad_dialog_open"

    // save
    internal val saveImageKey = "save_image"
    internal val setWallpaperKey = "set_wallpaper"

    // collect
    internal val collectImageKey = "collect_image"
    internal val openCollectKey = "open_collect"

    // url jump
    internal val leftAppKey = "left_app"

    /**
     * The only overload that takes an int and a nullable params map, whose values may also be
     * null.
     */
    fun logEvent(context: Context, id: String, params: Map<String, String?>?, min: Int) {
        com.a.a.b_2.a(context, id, params, min)
    }

    fun logEvent(context: Context, id: String, params: Map<String, String?>) {
        com.a.a.b_2.a(context, id, params)
    }

    fun logEvent(context: Context, id: String, value: String) {
        com.a.a.b_2.a(context, id, value)
    }
}
