/*
 * Serializable holder for a status flag, two message strings and a list of GeneralInformation;
 * outside code can read these values but not set them.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import java.io.Serializable

class ActionHelp : Serializable {

    var messageHindi: String? = null
        private set

    var message: String? = null
        private set

    var status: Boolean? = null
        private set

    val generalInformations = ArrayList<GeneralInformation>()

    companion object {
        private const val serialVersionUID = 1L
    }
}
