package cn.norvofen.mezitu.entity

import com.orm.dsl.Table
import java.io.Serializable

/**
 * One image of an album; a collected image is stored as a row of its own.
 */
@Table
class Image : Serializable {
    var id: Long? = null
    var url: String = ""
    var albumUrl: String = ""
}
