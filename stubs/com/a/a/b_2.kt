// Stand-in for the app's analytics SDK (not served here): events and page resume/pause go to the
// log under the tag "Analytics" instead of to a server.
package com.a.a

import android.content.Context
import android.util.Log

object b_2 {
    private const val TAG = "Analytics"

    /** An event with a parameter map and a count value. */
    fun a(context: Context, id: String, params: Map<String, String?>?, value: Int) {
        Log.i(TAG, "$id $params $value")
    }

    fun a(context: Context, id: String, params: Map<String, String?>) {
        Log.i(TAG, "$id $params")
    }

    fun a(context: Context, id: String, label: String) {
        Log.i(TAG, "$id $label")
    }

    /** A page is paused. */
    fun a(context: Context) {
        Log.i(TAG, "pause ${context.javaClass.simpleName}")
    }

    /** A page is resumed. */
    fun b(context: Context) {
        Log.i(TAG, "resume ${context.javaClass.simpleName}")
    }
}
