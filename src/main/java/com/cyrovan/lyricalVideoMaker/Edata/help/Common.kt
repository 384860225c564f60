package com.cyrovan.lyricalVideoMaker.Edata.help

import android.app.Activity

object Common {
    const val pref_name = "lyricalVideoMaker"

    /**
     * True for an activity that is neither null, finishing nor destroyed.
     */
    fun isAlive(activity: Activity?): Boolean {
        return activity != null && !activity.isFinishing && !activity.isDestroyed
    }
}
