package cn.norvofen.mezitu.network

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

object SslHelper {
    /**
     * A TLS socket factory that trusts what the platform trusts by default.
     */
    fun getSocketFactory(): SSLSocketFactory {
        val context = SSLContext.getInstance("TLS")
        context.init(null, null, null)
        return context.socketFactory
    }
}
