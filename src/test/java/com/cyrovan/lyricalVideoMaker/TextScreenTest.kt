/*
 * Robolectric tests for the two text screens, KamaoNativeGActivity (screen type 2) and
 * KamaoNativeFBActivity (screen type 4), each run through two shared helpers.
 * pagesThroughToTheClaim scrolls the RecyclerView to its end, page by page, until the bottom
 * layout appears, and then claims points. loadsComeBackAfterAStopAnOutageAndAnError calls loadMore
 * by hand through a lifecycle stop, a lost network and a stopped server. After each of these it
 * checks that the rows grow in steps of ten and that no placeholder row is left behind. The
 * per-screen tests pass in the activity class, the screen type, and lambdas that read shareItems
 * and call loadMore.
 */
package com.cyrovan.lyricalVideoMaker

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import androidx.recyclerview.widget.RecyclerView

import com.cyrovan.lyricalVideoMaker.AppTestSupport.latestDialogMessage
import com.cyrovan.lyricalVideoMaker.AppTestSupport.letAnswersArrive
import com.cyrovan.lyricalVideoMaker.AppTestSupport.launchTagList
import com.cyrovan.lyricalVideoMaker.AppTestSupport.openTag
import com.cyrovan.lyricalVideoMaker.AppTestSupport.server
import com.cyrovan.lyricalVideoMaker.AppTestSupport.stopServer
import com.cyrovan.lyricalVideoMaker.AppTestSupport.tapTag
import com.cyrovan.lyricalVideoMaker.AppTestSupport.waitFor
import com.cyrovan.lyricalVideoMaker.Edata.GeneralInformation
import com.cyrovan.lyricalVideoMaker.Edata.KamaoNativeFBActivity
import com.cyrovan.lyricalVideoMaker.Edata.KamaoNativeGActivity
import com.cyrovan.lyricalVideoMaker.Edata.help.FBNativeAdAdapter
import com.cyrovan.lyricalVideoMaker.Edata.help.GGNativeAdAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TextScreenTest {

    /**
     * The first page shows through the native-ad adapter, load-more appends the next pages, and
     * past the last page the submit claims points.
     */
    private fun pagesThroughToTheClaim(activity: Activity, adapterClass: Class<*>) {
        val list = activity.findViewById<RecyclerView>(R.id.recycleviewShare)
        waitFor("the first page") { list.adapter != null }
        assertTrue(adapterClass.isInstance(list.adapter))
        // The count is the ten rows of the first page plus one row that the adapter adds.
        assertEquals(10 + 1, list.adapter!!.itemCount)
        waitFor("the first row") { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!
        list.adapter!!.onBindViewHolder(row, 0)
        val text = row.itemView.findViewById<TextView>(R.id.ationscreen_text).text as Spanned
        // The first row's text must carry exactly one link span, with the URL the item gives.
        assertEquals(listOf("https://example.com/q/101"), text.getSpans(0, text.length, URLSpan::class.java).map { it.url })

        activity.findViewById<View>(R.id.Image_submit).performClick()
        // A submit made before the last page is refused with the scrollToCollect message.
        assertEquals(activity.getString(R.string.scrollToCollect), latestDialogMessage())
        ShadowDialog.getLatestDialog().dismiss()

        // The attached adapter must tell the list of each page that the text adapter is notified of.
        var notified = 0
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { notified++ }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { notified++ }
        })
        val bottom = activity.findViewById<View>(R.id.bottomlayout)
        // Each pass scrolls to the last row to start load-more. It then waits for one of two
        // things: the bottom layout appearing, which ends the paging, or the list growing by more
        // than one row together with an observer call. Growth by a single row does not end the
        // wait.
        while (bottom.visibility != View.VISIBLE) {
            val shown = list.layoutManager!!.itemCount
            val told = notified
            list.scrollToPosition(shown - 1)
            waitFor("the next page") { bottom.visibility == View.VISIBLE || (list.layoutManager!!.itemCount > shown + 1 && notified > told) }
        }
        // The expected count is fifty rows plus one added row for every whole seven. 50 / 7 is 7
        // in integer division, so the list holds 57 rows in all.
        assertEquals(50 + 50 / 7, list.layoutManager!!.itemCount)

        activity.findViewById<View>(R.id.Image_submit).performClick()
        // Waits past the earlier scrollToCollect message for the claim's own answer.
        waitFor("the claim's answer") { latestDialogMessage() != activity.getString(R.string.scrollToCollect) && latestDialogMessage() != null }
        assertEquals("Points added to your account.", latestDialogMessage())
    }

    /**
     * A first page cancelled by leaving the screen loads on coming back. A page asked for again
     * while offline keeps one placeholder, and it loads on resuming online, as do a page that
     * the server failed and one cancelled by leaving. A claim reply that cannot be read only
     * hides the progress bar.
     */
    private fun <T : AppCompatActivity> loadsComeBackAfterAStopAnOutageAndAnError(
            screen: Class<T>, screenType: Int, rows: (T) -> ArrayList<Any>, loadMore: (T, Boolean) -> Unit) {
        val intent = tapTag(launchTagList(screenType).get(), "Good Morning")
        // Stopping right after start cancels the first page's request, so the ten rows seen after
        // restart must come from a second load.
        val controller = Robolectric.buildActivity(screen, intent).create().start().stop()
        controller.restart().resume()
        val activity = controller.get()
        waitFor("the first page on coming back") { rows(activity).size == 10 }

        // Counts rows of type "load". The cast assumes every row is a GeneralInformation, so any
        // other kind of row would throw here.
        fun placeholders() = rows(activity).count { (it as GeneralInformation).type == "load" }
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is saved here so that the same one can be restored below.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Asks for the next page, and then for that same page again, while offline; together the
        // two calls may leave only one placeholder row.
        loadMore(activity, true)
        loadMore(activity, false)
        assertEquals(1, placeholders())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Pausing and resuming is what retries the pending page once the network is back, giving
        // 20 rows and no placeholder.
        controller.pause().resume()
        waitFor("the second page online") { rows(activity).size == 20 && placeholders() == 0 }

        stopServer()
        // With the server stopped, the third page's request fails; resuming afterwards must load
        // it, giving 30 rows.
        loadMore(activity, true)
        letAnswersArrive()
        server
        controller.pause().resume()
        waitFor("the third page after the error") { rows(activity).size == 30 && placeholders() == 0 }

        loadMore(activity, true)
        // The fourth page is asked for and the screen is left at once, so that load is cancelled
        // and must start again on resume, giving 40 rows.
        controller.pause().stop().restart().resume()
        waitFor("the fourth page on coming back") { rows(activity).size == 40 && placeholders() == 0 }

        (activity as? KamaoNativeGActivity)?.handlePoints("not an encrypted reply")
        (activity as? KamaoNativeFBActivity)?.handlePoints("not an encrypted reply")
        // Only one of the two casts above matches the activity. With either screen, a claim reply
        // that cannot be read only hides the progress bar.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun theGoogleTextScreenLoadsAgainAfterAStopAnOutageAndAnError() {
        // When next is true the index is stepped before loading, so the call asks for the
        // following page; when it is false, the call asks for the current index again.
        loadsComeBackAfterAStopAnOutageAndAnError(KamaoNativeGActivity::class.java, 2, { it.shareItems }) { activity, next ->
            if (next) activity.index++
            activity.loadMore(activity.index)
        }
    }

    @Test
    fun theFacebookTextScreenLoadsAgainAfterAStopAnOutageAndAnError() {
        loadsComeBackAfterAStopAnOutageAndAnError(KamaoNativeFBActivity::class.java, 4, { it.shareItems }) { activity, next ->
            if (next) activity.index++
            activity.loadMore(activity.index)
        }
    }

    @Test
    fun theGoogleTextScreenPagesToTheClaim() {
        pagesThroughToTheClaim(openTag(2, "Good Morning", KamaoNativeGActivity::class.java).get(), GGNativeAdAdapter::class.java)
    }

    @Test
    fun theFacebookTextScreenPagesToTheClaim() {
        pagesThroughToTheClaim(openTag(4, "Good Morning", KamaoNativeFBActivity::class.java).get(), FBNativeAdAdapter::class.java)
    }
}
