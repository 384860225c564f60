/*
 * Wraps an existing RecyclerView adapter and inserts a Facebook native ad row after every
 * adItemInterval content items. It translates each list position to or from the wrapped adapter's
 * position. Item count, view type, holder creation and binding all rely on the same two formulas,
 * isAdPosition and convertAdPosition2OrgPosition, so they must stay consistent with getItemCount.
 * An ad row's NativeAd is created and loaded on bind, its views are filled when the load callback
 * arrives, and the row is hidden on error. Instances come only from Builder.with(...).build(),
 * which fills a Param object that the adapter keeps reading afterwards.
 */
package com.cyrovan.lyricalVideoMaker.Edata.help

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.Ad
import com.facebook.ads.AdChoicesView
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdSettings
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.cyrovan.lyricalVideoMaker.Edata.Utils
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiIface
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.CustomApiObserver
import com.cyrovan.lyricalVideoMaker.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Built only through Builder. The init block validates the grid configuration and installs the
 * full-row span lookup before the adapter is used.
 */
class FBNativeAdAdapter
private constructor(private val mParam: Param) : RecyclerViewAdapterWrapper(mParam.adapter)
{


    init
    {
        assertConfig()
        setSpanAds()

    }

    // Requires adItemInterval to be a multiple of the grid's column count, so content rows are
    // complete before each full-width ad. For example, interval 6 with 3 columns passes, while
    // interval 7 with 3 columns throws IllegalArgumentException at build time. The check is
    // skipped when no GridLayoutManager was given.
    private fun assertConfig()
    {
        val layoutManager = mParam.gridLayoutManager
        if (layoutManager != null)
        {
            val spanCount = layoutManager.spanCount
            if (mParam.adItemInterval % spanCount != 0)
            {
                throw IllegalArgumentException(
                    String.format(
                        "The adItemInterval (%d) is not divisible by number of columns in GridLayoutManager (%d)",
                            mParam.adItemInterval,
                        spanCount))
            }
        }
    }

    // Subtracts the number of ad slots at or before this position. With interval 7 an ad takes
    // every 8th slot, so position 9 maps to 9 - 10/8 = 8 and position 6 maps to 6 - 7/8 = 6. Only
    // meaningful for non-ad positions.
    private fun convertAdPosition2OrgPosition(adPosition: Int): Int
    {
        return adPosition - (adPosition + 1) / (mParam.adItemInterval + 1)
    }


    // Adds one ad per full group of adItemInterval items, including a trailing one. For example,
    // 14 items with interval 7 give 14 + 2 = 16 rows, with ads at 7 and 15. The interval must be
    // non-zero here.
    override fun getItemCount(): Int
    {
        val originalCount = super.getItemCount()
        return originalCount + originalCount / mParam.adItemInterval
    }

    // Ad slots report TYPE_FB_NATIVE_ADS, and all others forward the wrapped adapter's type for
    // the mapped position. A wrapped type equal to that constant would therefore be created as an
    // ad holder.
    override fun getItemViewType(position: Int): Int
    {
        if (isAdPosition(position))
        {
            return TYPE_FB_NATIVE_ADS
        }
        val originPos = convertAdPosition2OrgPosition(position)
        return super.getItemViewType(originPos)
    }

    // True for every (adItemInterval + 1)-th slot counting from one; with interval 7 that is
    // positions 7, 15, 23.
    private fun isAdPosition(position: Int): Boolean
    {
        return (position + 1) % (mParam.adItemInterval + 1) == 0
    }

    // Assumes the holder came from onCreateAdViewHolder, since any other holder fails the cast.
    // Loading is asynchronous, so the views are filled only once onAdLoaded fires.
    fun onBindAdViewHolder(holder: RecyclerView.ViewHolder)
    {

        val adHolder = holder as AdViewHolder
        // With forceReloadAdOnBind true, the Builder default, every bind requests a fresh ad.
        // Otherwise a holder keeps its first successfully loaded ad across rebinds.
        if (mParam.forceReloadAdOnBind || !adHolder.loaded)
        {
            // The holder's earlier ad is released before a new one takes its views.
            adHolder.nativeAd?.let { it.unregisterView(); it.destroy() }
            // Instantiate an NativeAd object.
            val nativeAd = NativeAd(adHolder.context, mParam.facebookPlacementId)
            // Kept on the holder so the next reload can unregister and destroy it.
            adHolder.nativeAd = nativeAd
            AdSettings.addTestDevice("TEST_DEVICE_HASH")

            // Set a listener to get notified on changes or when the user interact with the ad.
            nativeAd.setAdListener(object : NativeAdListener
            {

                override fun onLoggingImpression(ad: Ad) {}


                override fun onMediaDownloaded(ad: Ad) {}

                override fun onAdLoaded(ad: Ad)
                {
                    // Ignore callbacks from any other ad instance
                    if (ad != nativeAd)
                    {
                        return
                    }

                    // Undoes the GONE that onError may have set earlier on a reused holder.
                    adHolder.nativeAdContainer.visibility  = View.VISIBLE


                    // Set the Text.
                    adHolder.tvAdTitle.text = nativeAd.advertiserName
                    adHolder.tvAdBody.text = nativeAd.adBodyText
                    adHolder.btnCTA.text = nativeAd.adCallToAction
                    adHolder.sponsorLabel.text = nativeAd.sponsoredTranslation

                    // Create the AdChoicesView
                    adHolder.adChoicesContainer.removeAllViews()
                    // The container is cleared first because a recycled holder would otherwise
                    // stack one AdChoicesView per load.
                    val adOptionsView = AdChoicesView(adHolder.context, nativeAd, true)
                    adHolder.adChoicesContainer.addView(adOptionsView)

                    // Register the CTA button and media view to listen for clicks.
                    val clickableViews = ArrayList<View>()
                    clickableViews.add(adHolder.btnCTA)
                    clickableViews.add(adHolder.mediaView)
                    // Only the CTA button and the media view are registered as clickable. The
                    // container, media view and icon view are passed as the ad's rendered views.
                    nativeAd.registerViewForInteraction(
                        adHolder.nativeAdContainer,
                        adHolder.mediaView,
                        adHolder.adIconView,
                        clickableViews)

                    // Set only on success, so a failed load is retried on the next bind even when
                    // reloads are not forced.
                    adHolder.loaded = true
                }

                // Hides the row instead of leaving an empty ad card; loaded stays false.
                override fun onError(ad: Ad, error: AdError) {
                    // Ad error callback
                    Log.e("erNA----",error.errorMessage)
                    adHolder.nativeAdContainer.setVisibility(View.GONE);
                }

                // Both Utils calls and the report run inside one try. Any exception from them,
                // including a null body in reportAdClick, is printed and does not escape the
                // callback.
                override fun onAdClicked(ad: Ad) {


                    try {
                        Utils(adHolder.context).setLastTimeFBNative()
                        Utils(adHolder.context).setnClicked(true)


                        reportAdClick()

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }



                    // Ad clicked callback
                }
            })

            // Request an ad
            nativeAd.loadAd()
        }


    }

    // Decides by position rather than holder.itemViewType, using the same formula as
    // getItemViewType. Content rows are bound with the mapped position.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val type = getItemViewType(position)
        if (type == TYPE_FB_NATIVE_ADS)
        {
            onBindAdViewHolder(holder)
        }
        else
        {
            val orgPos = convertAdPosition2OrgPosition(position)
            super.onBindViewHolder(holder, orgPos)
        }

    }

    // Inflates the configurable outline layout, then the fixed native ad layout into the outline's
    // child with itemContainerId. The holder wraps the outline root, so the ad view ids are found
    // as its descendants. The outline must contain a ViewGroup with that id.
    fun onCreateAdViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val adLayoutOutline = inflater.inflate(mParam.itemContainerLayoutRes, parent, false)
        val container = adLayoutOutline.findViewById<ViewGroup>(mParam.itemContainerId)

        val adLayout = inflater.inflate(R.layout.item_native_ad, parent, false)
        container.addView(adLayout)
        return AdViewHolder(adLayoutOutline)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        return if (viewType == TYPE_FB_NATIVE_ADS)
        {
            onCreateAdViewHolder(parent)
        }
        else super.onCreateViewHolder(parent, viewType)
    }

    // Does nothing unless enableSpanRow was called. The previous lookup is captured before being
    // replaced, and it is called with the combined list position, not the wrapped adapter's
    // position.
    private fun setSpanAds() {
        val lm = mParam.gridLayoutManager ?: return
        val spl = lm.spanSizeLookup
        lm.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Ad positions take the whole row. Every other position takes its span size from
                // the lookup that was installed before.
                return if (isAdPosition(position)) {
                    lm.spanCount
                } else spl.getSpanSize(position)

            }
        })
    }


    // Caches the ad views of one row plus the NativeAd currently bound to it.
    private class AdViewHolder(view: View)
        : RecyclerView.ViewHolder(view)
    {


        internal var nativeAdContainer: LinearLayout
        internal var adIconView: AdIconView
        internal var tvAdTitle: TextView
        internal var tvAdBody: TextView
        internal var btnCTA: Button
        internal var adChoicesContainer: LinearLayout
        internal var mediaView: MediaView
        internal var sponsorLabel: TextView
        /**
         * Read by onBindAdViewHolder to decide whether this holder still needs an ad when reloads
         * are not forced.
         */
        internal var loaded: Boolean = false
        internal var nativeAd: NativeAd? = null

        init
        {
            nativeAdContainer = view.findViewById(R.id.fb_native_ad_container)

            adIconView = itemView.findViewById(R.id.adIconView)
            tvAdTitle = itemView.findViewById(R.id.tvAdTitle)
            tvAdBody = itemView.findViewById(R.id.tvAdBody)
            btnCTA = itemView.findViewById(R.id.btnCTA)
            adChoicesContainer =
                itemView.findViewById(R.id.adChoicesContainer)
            mediaView = itemView.findViewById(R.id.mediaView)
            sponsorLabel = itemView.findViewById(R.id.sponsored_label)

            this.loaded = false
        }

        /**
         * Taken from the container, so NativeAd and AdChoicesView use the context the row was
         * inflated with.
         */
        val context: Context
            get() = nativeAdContainer.context
    }

    // Mutable configuration: Builder's setters write into the same instance the adapter later
    // reads.
    private class Param
    {
        internal var facebookPlacementId: String? = null
        internal var adapter: RecyclerView.Adapter<*>? = null

        internal var adItemInterval: Int = 0
        internal var itemContainerLayoutRes: Int = 0
        internal var itemContainerId: Int = 0
        internal var forceReloadAdOnBind: Boolean = false
        internal var gridLayoutManager: GridLayoutManager? = null
        // These fields are used only by reportAdClick, which dereferences each of them with !!.
        internal var cd: ConnectionHandler? = null
        internal var intent: Intent? = null
        internal var myCompositeDisposable: CompositeDisposable? = null
        internal var mAPIService: ApiIface? = null
        internal var activity : AppCompatActivity? = null
    }

    // The private constructor makes with() the only entry point, so every default is filled before
    // the optional setters run.
    class Builder private constructor(private val mParam: Param)
    {

        fun adItemInterval(interval: Int): Builder
        {
            mParam.adItemInterval = interval
            return this
        }

        fun adLayout(layoutContainerRes: Int, itemContainerId: Int): Builder
        {
            mParam.itemContainerLayoutRes = layoutContainerRes
            mParam.itemContainerId = itemContainerId
            return this
        }

        fun forceReloadAdOnBind(forced: Boolean): Builder
        {
            mParam.forceReloadAdOnBind = forced
            return this
        }

        fun enableSpanRow(layoutManager: GridLayoutManager): Builder
        {
            mParam.gridLayoutManager = layoutManager
            return this
        }

        fun build(): FBNativeAdAdapter
        {
            return FBNativeAdAdapter(mParam)
        }

        companion object
        {

            // Sets the defaults: interval DEFAULT_AD_ITEM_INTERVAL, the outline layout with
            // ad_container as the ad slot, and a forced reload on every bind.
            fun with(
                placementId: String,
                wrapped: RecyclerView.Adapter<*>,
                cd: ConnectionHandler,
                intent: Intent,
                myCompositeDisposable: CompositeDisposable,
                mAPIService: ApiIface?,
                activity: AppCompatActivity
                
            ): Builder
            {
                val param = Param()
                param.facebookPlacementId = placementId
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
                
                return Builder(param)
            }
        }

    }

    // Sends one click report, and only when ConnectionHandler reports connectivity. The payload
    // takes regId and screenType from the intent extras, each defaulting to 0, plus the activity's
    // package name.
    fun reportAdClick() {
        if (mParam.cd!!.isConnectingToInternet) {
            val jRequest = JSONObject()
            try {
                jRequest.put("regId", mParam.intent!!.getIntExtra("regId", 0))
                jRequest.put("package", mParam.activity!!.getPackageName())
                jRequest.put("adType", mParam.intent!!.getIntExtra("screenType", 0))


            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The JSON text goes through EnCryptos.Encrypt before being wrapped. If that throws,
            // body stays null and the !! below throws, which the catch in onAdClicked absorbs.
            var body: RequestBody? = null
            try {
                body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    EnCryptos.Encrypt(jRequest.toString(), mParam.activity!!)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }


            // Runs the request on the io scheduler and delivers results on the main thread. Adding
            // it to the shared CompositeDisposable lets its owner cancel the request by disposing
            // that container.
            mParam.myCompositeDisposable!!.add(mParam.mAPIService!!
                .performance(body!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : CustomApiObserver() {
                    override fun onNext(res: String) {
                        super.onNext(res)
                    }

                    override fun onBadRequest(e: String) {
                    }


                    override fun onBadGateway(e: String) {
                    }

                    override fun onCommonError(e: String) {
                    }
                }))
        }
    }



    companion object
    {
        // View type that marks ad rows; the wrapped adapter must not use this value.
        val TYPE_FB_NATIVE_ADS = 900
        val DEFAULT_AD_ITEM_INTERVAL = 7
    }


}
