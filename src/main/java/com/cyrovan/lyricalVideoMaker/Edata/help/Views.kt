/*
 * One-line visibility setters. The @JvmName renames keep the plain-function copies from clashing
 * with the extensions, which compile to the same static signatures.
 */
package com.cyrovan.lyricalVideoMaker.Edata.help

import android.view.View

fun View.beGone() {
    visibility = View.GONE
}

fun View.beVisible() {
    visibility = View.VISIBLE
}

@JvmName("beGoneView")
fun beGone(view: View) = view.beGone()

@JvmName("beVisibleView")
fun beVisible(view: View) = view.beVisible()
