package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import cn.norvofen.mezitu.R

// The views of layout activity_main, by id.
val Activity.contentRv: RecyclerView get() = findViewById(R.id.contentRv)
val Activity.collectBtn: View get() = findViewById(R.id.collectBtn)
