/*
 * Shows the banner and interstitial of com.google.android.gms.ads on the share screen, using the
 * base screen's ad container, overlay image, failure counter and paging. setAds starts the
 * interstitial when its id is stored, and starts the banner only when showGoogleAd is on. Banner
 * and interstitial failures raise the same appFailed, so failures of one leave fewer retries for
 * the other.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

/**
 * The share screen of KamaoShareFBActivity with Google's banner and interstitial in place of
 * Facebook's.
 */
class KamaoShareGActivity : KamaoShareFBActivity() {
    /**
     * Replaced by each addBannerLoading, which destroys the previous banner first; onDestroy
     * releases the last one.
     */
    private var gAdView: AdView? = null
    private var gInterstitial: InterstitialAd? = null

    override fun setAds() {
        if (Utils(activity!!).gInterstitialId() != null) {
            loadInterstitialG()
        }

        if (sharedPreferences.getBoolean("showGoogleAd", false)) {
            showHideG()
        } else {
            adContainer.visibility = View.GONE
        }
    }

    /**
     * Banner loads share appFailed with the interstitial's failures: at most six in all.
     */
    internal fun showHideG() {
        if (appFailed <= 5 && Utils(activity!!).gBannerId() != null) {
            addBannerLoading()
            adContainer.visibility = View.VISIBLE
            checkDisplayOverlayBanner()
        }
    }

    override fun checkDisplayOverlayBanner() {
        // With intervalTime 1 and a banner click 30 minutes ago, checkTimeB is false, so the
        // overlay stays up even when visibleGoogleAd is on.
        if (!Utils(activity!!).getVisibleGoogleAd() || !Utils(activity!!).checkTimeB()) {
            imageOverlayAdView!!.visibility = View.VISIBLE
        } else {
            imageOverlayAdView!!.visibility = View.GONE
        }
    }

    override fun addBannerLoading() {
        gAdView?.destroy()
        if (adContainer.childCount > 0)
            adContainer.removeAllViews()
        gAdView = AdView(activity)
        gAdView!!.adSize = AdSize.BANNER
        gAdView!!.adUnitId = Utils(activity!!).gBannerId()
        adContainer.addView(gAdView)
        gAdView!!.loadAd(AdRequest.Builder().build())
        gAdView!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(i: Int) {
                // If the interstitial has already failed three times, appFailed goes 4, 5, 6, and
                // the third banner failure ends the rebuilds.
                appFailed++
                adContainer.visibility = View.INVISIBLE
                showHideG()
            }

            override fun onAdLoaded() {
                adContainer.visibility = View.VISIBLE
            }

            // The click covers the banner, its time is stored for checkTimeB, and it is reported.
            override fun onAdLeftApplication() {
                reportAdClick()
                imageOverlayAdView!!.visibility = View.VISIBLE
                Utils(activity!!).setLastTimeB()
            }
        }
    }

    /**
     * The interstitial is retried after a failure while appFailed is at most 2.
     */
    private fun loadInterstitialG() {
        gInterstitial = InterstitialAd(activity)
        gInterstitial!!.adUnitId = Utils(activity!!).gInterstitialId()
        gInterstitial!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(i: Int) {
                // With no banner failures, failures 1 and 2 retry and the third ends it: three
                // loads in all.
                appFailed += 1
                if (appFailed <= 2 && Utils(activity!!).gInterstitialId() != null) {
                    loadInterstitialG()
                }
            }

            override fun onAdClicked() {
                reportAdClick()
                Utils(activity!!).setLastTimef()
            }
        }
        gInterstitial!!.loadAd(AdRequest.Builder().build())
    }

    /**
     * Advances the page, and shows the loaded interstitial on every fifth item.
     */
    override fun showInterstitial() {
        // Moving first makes the check see the new position, so reaching position 4 gives (4 + 1)
        // % 5 == 0; an ad not yet loaded is skipped, not waited for.
        nextItem()
        if (gInterstitial != null && gInterstitial!!.isLoaded && (currentPosition() + 1) % 5 == 0) {
            gInterstitial!!.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        gAdView?.destroy()
    }
}
