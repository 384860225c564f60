/*
 * Shows a list of tags fetched from a settings endpoint, with a banner ad below it. A step posted
 * from onCreate reads the launch extras into registerId, screenType and Utils, then setSettings
 * sends an encrypted request. handleSettings stores the reply's ad ids and flags in shared
 * preferences, fills the RecyclerView through TrendingListVAdapter, and picks the instruction text
 * and ad network from screenType. showProgressbar and hideprogressbar bracket the request and
 * toggle wait, which blocks the back key. Each banner loader retries itself on failure, counting
 * failures in appFailed, and ad clicks are reported to a performance endpoint.
 */
package com.cyrovan.lyricalVideoMaker

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.gson.Gson
import com.cyrovan.lyricalVideoMaker.Edata.Settings
import com.cyrovan.lyricalVideoMaker.Edata.TrendingListVAdapter
import com.cyrovan.lyricalVideoMaker.Edata.Utils
import com.cyrovan.lyricalVideoMaker.Edata.help.Common
import com.cyrovan.lyricalVideoMaker.Edata.help.ConnectionHandler
import com.cyrovan.lyricalVideoMaker.Edata.help.CustomDialog
import com.cyrovan.lyricalVideoMaker.Edata.help.EnCryptos
import com.cyrovan.lyricalVideoMaker.Edata.help.MarginItemDecorator
import com.cyrovan.lyricalVideoMaker.Edata.help.beGone
import com.cyrovan.lyricalVideoMaker.Edata.help.beVisible
import com.cyrovan.lyricalVideoMaker.Edata.help.flowlayoutmanager.FlowLayoutManager
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiUtils
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiIface
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.CustomApiObserver
import com.cyrovan.lyricalVideoMaker.Edata.text.TextViewOutline

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class MainHashtagListActivity : AppCompatActivity() {
    internal var mAdView: com.google.android.gms.ads.AdView? = null
internal lateinit var adContainer: LinearLayout
    internal var mAdViewFB: com.facebook.ads.AdView? = null
    /**
     * Counts banner load failures for both networks, and is never reset here. showHideG and
     * showHideF only load while it is at most 5, so loads run with counts 0 through 5, and the
     * sixth failure (count 6) stops the retries.
     */
    private var appFailed = 0


    /**
     * True only while the settings request is pending. Only false and true are assigned here, so
     * the !! in onBackPressed holds.
     */
    internal var wait: Boolean? = false


    internal lateinit var cd: ConnectionHandler
    /**
     * Shown or hidden over the banner by the checkDisplayOverlayBanner methods and after an ad
     * click.
     */
    private var imageOverlayAdView: ImageView? = null

    internal lateinit var sharedPreferences: SharedPreferences
    internal var pref_name = Common.pref_name


    /**
     * Counterpart of showProgressbar: it clears wait so back works again and swaps the spinner for
     * the main card.
     */
    fun hideprogressbar() {
        wait = false
        beGone(findViewById(R.id.progressBar))
        beVisible(findViewById<CardView>(R.id.maincard))


    }


    /**
     * Comes from the "screenType" extra. A value of 1 or 3 selects the Google banner and the st13
     * texts and sends 1 in the request. Any other value, including the default 0, selects the
     * com.facebook.ads banner and the st24 texts and sends 2.
     */
    var screenType: Int = 0


    /**
     * Set from the "regId" extra and passed to TrendingListVAdapter; it stays 0 unless both
     * required extras are present.
     */
    internal var registerId = 0

    private var trendingListAdapter: TrendingListVAdapter? = null

    /**
     * Recreated on every handleSettings call rather than reused.
     */
    lateinit var flowLayoutManager: FlowLayoutManager


    private lateinit var myCompositeDisposable: CompositeDisposable

    private var mAPIService: ApiIface? = null
    lateinit var res: String

    internal var adShowUp = 0
    internal var showGoogleAd = false

    /**
     * While wait is true the back key is swallowed, so the user cannot leave during the settings
     * request.
     */
    override fun onBackPressed() {
        if (!wait!!)
            super.onBackPressed()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {


        setTheme(R.style.AppThemeTags)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_selection)

        sharedPreferences = getSharedPreferences(pref_name, Context.MODE_PRIVATE)
        // Stored before the calls below, because they and later methods all read the companion
        // field with !!.
        MainHashtagListActivity.activity = this

        mAPIService = ApiUtils.getAPIService(activity!!)
        myCompositeDisposable = CompositeDisposable()
        cd = ConnectionHandler(activity!!)
        adContainer = findViewById(R.id.adView)
        imageOverlayAdView = findViewById(R.id.Image_overlayadview)
        // A no-op listener makes the view clickable, so it consumes taps instead of passing them
        // to views beneath it.
        imageOverlayAdView!!.setOnClickListener { }


        // Extras are read and settings requested 100 ms after creation. Without both "regId" and
        // "isVisitFun", registerId and screenType stay 0.
        Handler().postDelayed({
            if (intent.hasExtra("regId") && intent.hasExtra("isVisitFun")) {
                registerId = intent.getIntExtra("regId", 0)
                Utils(activity!!).setCountLimit(intent.getIntExtra("countLimit", 0))
                // Defaults to 1 when the extra is missing, and 1 selects the st texts in
                // handleSettings.
                Utils(activity!!).language_index = intent.getIntExtra("language_index", 1)
                Utils(activity!!).setIntervalTime(intent.getIntExtra("intervalTime", 1))
                screenType = intent.getIntExtra("screenType", 0)
            }


            setSettings()


        }, 100)


    }

    private fun setSettings() {
        showProgressbar()



        // When offline, no request is sent; the dialog shown instead finishes the activity when OK
        // is pressed.
        if (cd.isConnectingToInternet) {

            val jRequest = JSONObject()
            try {
                jRequest.put("languageId", 0)
                jRequest.put("packageName", packageName)
                // Example: screenType 3 sends 1, while 0 or 2 sends 2.
                jRequest.put("screenType", if (screenType == 1 || screenType == 3) 1 else 2)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var requestBody: RequestBody? = null
            try {
                // The JSON is sent only as text produced by EnCryptos.Encrypt, and the reply is
                // decrypted the same way in handleSettings.
                requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(), activity!!))

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The network call runs on the io scheduler and the callbacks on the main thread, so
            // handleSettings and handleError can touch views.
            myCompositeDisposable.add(mAPIService!!.settingDPRx(requestBody!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object: CustomApiObserver(), Disposable {
                        // The base observer's onNext runs first, then the reply is parsed.
                        override fun onNext(res: String) {
                            super.onNext(res)
                            handleSettings(res)
                        }

                        // All three error callbacks go to handleError, so each failure ends in a
                        // dialog that closes the activity.
                        override fun onCommonError(e: String) {
                            handleError(e)
                        }

                        override fun onBadGateway(e: String) {
                            handleError(e)
                        }

                        override fun onBadRequest(e: String) {
                            handleError(e)
                        }
                    }))

        } else {
            hideprogressbar()
            showDialog(getString(R.string.internet_error))



        }


    }

    /**
     * Hides the spinner before showing the dialog, so the back key is no longer blocked.
     */
    private fun handleError(message: String) {
        hideprogressbar()
        showDialog(message)
    }




    /**
     * Any exception here is caught, logged and shown as the common error, and the progress bar is
     * still hidden at the end, so the back button works again.
     */
    fun handleSettings(res: String?) {

        try {
            // The reply is the encrypted text; it is decrypted first and only then parsed by Gson
            // into Settings.
            val settings = Gson().fromJson(EnCryptos.Decrypt(res!!, activity!!), Settings::class.java)
            // The scope function fills one editor, and SharedPreferences.apply() at its end
            // updates memory at once, so the getBoolean reads further down already see these
            // values.
            sharedPreferences.edit().apply {

                // An id sent as the text "null" is stored as a real null rather than as that text.
                // The five blocks below follow the same rule.
                if (settings.ads.gBanner.equals("null"))
                    putString("banner", null)
                else
                    putString("banner", settings.ads.gBanner)
                if (settings.ads.fbBanner.equals("null"))
                    putString("fbbanneradId", null)
                else
                    putString("fbbanneradId", settings.ads.fbBanner)

                if (settings.ads.fbInterstitial.equals("null"))
                    putString("fbadId", null)
                else
                    putString("fbadId", settings.ads.fbInterstitial)

                if (settings.ads.gInterstitial.equals("null"))
                    putString("key", null)
                else
                    putString("key", settings.ads.gInterstitial)

                if (settings.ads.googleNative.equals("null"))
                    putString("nadId", null)
                else
                    putString("nadId", settings.ads.googleNative)

                if (settings.ads.fbNative.equals("null"))
                    putString("fbnadId", null)
                else
                    putString("fbnadId", settings.ads.fbNative)

                // These six flags use !!, so a reply missing any of them throws, skips the list
                // setup and reaches the common-error dialog.
                putInt("displayad", settings.ads.displayAd!!)
                putInt("whichAdFirst", settings.ads.whichAdFirst!!)
                putBoolean("showFacebookAd", settings.ads.showFacebookAd!!)
                putBoolean("showGoogleAd", settings.ads.showGoogleAd!!)
                putBoolean("visibleGoogleAd", settings.ads.visibleGoogleAd!!)
                putBoolean("visibleFacebookAd", settings.ads.visibleFacebookAd!!)

            }.apply()




            val strings = settings.tags








            flowLayoutManager = FlowLayoutManager()
            flowLayoutManager.setAutoMeasureEnabled(true)




            // A null or empty tag list shows the server's message, whose OK finishes the activity.
            // The code below still runs, and with null tags the adapter stays null. A null message
            // throws and ends in the common-error dialog.
            if (strings == null || strings.isEmpty()) {
                showDialog(settings.message!!)
            }

            trendingListAdapter = strings?.let { TrendingListVAdapter(this, it, registerId, screenType) }
            findViewById<RecyclerView>(R.id.recycleviewTrending).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.recycleviewTrending).setItemAnimator(null)

            // The margin decorator is added only while none is attached, so a second reply does
            // not stack margins.
            if (findViewById<RecyclerView>(R.id.recycleviewTrending).getItemDecorationCount() == 0) {
                findViewById<RecyclerView>(R.id.recycleviewTrending).removeItemDecoration(MarginItemDecorator())
                findViewById<RecyclerView>(R.id.recycleviewTrending).addItemDecoration(MarginItemDecorator())
            }

            findViewById<RecyclerView>(R.id.recycleviewTrending).setLayoutManager(flowLayoutManager)

            findViewById<RecyclerView>(R.id.recycleviewTrending).setAdapter(trendingListAdapter)



            // The screen type decides both the instruction text and which ad network's flag is
            // checked.
            when {
                screenType == 1 || screenType == 3 -> {

                    // Any language_index other than 1 picks the H-prefixed strings; 1 picks the
                    // plain ones.
                    if (Utils(activity!!).language_index != 1) {
                        findViewById<TextViewOutline>(R.id.instruction).text = getString(R.string.Hst13)

                    } else {
                        findViewById<TextViewOutline>(R.id.instruction).text = getString(R.string.st13)

                    }

                    // When the flag is off or missing, the container is removed from layout and no
                    // banner is built.
                    if (sharedPreferences.getBoolean("showGoogleAd", false))
                        showHideG()
                    else
                        adContainer.setVisibility(View.GONE)

                }
                else -> {
                    if (Utils(activity!!).language_index != 1) {
                        findViewById<TextViewOutline>(R.id.instruction).text = getString(R.string.Hst24)

                    } else {
                        findViewById<TextViewOutline>(R.id.instruction).text = getString(R.string.st24)

                    }
                    if (sharedPreferences.getBoolean("showFacebookAd", false))
                        showHideF()
                    else
                        adContainer.setVisibility(View.GONE)

                }
            }


        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            showDialog(getString(R.string.common_error))
        }

        // Runs after success or a caught exception, so wait is always cleared here.
        hideprogressbar()
    }

    /**
     * Reads regId and screenType straight from the intent, defaulting to 0, and sends screenType
     * as adType. The reply and all errors are ignored, and nothing is sent while offline.
     */
    private fun reportAdClick() {

        if (cd.isConnectingToInternet) {

            val jRequest = JSONObject()
            try {
                jRequest.put("regId", intent.getIntExtra("regId", 0))
                jRequest.put("package", activity!!.getPackageName())
                jRequest.put("adType", intent.getIntExtra("screenType", 0))




            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var requestBody: RequestBody? = null
            try {
                requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(), activity!!))

            } catch (e: Exception) {
                e.printStackTrace()
            }

            myCompositeDisposable.add(mAPIService!!.performance(requestBody!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object: CustomApiObserver(), Disposable {
                        override fun onNext(res: String) {
                            super.onNext(res)
                        }

                        override fun onBadGateway(e: String) {

                        }

                        override fun onCommonError(e: String) {

                        }

                        override fun onBadRequest(e: String) {

                        }
                    }))

        }


    }


    /**
     * The banner is built only when there is an id and fewer than six failures; otherwise the
     * container keeps its current visibility.
     */
    internal fun showHideF() {
        if (appFailed <= 5 && Utils(activity!!).fbbanneradId() != null) {
            addBannerLoadingFB()
            adContainer.setVisibility(View.VISIBLE)
            checkDisplayOverlayBannerFB()
        }
    }

    /**
     * The overlay is hidden only when the visibleFacebookAd flag is set and checkTimeBf returns
     * true; otherwise it stays visible.
     */
    internal fun checkDisplayOverlayBannerFB() {
        if (!Utils(activity!!).getVisibleFacebookAd())
            imageOverlayAdView!!.setVisibility(View.VISIBLE)
        else {
            if (Utils(activity!!).checkTimeBf())
                imageOverlayAdView!!.setVisibility(View.GONE)
            else
                imageOverlayAdView!!.visibility = View.VISIBLE

        }
    }

    /**
     * Each call destroys the previous banner and clears the container, so only one banner is ever
     * attached. The listener is set before loadAd, so the first result is not missed.
     */
    fun addBannerLoadingFB() {

        if (mAdViewFB != null) {

            mAdViewFB!!.destroy()
            mAdViewFB = null

        }

        if (adContainer.getChildCount() > 0) {
            adContainer.removeAllViews()
        }

        mAdViewFB = com.facebook.ads.AdView(activity!!, Utils(activity!!).fbbanneradId(), com.facebook.ads.AdSize.BANNER_HEIGHT_50)

        adContainer.addView(mAdViewFB)
        mAdViewFB!!.setAdListener(object : com.facebook.ads.AdListener {


            // INVISIBLE keeps the container's space. showHideF then rebuilds and reloads the
            // banner, up to the appFailed limit.
            override fun onError(ad: com.facebook.ads.Ad, adError: com.facebook.ads.AdError) {
                // The identity check ignores results from a banner that has since been replaced.
                if (ad === mAdViewFB) adContainer.setVisibility(View.INVISIBLE)
                appFailed++
                showHideF()
            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad) {
                if (ad === mAdViewFB) adContainer.setVisibility(View.VISIBLE)


            }

            // A click is reported, the overlay is shown at once, and setLastTimeBf records the
            // time that checkTimeBf later reads.
            override fun onAdClicked(ad: com.facebook.ads.Ad) {
                reportAdClick()
                imageOverlayAdView!!.visibility = View.VISIBLE
                Utils(activity!!).setLastTimeBf()
            }

            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {

            }
        })
        mAdViewFB!!.loadAd()
    }

    /**
     * Google counterpart of showHideF, sharing the same appFailed counter.
     */
    internal fun showHideG() {
        if (appFailed <= 5 && Utils(activity!!).gBannerId()!=null) {
            addBannerLoading()
            adContainer.setVisibility(View.VISIBLE)
            checkDisplayOverlayBannerG()
        }


    }

    /**
     * Same rule as the com.facebook.ads version, using the visibleGoogleAd flag, checkTimeB and
     * setLastTimeB.
     */
    internal fun checkDisplayOverlayBannerG() {
        if (!Utils(activity!!).getVisibleGoogleAd()) {

            imageOverlayAdView!!.visibility = View.VISIBLE
        } else {
            if (Utils(activity!!).checkTimeB()) {
                imageOverlayAdView!!.visibility = View.GONE
            } else {
                imageOverlayAdView!!.visibility = View.VISIBLE

            }
        }
    }

    fun addBannerLoading() {

        // The previous banner is destroyed before it is removed, as in addBannerLoadingFB.
        mAdView?.destroy()
        if (adContainer.getChildCount() > 0) {
            adContainer.removeAllViews()
        }


        // A fresh AdView with the stored banner id replaces the one that was destroyed.
        mAdView = com.google.android.gms.ads.AdView(activity)
        mAdView!!.setAdSize(AdSize.BANNER)
        mAdView!!.adUnitId = Utils(activity!!).gBannerId()
        adContainer.addView(mAdView)
        val adRequest = AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("9F1F7A0FEDFB9B3B9BC25CB4259E5B01")
                .build()
        mAdView!!.loadAd(adRequest)
        mAdView!!.setAdListener(object : AdListener() {
            // Bumps the shared counter and calls showHideG again, which rebuilds the banner until
            // the count passes 5.
            override fun onAdFailedToLoad(i: Int) {
                super.onAdFailedToLoad(i)
                appFailed++
                adContainer.setVisibility(View.INVISIBLE)
                showHideG()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                adContainer.setVisibility(View.VISIBLE)
            }

            // Leaving the app after a tap is treated as the click: it is reported, the overlay is
            // shown and the time is saved.
            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
                reportAdClick()
                imageOverlayAdView!!.visibility = View.VISIBLE
                Utils(activity!!).setLastTimeB()


            }
        })

    }

    /**
     * Both banners are always destroyed. The companion reference and pending requests are cleared
     * only when the activity was started without both "regId" and "isVisitFun".
     */
    override fun onDestroy() {
        super.onDestroy()
        mAdView?.destroy()
        mAdViewFB?.destroy()

        if (!intent.hasExtra("regId") || !intent.hasExtra("isVisitFun")) {
            activity = null

            myCompositeDisposable.clear()


        }

    }


    /**
     * Every dialog shown here finishes the activity when OK is pressed.
     */
    fun showDialog(message: String) {
        CustomDialog().commonDialog(activity!!, message, object : CustomDialog.OnButtonClick {
            override fun onOkayClick(dialog: Dialog) {
                dialog.dismiss()
                finish()
            }
        }, getString(R.string.ok))
    }


    /**
     * Sets wait first, so the back key is blocked for the whole request.
     */
    fun showProgressbar() {
        wait = true
        beVisible(findViewById<ProgressBar>(R.id.progressBar))
        beGone(findViewById<View>(R.id.maincard))
    }

    companion object {
        /**
         * Set in onCreate and read with !! throughout, so it must be set before any of those calls
         * run.
         */
        var activity: AppCompatActivity? = null
    }

}
