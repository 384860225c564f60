/*
 * Looks the views of activity_kamao_native_g up by id on the activity. Nothing is cached, so each
 * read of a property runs findViewById again and finds the view only after setContentView has
 * inflated that layout.
 */
package kotlinx.android.synthetic.main.activity_kamao_native_g

import android.app.Activity
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.cyrovan.lyricalVideoMaker.R

/**
 * The views of activity_kamao_native_g that KamaoNativeGActivity uses by their ids.
 */
val Activity.Image_submit: ImageView
    get() = findViewById(R.id.Image_submit)

val Activity.bottomlayout: RelativeLayout
    get() = findViewById(R.id.bottomlayout)

val Activity.recycleviewShare: RecyclerView
    get() = findViewById(R.id.recycleviewShare)

val Activity.progressBar: ProgressBar
    get() = findViewById(R.id.progressBar)
