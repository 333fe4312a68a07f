package kotlinx.android.synthetic.main.activity_flow

import android.app.Activity
import android.support.v7.widget.RecyclerView
import cn.norvofen.mezitu.R

// The views of layout activity_flow, by id.
val Activity.contentRv: RecyclerView get() = findViewById(R.id.contentRv)
