/*
 * Shows a list of GeneralInformation items in a RecyclerView. Items of type "status" with
 * actionType 1 become HTML text rows with a share button, and every other item gets a loading row.
 * Binding the last position makes one load-more callback, guarded by isLoading. That flag stays
 * set until the owner calls notifyDataChanged after the backing list has grown.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cyrovan.lyricalVideoMaker.Edata.help.Common
import com.cyrovan.lyricalVideoMaker.Edata.text.TextViewOutline
import com.cyrovan.lyricalVideoMaker.R

/**
 * Keeps the caller's list by reference. Every element must be a GeneralInformation, because
 * binding and type lookup cast each one.
 */
class ActionTextAdapter(
    context: Activity,
    private val arrayList: List<Any>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var typeName = ""
    /**
     * Once setMoreDataAvailable(false) runs, reaching the end no longer calls the listener.
     */
    internal var isMoreDataAvailable = true
    private var mContext: Activity? = context
    /**
     * Opened once in private mode at construction, under the name in mypreference.
     */
    internal var sharedpreferences: SharedPreferences =
        mContext!!.getSharedPreferences(mypreference, Context.MODE_PRIVATE)
    /**
     * True from the onLoadMore call until notifyDataChanged runs, so repeated binds of the last
     * row make only one request.
     */
    internal var isLoading = false
    internal var loadMoreListener: OnLoadMoreListener? = null
    internal var mposition = 0

    fun setMoreDataAvailable(moreDataAvailable: Boolean) {
        isMoreDataAvailable = moreDataAvailable
    }

    /**
     * Refreshes every row and then clears isLoading, so the owner calls this after adding loaded
     * items to let the next end-of-list bind request more.
     */
    fun notifyDataChanged() {
        notifyDataSetChanged()
        isLoading = false
    }

    fun setLoadMoreListener(loadMoreListener: OnLoadMoreListener?) {
        this.loadMoreListener = loadMoreListener
    }

    /**
     * Any view type other than TEXT_TYPE, including TYPE_LOAD and -1, gets the load row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        if (viewType == TEXT_TYPE) {
            val view = inflater.inflate(R.layout.act_text_item, parent, false)
            return TextTypeViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.row_load, parent, false)
            return LoadTypeViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast comes before the type check, so load rows must also be GeneralInformation.
        val information = arrayList[position] as GeneralInformation
        mposition = position
        // Example: with 10 items, binding position 9 fires onLoadMore once, provided more data is
        // available, no load is pending and a listener is set.
        if (mposition >= itemCount - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true
            loadMoreListener!!.onLoadMore()
        }
        val viewType = getItemViewType(position)
        // Load rows get nothing bound; only text rows fill in their views.
        if (viewType == TEXT_TYPE) {
            (holder as TextTypeViewHolder).bindData(information, position)
            holder.itemView.tag = position
        }
    }

    /**
     * A "status" item with actionType 1 gives TEXT_TYPE and a "status" item with any other
     * actionType gives -1. Every other type gives TYPE_LOAD, so both non-text cases end up with
     * the load layout.
     */
    override fun getItemViewType(position: Int): Int {
        val information = arrayList[position] as GeneralInformation
        val type = information.type
        return if (type == "status") {
            val actionType = information.actionType
            if (actionType == 1) TEXT_TYPE else -1
        } else {
            TYPE_LOAD
        }
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * Starts an implicit ACTION_SEND plain-text intent from the held activity, with the app name
     * as the title extra.
     */
    fun shareText(data: String) {
        mContext!!.packageManager.getLaunchIntentForPackage("com.whatsapp")

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, data)
            putExtra(Intent.EXTRA_TITLE, mContext!!.resources.getString(R.string.app_name))
        }
        mContext!!.startActivity(shareIntent)
    }

    inner class LoadTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class TextTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ationscreen_text: TextViewOutline = itemView.findViewById(R.id.ationscreen_text)
        var shareImage: ImageView = itemView.findViewById(R.id.shareImage)

        @Suppress("DEPRECATION")
        internal fun bindData(shareData: GeneralInformation, position: Int) {

            // FROM_HTML_MODE_LEGACY needs API 24; older devices use the one-argument form, which
            // is deprecated later, hence the suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ationscreen_text.text = Html.fromHtml(shareData.data, Html.FROM_HTML_MODE_LEGACY)
            } else {
                ationscreen_text.text = Html.fromHtml(shareData.data)
            }
            // Auto-linking drops the URL spans already in the text, so the HTML's own links are
            // put back once it has run.
            val anchors = SpannableString(ationscreen_text.text)
            Linkify.addLinks(ationscreen_text, Linkify.ALL);
            val linked = SpannableString(ationscreen_text.text)
            // Each anchor goes back at its old start, end and flags. The positions still line up
            // because linkify adds spans without changing any characters.
            for (anchor in anchors.getSpans(0, anchors.length, URLSpan::class.java)) {
                linked.setSpan(anchor, anchors.getSpanStart(anchor), anchors.getSpanEnd(anchor), anchors.getSpanFlags(anchor))
            }
            ationscreen_text.text = linked
            // Without LinkMovementMethod the link spans show but tapping them does nothing.
            ationscreen_text.movementMethod = LinkMovementMethod.getInstance()
            shareImage.setOnClickListener {
                // This shares the rendered text that the row shows, not the HTML markup.
                shareText(ationscreen_text.text.toString())
            }

        }

    }

    /**
     * Implemented by the owner to fetch more items; onBindViewHolder calls it at most once per
     * pending load.
     */
    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    companion object {
        /**
         * Row type values that getItemViewType returns and onCreateViewHolder compares against;
         * only this class can change them.
         */
        var TYPE_LOAD: Int = 5
            private set
        var TEXT_TYPE: Int = 1
            private set
        val mypreference: String =
            Common.pref_name //Name of the preference
    }
}
