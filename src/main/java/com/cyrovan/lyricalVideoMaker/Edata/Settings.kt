/*
 * Serializable settings holder with a message, ad settings in the nested ADs and an optional tag
 * list. Nothing here assigns the privately set fields.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import java.io.Serializable

class Settings : Serializable {

    var message: String? = null
        private set
    /**
     * lateinit, so reading ads before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var ads: ADs

    var tags: ArrayList<Tags>? = null
        private set

    /**
     * Groups string values and nullable flags and numbers; each one stays null unless something
     * sets it.
     */
    class ADs : Serializable {

        var fbInterstitial: String? = null
            private set

        var googleNative: String? = null
            private set

        var fbNative: String? = null
            private set

        var fbBanner: String? = null
            private set

        var gInterstitial: String? = null
            private set

        var gBanner: String? = null
            private set

        var visibleFacebookAd: Boolean? = null
            private set

        var showFacebookAd: Boolean? = null
            private set

        var visibleGoogleAd: Boolean? = null
            private set

        var showGoogleAd: Boolean? = null
            private set

        var whichAdFirst: Int? = null
            private set

        var displayAd: Int? = null
            private set

    }


}
