// Stand-in for the quick adapter library (not served here): a RecyclerView adapter over the very
// list it is given, with an empty view, footer views, item clicks and load-more.
package com.chad.library.adapter.base

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, data: List<T>?) :
    RecyclerView.Adapter<K>() {

    fun interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    @Suppress("UNCHECKED_CAST")
    val data: MutableList<T> = (data ?: ArrayList()) as MutableList<T>
    private val footers = ArrayList<View>()
    private var onItemClickListener: OnItemClickListener? = null
    private var loadMoreListener: RequestLoadMoreListener? = null
    private var recyclerView: RecyclerView? = null
    private var loadMoreEnabled = false
    private var loading = false
    private var loadMoreEnded = false

    /** Shown in place of the items while the list is empty. */
    var emptyView: View? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    protected abstract fun convert(helper: K, item: T)

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnLoadMoreListener(listener: RequestLoadMoreListener, recyclerView: RecyclerView) {
        loadMoreListener = listener
        this.recyclerView = recyclerView
    }

    fun setEnableLoadMore(enable: Boolean) {
        loadMoreEnabled = enable
    }

    fun loadMoreComplete() {
        loading = false
    }

    fun loadMoreEnd() {
        loading = false
        loadMoreEnded = true
    }

    /**
     * Only clears the loading flag, with nothing shown; the library instead switches its load-more
     * view to a failed state that can be tapped to retry, and this stub has no load-more view at
     * all.
     */
    fun loadMoreFail() {
        loading = false
    }

    fun addData(newData: Collection<T>) {
        data.addAll(newData)
        notifyDataSetChanged()
    }

    fun addData(position: Int, newData: Collection<T>) {
        data.addAll(position, newData)
        notifyDataSetChanged()
    }

    /** Adds a view after the items; like any view, a footer can't be added while it is one. */
    fun addFooterView(footer: View) {
        // Only a view that is already one of this adapter's footers throws here; a view that is a
        // child of some other layout is accepted and pulled from that parent when it is bound,
        // where the library's footer layout would throw on adding it.
        check(footer !in footers) { "The specified child already has a parent." }
        footers.add(footer)
        notifyDataSetChanged()
    }

    fun removeAllFooterView() {
        footers.clear()
        notifyDataSetChanged()
    }

    internal fun onItemClick(view: View, position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            onItemClickListener?.onItemClick(this, view, position)
        }
    }

    private fun showsEmptyView() = data.isEmpty() && emptyView != null

    override fun getItemCount() = if (showsEmptyView()) 1 else data.size + footers.size

    override fun getItemViewType(position: Int) = when {
        showsEmptyView() -> EMPTY_VIEW
        position < data.size -> ITEM_VIEW
        else -> FOOTER_VIEW
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        if (viewType != ITEM_VIEW) {
            val frame = FrameLayout(parent.context)
            frame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return BaseViewHolder(frame) as K
        }
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) as K
        holder.adapter = this
        holder.itemView.setOnClickListener { onItemClick(it, holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        when (holder.itemViewType) {
            ITEM_VIEW -> {
                convert(holder, data[position])
                // Load more is asked for when the last data item is bound, as this stub puts no
                // load-more view after the items and counts none in getItemCount.
                if (position == data.size - 1) requestLoadMore()
            }
            else -> {
                val view = if (showsEmptyView()) emptyView!! else footers[position - data.size]
                val frame = holder.itemView as FrameLayout
                (view.parent as ViewGroup?)?.removeView(view)
                frame.removeAllViews()
                frame.addView(view)
            }
        }
    }

    private fun requestLoadMore() {
        val listener = loadMoreListener ?: return
        if (!loadMoreEnabled || loading || loadMoreEnded) return
        loading = true
        recyclerView?.post { listener.onLoadMoreRequested() }
    }

    // The empty view and the footers take the whole width of a grid.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) =
                    if (getItemViewType(position) == ITEM_VIEW) 1 else manager.spanCount
            }
        }
    }

    override fun onViewAttachedToWindow(holder: K) {
        val params = holder.itemView.layoutParams
        if (holder.itemViewType != ITEM_VIEW && params is StaggeredGridLayoutManager.LayoutParams) {
            params.isFullSpan = true
        }
    }

    companion object {
        private const val ITEM_VIEW = 0
        private const val EMPTY_VIEW = 1
        private const val FOOTER_VIEW = 2
    }
}
