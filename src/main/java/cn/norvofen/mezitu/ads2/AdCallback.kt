/*
 * Declares a single callback for when an ad has been closed.
 */
package cn.norvofen.mezitu.ads2

interface AdCallback {
    fun onAdClosed()
}
