/*
 * Wraps an existing RecyclerView adapter and inserts a native ad row after every adItemInterval
 * items, translating positions so the wrapped adapter still sees its own indices. A Builder,
 * obtained only through Builder.with, collects settings into a shared Param object that the
 * adapter reads for layout, interval, reload policy and click reporting. Binding an ad slot starts
 * an AdLoader request whose callbacks fill the ad view, hide the slot on failure and, on a click,
 * record it locally and post a report through the API service. When a GridLayoutManager is
 * supplied, its span lookup is replaced at construction so ad rows take the full width.
 */
package com.cyrovan.lyricalVideoMaker.Edata.help

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.cyrovan.lyricalVideoMaker.Edata.Utils
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiIface
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.CustomApiObserver
import com.cyrovan.lyricalVideoMaker.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * The init block runs the interval check and the span replacement once, inside Builder.build; the
 * adapter in Param is always set by Builder.with, which is the only way to get a Builder.
 */
class GGNativeAdAdapter private constructor(private val mParam: Param) : RecyclerViewAdapterWrapper(mParam.adapter!!) {
    init {
        assertConfig()
        setSpanAds()
    }

    /**
     * Rejects a grid whose span count does not divide the interval, so each run of items fills
     * whole rows before the full-width ad row; for example an interval of 7 with 3 columns throws,
     * while 6 with 3 passes. The exception propagates out of build. An interval of 0 passes this
     * check but later makes getItemCount divide by zero.
     */
    @Throws(Exception::class)
    private fun assertConfig() {
        if (mParam.gridLayoutManager != null) {
            val numColumns = mParam.gridLayoutManager!!.spanCount
            if (mParam.adItemInterval % numColumns != 0) {
                throw IllegalArgumentException(String.format("The adItemInterval (%d) is not divisible by number of columns in GridLayoutManager (%d)", mParam.adItemInterval, numColumns))
            }
        }
    }

    /**
     * Maps a position in this adapter to the position in the wrapped adapter
     * by subtracting the ad slots that come before it.
     */
    private fun convertAdPosition2OrgPosition(adPosition: Int): Int {
        // Counts the ad slots at or before this position; with interval 7, position 8 gives 9 / 8
        // = 1 and maps to item 7, while position 6 gives 0 and maps to item 6.
        var offset = (adPosition + 1) / (mParam.adItemInterval + 1)
        return adPosition - offset
    }

    override fun getItemCount(): Int {
        var originalItemCount = super.getItemCount()
        // Adds one ad for each full group of interval items, so with interval 7, 14 items give 16
        // positions with ads at 7 and 15, and 6 items give no ad at all; the ad for the last full
        // group sits at the very end.
        return originalItemCount + originalItemCount / mParam.adItemInterval
    }

    override fun getItemViewType(position: Int): Int {
        // Ad slots report TYPE_NATIVE_ADS; other positions ask the wrapped adapter with the
        // converted index, so its own view types must differ from 900.
        return if (isAdPosition(position)) TYPE_NATIVE_ADS else super.getItemViewType(convertAdPosition2OrgPosition(position))
    }

    private fun isAdPosition(position: Int): Boolean {
        // Every (interval + 1)th position is an ad: with interval 7 those are 7, 15, 23 and so on,
        // each following exactly interval items.
        return (position + 1) % (mParam.adItemInterval + 1) == 0
    }

