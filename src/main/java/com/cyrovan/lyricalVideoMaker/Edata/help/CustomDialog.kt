/*
 * Builds a message dialog without a title from R.layout.dialog; it fills the screen width, sits
 * centred over a transparent window background and uses the DialogAnimationn animations. Neither
 * button dismisses the dialog here: OnButtonClick receives it and decides.
 */
package com.cyrovan.lyricalVideoMaker.Edata.help

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.cyrovan.lyricalVideoMaker.R

class CustomDialog {

    interface OnButtonClick {
        fun onOkayClick(dialog: Dialog)

        /**
         * Optional: the default does nothing and returns null, so with it the cancel view leaves
         * the dialog open.
         */
        fun onCancelClick(dialog: Dialog): Void? {
            return null
        }
    }

    /**
     * A message dialog without title that back or an outside touch cannot cancel; OK and the
     * cancel view hand the dialog to the listener.
     */
    fun commonDialog(activity: Activity, message: String, listener: OnButtonClick, okText: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val lp = WindowManager.LayoutParams()
        // Copying the window's current attributes first keeps every setting that is not overridden
        // below.
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        lp.windowAnimations = R.style.DialogAnimationn
        dialog.window!!.attributes = lp
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<TextView>(R.id.messageTextView).text = message
        val okay = dialog.findViewById<TextView>(R.id.txt_okay)
        okay.text = okText
        okay.setOnClickListener { listener.onOkayClick(dialog) }
        dialog.findViewById<TextView>(R.id.cancelTextview).setOnClickListener { listener.onCancelClick(dialog) }

        // For a finishing or destroyed activity the dialog is built but never shown.
        if (Common.isAlive(activity))
            dialog.show()
    }
}
