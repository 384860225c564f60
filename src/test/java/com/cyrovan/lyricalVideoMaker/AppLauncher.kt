package com.cyrovan.lyricalVideoMaker

import android.content.Intent
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyrovan.lyricalVideoMaker.Edata.text.TextViewOutline

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app here: launches the tag list under Robolectric as the calling app does, with the
 * extras given as -D properties, against the API server of the api_base_url setting (the stand-in
 * of stubs/), and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainHashtagListActivity::class.java)
                .putExtra("regId", Integer.getInteger("regId", 1))
                .putExtra("isVisitFun", System.getProperty("isVisitFun", "true").toBoolean())
                .putExtra("screenType", Integer.getInteger("screenType", 1))
                .putExtra("language_index", Integer.getInteger("language_index", 1))
                .putExtra("intervalTime", Integer.getInteger("intervalTime", 1))
                .putExtra("countLimit", Integer.getInteger("countLimit", 5))
        val activity = Robolectric.buildActivity(MainHashtagListActivity::class.java, intent).setup().get()
        val tags = activity.findViewById<RecyclerView>(R.id.recycleviewTrending)
        AppTestSupport.waitFor("the tag list or a dialog") { tags.childCount > 0 || ShadowDialog.getLatestDialog()?.isShowing == true }

        println("Instruction: " + activity.findViewById<TextViewOutline>(R.id.instruction).text)
        for (i in 0 until tags.childCount) {
            println("Tag: " + tags.getChildAt(i).findViewById<TextView>(R.id.categoryName).text)
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog: " + it.findViewById<TextView>(R.id.messageTextView).text)
        }
    }
}