    /**
     * Starts a load on each bind when forceReloadAdOnBind is set, which Builder.with defaults to
     * true; otherwise only until a load has succeeded for this holder. The result arrives later
     * through the listener, so the holder keeps showing its previous ad until then.
     */
    fun onBindAdViewHolder(holder: RecyclerView.ViewHolder) {
        var adHolder = holder as AdViewHolder
        if (mParam.forceReloadAdOnBind || !adHolder.loaded) {
            var adLoader = AdLoader.Builder(adHolder.context, mParam.adUnitId)
                    .forUnifiedNativeAd(object : com.google.android.gms.ads.formats.UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

                        override fun onUnifiedNativeAdLoaded(ad: com.google.android.gms.ads.formats.UnifiedNativeAd?) {
                            // A successful load makes the slot visible again after an earlier
                            // failure hid it.
                            adHolder.nativeAdContainer.setVisibility(View.VISIBLE)
                            // The ad that this holder showed before is released.
                            adHolder.nativeAd?.destroy()
                            adHolder.nativeAd = ad
                            populateNativeAdView(ad!!, adHolder.adView)
                            adHolder.loaded = true
                        }

                    })
                    .withAdListener(object : com.google.android.gms.ads.AdListener() {


                        override fun onAdClicked() {
                            super.onAdClicked()
                            // A failure while recording or reporting the click, including in
                            // reportAdClick, is caught here so the ad SDK callback does not crash
                            // the app.
                            try {
                                // The click time and flag are stored through Utils before the
                                // server report, so they are kept even if reportAdClick throws.
                                Utils(adHolder.context).setLastTimeGNative()
                                Utils(adHolder.context).setnClicked(true);

                                reportAdClick()

                            } catch (e: Exception) {
                                e.printStackTrace();
                            }
                        }

                        override fun onAdFailedToLoad(i: Int) {
                            // A failed load collapses the whole container so the list shows no
                            // empty gap; a later successful load on rebind shows it again.
                            adHolder.nativeAdContainer.setVisibility(View.GONE)
                        }

                    }).build()

            val adRequestBuilder = AdRequest.Builder()

            adRequestBuilder.addTestDevice("BF785B518ABA7FB59BFBE08411408BE1")
            adLoader.loadAd(adRequestBuilder.build());
        }

    }

    /**
     * Headline, body and call to action are set without checks, while each optional asset is
     * hidden with INVISIBLE, which keeps its layout space, when the ad lacks it. The asset views
     * are the ones registered in AdViewHolder.
     */
    private fun populateNativeAdView(nativeAd: com.google.android.gms.ads.formats.UnifiedNativeAd, adView: com.google.android.gms.ads.formats.UnifiedNativeAdView) {

        // Set other ad assets.
        (adView.headlineView as TextView).setText(nativeAd.headline)
        // The headline is guaranteed to be in every UnifiedNativeAd.

        ((adView.bodyView as TextView)).setText(nativeAd.body)
        ((adView.callToActionView as Button)).setText(nativeAd.callToAction)

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        val icon = nativeAd.icon

        if (icon == null) {
            adView.getIconView().visibility = View.INVISIBLE
        } else {
            ((adView.iconView as ImageView)).setImageDrawable(icon.drawable)
            adView.getIconView().visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.getPriceView().visibility = View.INVISIBLE
        } else {
            adView.getPriceView().visibility = View.VISIBLE
            (adView.priceView as TextView).setText(nativeAd.getPrice())
        }

        if (nativeAd.store == null) {
            adView.getStoreView().visibility = View.INVISIBLE
        } else {
            adView.getStoreView().visibility = View.VISIBLE
            (adView.storeView as TextView).setText(nativeAd.store)
        }

        if (nativeAd.starRating == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((adView.starRatingView as RatingBar)).rating = nativeAd.getStarRating().toFloat()
            adView.getStarRatingView().visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.getAdvertiserView().visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).setText(nativeAd.advertiser)
            adView.getAdvertiserView().visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Ad slots never reach the wrapped adapter; item positions are shifted back by the number
        // of earlier ads before delegating.
        if (getItemViewType(position) == TYPE_NATIVE_ADS) {

            onBindAdViewHolder(holder)
        } else {
            super.onBindViewHolder(holder, convertAdPosition2OrgPosition(position))
        }
    }

    /**
     * Inflates the configured item layout, finds its host by itemContainerId and adds the
     * ad_unified layout inside it; AdViewHolder then looks up gg_native_ad_container and ad_view
     * in that combined tree, so those ids must exist in one of the two layouts.
     */
    fun onCreateAdViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val itemLayout = layoutInflater.inflate(mParam.itemContainerLayoutRes, parent, false)
        val container = itemLayout.findViewById<ViewGroup>(mParam.itemContainerId)
        val nativeAdLayout = layoutInflater.inflate(R.layout.ad_unified, parent, false)
        container.addView(nativeAdLayout)
        return AdViewHolder(itemLayout)
    }

    /**
     * The second parameter is the view type returned by getItemViewType, not an ad kind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, adType: Int): RecyclerView.ViewHolder {
        return if (adType == TYPE_NATIVE_ADS) {
            onCreateAdViewHolder(parent)
        } else {
            super.onCreateViewHolder(parent, adType)
        }
    }

    private fun setSpanAds() {
        // Without a grid nothing is changed, since only the grid uses span sizes here.
        if (mParam.gridLayoutManager == null) {
            return
        }
        val spl = mParam.gridLayoutManager!!.spanSizeLookup
        // The previous lookup is captured first, because item rows delegate to it and reading the
        // property inside the new lookup would call itself. Ad rows take the whole row.
        mParam.gridLayoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                // Ad positions take spanCount spans, one full row; other positions are passed
                // unchanged, as this adapter's positions, to the earlier lookup.
                return if (isAdPosition(i)) {
                    mParam.gridLayoutManager!!.spanCount
                } else spl.getSpanSize(i)
            }
        }
    }

    /**
     * Keeps per-slot state across binds: loaded stops repeat loads when reload on bind is off, and
     * nativeAd holds the current ad so it can be destroyed when replaced.
     */
    private class AdViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        var nativeAdContainer: LinearLayout

        val adView: com.google.android.gms.ads.formats.UnifiedNativeAdView

        var loaded: Boolean = false
        var nativeAd: com.google.android.gms.ads.formats.UnifiedNativeAd? = null

        val context: Context
            get() = nativeAdContainer.context

        /**
         * Each asset view is registered with the ad view once per holder, so populateNativeAdView
         * can reach them through the ad view's getters.
         */
        init {
            nativeAdContainer = view.findViewById(R.id.gg_native_ad_container);
            adView = view.findViewById(R.id.ad_view);
            // Set the media view.
            adView.setMediaView(adView.findViewById(R.id.ad_media));

            // Set other ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        }
    }

    /**
     * Shared mutable settings: the Builder writes them and the adapter reads them for its whole
     * life, so Builder calls made after build still change what the adapter reads, though the
     * interval check and span setup are not repeated.
     */
    private class Param {
        internal var adUnitId: String? = null
        internal var adapter: RecyclerView.Adapter<*>? = null
        internal var adItemInterval: Int = 0
        internal var gridLayoutManager: GridLayoutManager? = null
        internal var itemContainerLayoutRes: Int = 0
        internal var itemContainerId: Int = 0
        internal var forceReloadAdOnBind: Boolean = false
        /**
         * Set only by Builder.with; reportAdClick checks connectivity through it.
         */
        internal lateinit var cd: ConnectionHandler
        /**
         * Source of the regId and screenType extras sent with each click report.
         */
        internal var intent: Intent? = null
        internal var myCompositeDisposable: CompositeDisposable? = null
        internal var mAPIService: ApiIface? = null
        internal var activity: AppCompatActivity? = null

    }

    /**
     * The only entry is Builder.with, which fills defaults that the chained setters then override.
     */
    class Builder private constructor(private val mParam: Param) {
        fun adItemInterval(interval: Int): GGNativeAdAdapter.Builder {
            mParam.adItemInterval = interval
            return this
        }

        fun adLayout(layoutContainerRes: Int, itemContainerId: Int): GGNativeAdAdapter.Builder {
            mParam.itemContainerLayoutRes = layoutContainerRes
            mParam.itemContainerId = itemContainerId
            return this
        }


        @Throws(Exception::class)
        fun build(): GGNativeAdAdapter {
            return GGNativeAdAdapter(mParam)
        }

        /**
         * Must be called before build, because the span lookup is replaced and the interval
         * checked only during construction.
         */
        fun enableSpanRow(layoutManager: GridLayoutManager): GGNativeAdAdapter.Builder {
            mParam.gridLayoutManager = layoutManager
            return this
        }

        /**
         * When enabled, the ad is reloaded every time its view holder is bound.
         */
        fun forceReloadAdOnBind(forced: Boolean): GGNativeAdAdapter.Builder {
            mParam.forceReloadAdOnBind = forced
            return this
        }

        companion object {


            /**
             * Defaults: interval 7, the item_facebook_native_ad_outline layout with ad_container
             * as host, and a reload on every bind.
             */
            fun with(placementId: String, wrapped: RecyclerView.Adapter<*>, cd: ConnectionHandler, intent: Intent, myCompositeDisposable: CompositeDisposable, mAPIService: ApiIface?, activity: AppCompatActivity): GGNativeAdAdapter.Builder {
                val param = Param()
                param.adUnitId = placementId
                param.adapter = wrapped
                param.adItemInterval = DEFAULT_AD_ITEM_INTERVAL
                param.itemContainerLayoutRes = R.layout.item_facebook_native_ad_outline
                param.itemContainerId = R.id.ad_container
                param.forceReloadAdOnBind = true
                param.cd = cd
                param.intent = intent
                param.myCompositeDisposable = myCompositeDisposable
                param.mAPIService = mAPIService
                param.activity = activity

                return GGNativeAdAdapter.Builder(param)
            }
        }
    }


    fun reportAdClick() {
        // Sends one report per click, and only when ConnectionHandler reports a connection; a
        // click made while offline is not reported later.
        if (mParam.cd.isConnectingToInternet()) {
            val jRequest = JSONObject()
            try {
                // Missing extras fall back to 0; a JSONException is only logged, so the request
                // goes out with whatever fields were added before it.
                jRequest.put("regId", mParam.intent!!.getIntExtra("regId", 0))
                jRequest.put("package", mParam.activity!!.getPackageName())
                jRequest.put("adType", mParam.intent!!.getIntExtra("screenType", 0))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var body: RequestBody? = null
            // The JSON text is passed through EnCryptos.Encrypt before becoming the body; if this
            // throws, body stays null and body!! below throws, which onAdClicked catches.
            try {
                body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        EnCryptos.Encrypt(jRequest.toString(), mParam.activity!!)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The call runs on the IO scheduler and its result arrives on the main thread; adding
            // it to the shared CompositeDisposable lets the owner cancel it by disposing that. The
            // error callbacks are empty, so failures are dropped without notice.
            mParam.myCompositeDisposable!!.add(mParam.mAPIService!!.performance(body!!).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeWith(object : CustomApiObserver(), Disposable {
                override fun onNext(s: String) {
                    super.onNext(s)
                }

                override fun onBadRequest(error: String) {

                }

                override fun onBadGateway(error: String) {

                }

                override fun onCommonError(error: String) {

                }
            })
            )
        }
    }

    companion object {
        /**
         * Used as the ad view type, so wrapped adapters must not use 900 for their own items.
         */
        val TYPE_NATIVE_ADS = 900
        val DEFAULT_AD_ITEM_INTERVAL: Int

        init {
            DEFAULT_AD_ITEM_INTERVAL = 7
        }
    }


}
