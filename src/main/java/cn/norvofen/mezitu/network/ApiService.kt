/*
 * Declares the server endpoints as relative GET paths with query parameters. Each method returns
 * an unstarted Call, which MezituApi enqueues and Gson decodes.
 */
package cn.norvofen.mezitu.network

import cn.norvofen.mezitu.entity.Album
import cn.norvofen.mezitu.entity.Image
import cn.norvofen.mezitu.entity.OnlineParameter
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("albums")
    fun getAlbums(@Query("page") page: Int, @Query("size") size: Int): Call<List<Album>>

    @GET("images")
    fun getImages(@Query("albumurl") albumUrl: String): Call<List<Image>>

    @GET("parameter")
    fun getParameters():Call<List<OnlineParameter>>

    /**
     * The Void body means only the status code is checked.
     */
    @GET("delete_album")
    fun deleteAlbum(@Query("url") url:String):Call<Void>
}
