/*
 * Serializable list item whose type and actionType decide how ActionTextAdapter shows its data
 * string.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import java.io.Serializable

class GeneralInformation(type: String) :
    Serializable {
    var type: String = type
    var data: String = ""
    var id: Int = 0
    var actionType: Int = 0
    var thumb: String = ""
}
