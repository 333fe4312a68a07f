package cn.norvofen.mezitu.database

import cn.norvofen.mezitu.entity.Image
import com.orm.SugarRecord

object ImageDao {
    fun insert(it: Image):Long {
        return SugarRecord.save(it)
    }

    /**
     * Deletes the stored rows of the image's url, whether or not this object was the one saved.
     */
    fun delete(it: Image) {
        SugarRecord.deleteAll(Image::class.java, "url = ?", it.url)
    }

    /**
     * Counts stored images whose url column exactly equals imageUrl; zero means it is not stored.
     */
    fun countByUrl(imageUrl: String) = SugarRecord.count<Image>(Image::class.java, "url = ?",
            arrayOf(imageUrl))

    /**
     * Loads every stored image into memory at once, so the cost grows with the table size.
     */
    fun all(): ArrayList<Image> {
        val images = ArrayList<Image>()
        val iterator = SugarRecord.findAll(Image::class.java)
        while (iterator.hasNext()) {
            images.add(iterator.next())
        }
        return images
    }

    fun count() = SugarRecord.count<Image>(Image::class.java)
}
