/*
 * Robolectric tests for the tag list screen, which is opened through launchTagList or startTagList
 * with a screen type, a regId and a language index. They check the names of the listed tags and
 * the instruction text. They check the ad ids that Utils holds afterwards, and the internet dialog
 * shown when the shadow ConnectivityManager has no active network. They also check the target
 * class and extras of the intent that a tapped tag starts, and the banner click report that
 * reaches the server's performanceReports list.
 */
package com.cyrovan.lyricalVideoMaker

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyrovan.lyricalVideoMaker.AppTestSupport.latestDialogMessage
import com.cyrovan.lyricalVideoMaker.AppTestSupport.launchTagList
import com.cyrovan.lyricalVideoMaker.AppTestSupport.server
import com.cyrovan.lyricalVideoMaker.AppTestSupport.startTagList
import com.cyrovan.lyricalVideoMaker.AppTestSupport.tapTag
import com.cyrovan.lyricalVideoMaker.AppTestSupport.waitFor
import com.cyrovan.lyricalVideoMaker.Edata.KamaoNativeFBActivity
import com.cyrovan.lyricalVideoMaker.Edata.KamaoNativeGActivity
import com.cyrovan.lyricalVideoMaker.Edata.KamaoShareFBActivity
import com.cyrovan.lyricalVideoMaker.Edata.KamaoShareGActivity
import com.cyrovan.lyricalVideoMaker.Edata.Utils
import com.cyrovan.lyricalVideoMaker.Edata.text.TextViewOutline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TagListTest {

    @Test
    fun showsTheTagsAndInstructionAndSavesTheAdIds() {
        val activity = launchTagList(screenType = 2, languageIndex = 2).get()

        val tags = activity.findViewById<RecyclerView>(R.id.recycleviewTrending)
        // Reads the shown rows in order. Only rows laid out as children are counted, so all four
        // tags must fit on the screen at once.
        val names = (0 until tags.childCount).map { tags.getChildAt(it).findViewById<TextView>(R.id.categoryName).text.toString() }
        assertEquals(listOf("Good Morning", "Festivals", "Motivation", "Friendship"), names)
        assertEquals(activity.getString(R.string.Hst24), activity.findViewById<TextViewOutline>(R.id.instruction).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.maincard).visibility)
        // A new Utils reads the values back, so the screen must have stored them where Utils
        // looks, not merely held them in memory.
        val utils = Utils(activity)
        assertEquals("ca-app-pub-3940256099942544/6300978111", utils.gBannerId())
        assertEquals("IMG_16_9_APP_INSTALL#000000000000000_000000000000003", utils.fbnadId())
        assertEquals(2, utils.language_index)
    }

    @Test
    fun offlineShowsTheInternetDialog() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This is set before the screen starts, so the screen's first network check finds no
        // active network.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val activity = startTagList(screenType = 1, regId = 7, languageIndex = 1).get()

        waitFor("the internet dialog") { latestDialogMessage() != null }
        assertEquals(activity.getString(R.string.internet_error), latestDialogMessage())
    }

    @Test
    fun aTagOpensTheScreenOfItsScreenType() {
        val screens = mapOf(1 to KamaoShareGActivity::class.java, 2 to KamaoNativeGActivity::class.java,
                3 to KamaoShareFBActivity::class.java, 4 to KamaoNativeFBActivity::class.java)
        for ((screenType, screen) in screens) {
            // A fresh tag list is opened for each screen type. Festivals must carry tagId 2, and
            // the regId and screen type must be passed on to the next screen unchanged.
            val intent = tapTag(launchTagList(screenType, regId = 42).get(), "Festivals")

            assertEquals(screen.name, intent.component!!.className)
            assertEquals(2, intent.getIntExtra("tagId", 0))
            assertEquals(42, intent.getIntExtra("regId", 0))
            assertEquals(screenType, intent.getIntExtra("screenType", 0))
        }
    }

    @Test
    fun aBannerClickIsReportedAndCoversTheBanner() {
        val activity = launchTagList(screenType = 1, regId = 77).get()
        val overlay = activity.findViewById<View>(R.id.Image_overlayadview)
        assertEquals(View.GONE, overlay.visibility)
        // checkTimeB is true before the click and false after it, so the click changes the state
        // that it reads.
        assertTrue(Utils(activity).checkTimeB())

        // Calls the banner's own listener directly, as the ad SDK would when a click takes the
        // user out of the app.
        activity.mAdView!!.adListener.onAdLeftApplication()

        // Reports arrive on another thread, so the test waits for them. Each report is compact
        // Gson text, so the key and the number are matched with no space between them; a regId
        // sent as the string "77" would not match.
        waitFor("the click report") { server.performanceReports.any { it.contains("\"regId\":77") } }
        assertTrue(server.performanceReports.any { it.contains("\"adType\":1") && it.contains(activity.packageName) })
        assertEquals(View.VISIBLE, overlay.visibility)
        assertFalse(Utils(activity).checkTimeB())
    }
}
