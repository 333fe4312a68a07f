/*
 * Plain serializable album record that the tests parse from server JSON and pass as an intent
 * extra.
 */
package cn.norvofen.mezitu.entity

import java.io.Serializable

class Album : Serializable {
    var title: String = ""
    var thumb: String = ""
    var descUrl: String = ""
    var isLock: Boolean = false
    var isNew: Boolean = false
    var total: Int = 0
    var viewCount: Int = 0
}
