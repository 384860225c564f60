package com.cyrovan.lyricalVideoMaker

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment

import apistub.StubApiServer

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

/**
 * Runs the app as the calling app does, against the stand-in API server of stubs/.
 */
object AppTestSupport {
    private var running: StubApiServer? = null
    val server: StubApiServer get() = running ?: StubApiServer.start().also { running = it }

    /** Stops the server; the next use of server starts it again. */
    fun stopServer() {
        running?.stop()
        running = null
    }

    private val regIds = java.util.concurrent.atomic.AtomicInteger(1000)

    /** A registration id no other test has claimed points with. */
    fun newRegId() = regIds.incrementAndGet()

    /** Runs the main looper, and lets time pass, until the condition holds (the API answers off it). */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs the main looper for about 300 ms of real time, so that an answer on its way is handled. */
    fun letAnswersArrive() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Launches the tag list with the extras that the calling app passes, and waits for its tags. */
    fun launchTagList(screenType: Int, regId: Int = newRegId(), languageIndex: Int = 1): ActivityController<MainHashtagListActivity> {
        val controller = startTagList(screenType, regId, languageIndex)
        val tags = controller.get().findViewById<RecyclerView>(R.id.recycleviewTrending)
        waitFor("the tag list") { tags.adapter != null && tags.childCount > 0 }
        return controller
    }

    fun startTagList(screenType: Int, regId: Int, languageIndex: Int): ActivityController<MainHashtagListActivity> {
        server
        val intent = Intent(RuntimeEnvironment.getApplication(), MainHashtagListActivity::class.java)
                .putExtra("regId", regId)
                .putExtra("isVisitFun", true)
                .putExtra("screenType", screenType)
                .putExtra("language_index", languageIndex)
                .putExtra("intervalTime", 1)
                .putExtra("countLimit", 5)
        return Robolectric.buildActivity(MainHashtagListActivity::class.java, intent).setup()
    }

    /** Taps the tag with this name and returns the intent of the screen that it starts. */
    fun tapTag(activity: Activity, tagName: String): Intent {
        val tags = activity.findViewById<RecyclerView>(R.id.recycleviewTrending)
        val card = (0 until tags.childCount).map { tags.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.categoryName).text == tagName }
        card.findViewById<View>(R.id.cardCategory).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    /** Opens a tag from the tag list of this screenType, as a user does, and starts its screen. */
    fun <T : Activity> openTag(screenType: Int, tagName: String, screen: Class<T>, regId: Int = newRegId()): ActivityController<T> {
        val tagList = launchTagList(screenType, regId)
        val intent = tapTag(tagList.get(), tagName)
        return Robolectric.buildActivity(screen, intent).setup()
    }

    fun latestDialogMessage(): String? {
        val dialog = ShadowDialog.getLatestDialog() ?: return null
        return if (dialog.isShowing) dialog.findViewById<TextView>(R.id.messageTextView)?.text?.toString() else null
    }
}
