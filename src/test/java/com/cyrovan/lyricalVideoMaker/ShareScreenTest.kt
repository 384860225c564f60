/*
 * Robolectric tests for the two paged share screens, KamaoShareFBActivity and KamaoShareGActivity,
 * each opened on a tag through openTag. Each test waits for the pager's adapter to be attached and
 * then moves through the items with the forward button. Between clicks it advances the main
 * looper's clock five seconds at a time, so that each item's countdown can run out. A forward
 * click made during a countdown is refused with a timer dialog. Once the last item is reached, the
 * submit button claims points, and the expected answers are the English messages that
 * StubApiServer.getPoint gives for a first claim and for a repeated one.
 */
package com.cyrovan.lyricalVideoMaker

import android.app.Activity
import android.os.Looper
import android.view.View

import androidx.viewpager2.widget.ViewPager2

import com.cyrovan.lyricalVideoMaker.AppTestSupport.latestDialogMessage
import com.cyrovan.lyricalVideoMaker.AppTestSupport.letAnswersArrive
import com.cyrovan.lyricalVideoMaker.AppTestSupport.newRegId
import com.cyrovan.lyricalVideoMaker.AppTestSupport.openTag
import com.cyrovan.lyricalVideoMaker.AppTestSupport.waitFor
import com.cyrovan.lyricalVideoMaker.Edata.KamaoShareFBActivity
import com.cyrovan.lyricalVideoMaker.Edata.KamaoShareGActivity

import com.google.android.gms.ads.AdView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {

    private fun pager(activity: Activity) = activity.findViewById<ViewPager2>(R.id.viewpager)

    /**
     * Blocks until the pager has an adapter, which marks the first page of items as arrived, and
     * then returns that adapter's item count.
     */
    private fun waitForItems(activity: Activity): Int {
        waitFor("the first page of items") { pager(activity).adapter != null }
        return pager(activity).adapter!!.itemCount
    }

    /**
     * Runs the main-looper tasks that fall due within five seconds of simulated time. The tests
     * rely on this being long enough for one item's countdown to finish; a longer countdown would
     * leave the following forward click refused.
     */
    private fun countDown() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /** Waits out each countdown and moves forward until the last item's countdown has ended. */
    private fun goToLastItem(activity: Activity) {
        // With 5 items this waits once, then clicks forward 4 times with a wait after each, and
        // ends on index 4 with its countdown done. With 1 item it only waits, because repeat with
        // a count below one runs nothing.
        val count = waitForItems(activity)
        countDown()
        repeat(count - 1) {
            activity.findViewById<View>(R.id.Image_forward).performClick()
            countDown()
        }
    }

    @Test
    fun thePagerMovesOnAfterTheCountdownUpToTheClaim() {
        val activity = openTag(3, "Friendship", KamaoShareFBActivity::class.java).get()
        // The Friendship tag opened with screen type 3 must give exactly three items, so index 2
        // is the last one.
        assertEquals(3, waitForItems(activity))

        // A forward click made before the first countdown ends is refused: the pager stays on
        // index 0, a timer dialog opens, and img_ok closes that dialog.
        activity.findViewById<View>(R.id.Image_forward).performClick()
        assertEquals(0, pager(activity).currentItem)
        val timerDialog = ShadowDialog.getLatestDialog()
        assertTrue(timerDialog.isShowing)
        timerDialog.findViewById<View>(R.id.img_ok).performClick()

        // After the countdown, the same click moves to item 1, where linear_Image2 is still
        // hidden.
        countDown()
        activity.findViewById<View>(R.id.Image_forward).performClick()
        assertEquals(1, pager(activity).currentItem)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.linear_Image2).visibility)

        countDown()
        activity.findViewById<View>(R.id.Image_forward).performClick()
        // On the last item the two layouts swap: linear_Image2 shows and linear_Image hides.
        countDown()
        assertEquals(2, pager(activity).currentItem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linear_Image2).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.linear_Image).visibility)
    }

    /**
     * A page holder shows only its own item's kind, a claim reply that cannot be read only hides
     * the progress bar, and leaving the screen stops its claim, countdown and timer dialog.
     */
    @Test
    fun pagesShowTheirOwnKindAndLeavingStopsTheClaimCountdownAndDialog() {
        // The Good Morning tag must hold at least four items here, since position 3 is bound
        // below.
        val controller = openTag(3, "Good Morning", KamaoShareFBActivity::class.java)
        val activity = controller.get()
        waitForItems(activity)
        val adapter = pager(activity).adapter as KamaoShareFBActivity.ViewPagerAdapter
        // One holder is bound first to item 0 and then to item 3, as a recycled holder would be.
        // The second bind must therefore undo what the first one set: item 3 shows its video
        // layout with the image view hidden.
        val holder = adapter.onCreateViewHolder(pager(activity), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 3)
        assertEquals(View.GONE, holder.imageTypeImageView.visibility)
        assertEquals(View.VISIBLE, holder.videoTypeLinear.visibility)

        // A reply that cannot be decrypted must not escape handlePoints as an exception; its only
        // effect is to hide the progress bar.
        activity.handlePoints("not an encrypted reply")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        // Forward during the countdown opens the timer dialog, and submit starts a claim, so both
        // are still pending when the screen is destroyed.
        activity.findViewById<View>(R.id.Image_forward).performClick()
        val timerDialog = ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.Image_submit).performClick()
        controller.pause().stop().destroy()
        assertFalse(timerDialog.isShowing)
        letAnswersArrive()
        countDown()
        // The bar, hidden above, is visible again after the submit and nothing hides it after
        // destroy, so the claim's reply was not handled. The time text is also not "0", even
        // though five seconds ran after destroy.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertNotEquals("0", activity.textViewTime.text.toString())
    }

    @Test
    fun theGoogleScreenShowsTheTagsItemsUnderAGoogleBanner() {
        val activity = openTag(1, "Good Morning", KamaoShareGActivity::class.java).get()

        // With screen type 1, the Good Morning tag is expected to hold five items.
        assertEquals(5, waitForItems(activity))
        val banner = activity.findViewById<android.view.ViewGroup>(R.id.adView)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(banner.getChildAt(0) is AdView)
    }

    @Test
    fun aFirstClaimSucceedsAndARepeatIsAskedToWait() {
        // StubApiServer.getPoint refuses a second claim that has the same regId, package and
        // screenType. The second opening below reuses this regId in order to reach that case.
        val regId = newRegId()
        val activity = openTag(1, "Friendship", KamaoShareGActivity::class.java, regId).get()
        goToLastItem(activity)

        activity.findViewById<View>(R.id.Image_submit).performClick()
        waitFor("the claim's answer") { latestDialogMessage() != null }
        // This is the reply getPoint gives to a claim key it has not seen before. Closing the
        // dialog with txt_okay dismisses it and finishes the screen.
        assertEquals("Points added to your account.", latestDialogMessage())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_okay).performClick()
        assertEquals(null, latestDialogMessage())
        assertTrue(activity.isFinishing)

        val again = openTag(1, "Friendship", KamaoShareGActivity::class.java, regId).get()
        goToLastItem(again)
        again.findViewById<View>(R.id.Image_submit).performClick()
        waitFor("the repeat claim's answer") { latestDialogMessage() != null }
        // This is getPoint's reply once the key is already in its claimed set.
        assertEquals("You have already collected points. Try again later.", latestDialogMessage())
    }
}
