package com.cyrovan.lyricalVideoMaker

import android.app.Activity
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.cyrovan.lyricalVideoMaker.AppTestSupport.latestDialogMessage
import com.cyrovan.lyricalVideoMaker.AppTestSupport.openTag
import com.cyrovan.lyricalVideoMaker.AppTestSupport.waitFor
import com.cyrovan.lyricalVideoMaker.Edata.KamaoNativeFBActivity
import com.cyrovan.lyricalVideoMaker.Edata.KamaoNativeGActivity
import com.cyrovan.lyricalVideoMaker.Edata.help.FBNativeAdAdapter
import com.cyrovan.lyricalVideoMaker.Edata.help.GGNativeAdAdapter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        assertEquals(10 + 1, list.adapter!!.itemCount)

        activity.findViewById<View>(R.id.Image_submit).performClick()
        assertEquals(activity.getString(R.string.scrollToCollect), latestDialogMessage())
        ShadowDialog.getLatestDialog().dismiss()

        // The attached adapter must tell the list of each page that the text adapter is notified of.
        var notified = 0
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { notified++ }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { notified++ }
        })
        val bottom = activity.findViewById<View>(R.id.bottomlayout)
        while (bottom.visibility != View.VISIBLE) {
            val shown = list.layoutManager!!.itemCount
            val told = notified
            list.scrollToPosition(shown - 1)
            waitFor("the next page") { bottom.visibility == View.VISIBLE || (list.layoutManager!!.itemCount > shown + 1 && notified > told) }
        }
        assertEquals(50 + 50 / 7, list.layoutManager!!.itemCount)

        activity.findViewById<View>(R.id.Image_submit).performClick()
        waitFor("the claim's answer") { latestDialogMessage() != activity.getString(R.string.scrollToCollect) && latestDialogMessage() != null }
        assertEquals("Points added to your account.", latestDialogMessage())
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
