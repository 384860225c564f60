/*
 * Serializable tag with a name and numeric id; reading tagName before it is assigned throws.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import java.io.Serializable

class Tags : Serializable {
    lateinit var tagName:String
    var tagId:Int=0
}
