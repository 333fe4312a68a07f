/*
 * Runs the gallery server requests asynchronously through one shared Retrofit instance and reports
 * each outcome to a ResultCallback. Every method creates an ApiService proxy, enqueues the call
 * and maps the result the same way: a 2xx response goes to onSuccess, another status goes to
 * onError as an HttpException, and a transport failure goes to onError with the thrown exception.
 * In the three fetch methods a null listener drops the result.
 */
package cn.norvofen.mezitu.network

import cn.norvofen.mezitu.entity.Album
import cn.norvofen.mezitu.entity.Image
import cn.norvofen.mezitu.entity.OnlineParameter
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MezituApi {
    companion object Service {
        /**
         * This is built once, on first use of the companion. Its base URL is joined with each
         * relative path in ApiService, and Gson parses the responses into the entity types.
         */
        private val retrofit: Retrofit = Retrofit.Builder().baseUrl("http://gallery-server.example:8081/")
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .client(OkHttpClient.Builder().sslSocketFactory(SslHelper.getSocketFactory()).build())
                .build()

        /**
         * page and size are sent unchanged as query parameters, with no range check.
         */
        fun getAlbums(page: Int, size: Int, listener: ResultCallback<List<Album>>?) {
            retrofit.create(ApiService::class.java)
                    .getAlbums(page,size)
                    .enqueue(object : Callback<List<Album>> {
                        override fun onResponse(call: Call<List<Album>>?, response: Response<List<Album>>) {
                            // A non-2xx status goes to onError; an empty body gives a null list.
                            if (response.isSuccessful) listener?.onSuccess(response.body()) else listener?.onError(HttpException(response))
                        }

                        // This runs for network or conversion failures, not for HTTP status
                        // errors. The stack trace is printed before the listener is told.
                        override fun onFailure(call: Call<List<Album>>?, t: Throwable?) {
                            if (t != null) {
                                t.printStackTrace()
                            }
                            listener?.onError(t as Exception?)
                        }

                    })
        }

        /**
         * Retrofit URL-encodes albumUrl and sends it as the albumurl query value.
         */
        fun getImages(albumUrl: String, listener: ResultCallback<List<Image>>?) {
            retrofit.create(ApiService::class.java)
                    .getImages(albumUrl)
                    .enqueue(object : Callback<List<Image>> {
                        override fun onResponse(call: Call<List<Image>>?, response: Response<List<Image>>) {
                            if (response.isSuccessful) listener?.onSuccess(response.body()) else listener?.onError(HttpException(response))
                        }

                        override fun onFailure(call: Call<List<Image>>?, t: Throwable?) {
                            if (t != null) {
                                t.printStackTrace()
                            }
                            listener?.onError(t as Exception?)
                        }

                    })
        }

        fun getParameters(listener: ResultCallback<List<OnlineParameter>>?) {
            retrofit.create(ApiService::class.java)
                    .getParameters()
                    .enqueue(object : Callback<List<OnlineParameter>> {
                        override fun onResponse(call: Call<List<OnlineParameter>>?, response: Response<List<OnlineParameter>>) {
                            if (response.isSuccessful) listener?.onSuccess(response.body()) else listener?.onError(HttpException(response))
                        }

                        override fun onFailure(call: Call<List<OnlineParameter>>?, t: Throwable?) {
                            if (t != null) {
                                t.printStackTrace()
                            }
                            listener?.onError(t as Exception?)
                        }

                    })
        }

        /**
         * Fetches the online parameters into the listener, which takes a missing list as null.
         */
        @Suppress("UNCHECKED_CAST")
        fun initOnlineParamFetch(listener: ResultCallback<List<OnlineParameter>?>) {
            // The cast only changes the declared nullability of the list. Both types erase to the
            // same ResultCallback, so the same listener object is passed on.
            getParameters(listener as ResultCallback<List<OnlineParameter>>)
        }

        fun deleteAlbum(url: String?, listener: ResultCallback<Void>) {
            // With a null url no request is made and the listener is never called.
            if (url == null) return
            retrofit.create(ApiService::class.java).deleteAlbum(url)
                    .enqueue(object : Callback<Void> {
                        override fun onResponse(call: Call<Void>?, response: Response<Void>) {
                            // Only a 2xx status counts as success, and onSuccess always receives
                            // null.
                            if (response.isSuccessful) listener.onSuccess(null) else listener.onError(HttpException(response))
                        }

                        override fun onFailure(call: Call<Void>?, t: Throwable?) {
                            // Unlike the fetch methods, no stack trace is printed here. The
                            // listener is non-null, so it is always told.
                            listener.onError(t as Exception?)
                        }
                    })

        }
    }
}
