/*
 * Shows a list of items fetched page by page from an encrypted API, then lets the user claim
 * points once paging ends. onCreate calls setShareData(1), and handleResponse parses that first
 * page into GeneralInformation items and builds the list adapter; the adapter's load-more callback
 * bumps index and calls loadMore, whose pages go through handleResponseLoadMore. Once loadMore is
 * asked for a page past 5, or a later page comes back empty, the bottom layout appears and the
 * submit button switches from a prompt dialog to collectPoints, whose reply handlePoints shows as
 * a dialog. shareItems, index and checkLoadstatus are shared by all of these, and onStop and
 * onResume use them to cancel requests, then reload or retry.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.cyrovan.lyricalVideoMaker.Edata.help.Common
import com.cyrovan.lyricalVideoMaker.Edata.help.ConnectionHandler
import com.cyrovan.lyricalVideoMaker.Edata.help.CustomDialog
import com.cyrovan.lyricalVideoMaker.Edata.help.EnCryptos
import com.cyrovan.lyricalVideoMaker.Edata.help.GGNativeAdAdapter
import com.cyrovan.lyricalVideoMaker.Edata.help.beGone
import com.cyrovan.lyricalVideoMaker.Edata.help.beVisible
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiUtils
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiIface
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.CustomApiObserver
import com.cyrovan.lyricalVideoMaker.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_kamao_native_g.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Every request body is a JSON object encrypted with EnCryptos and sent as a JSON media type. Each
 * reply is decrypted the same way before parsing, and calls run on the io scheduler with results
 * delivered on the main thread.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class KamaoNativeGActivity : AppCompatActivity() {

    /**
     * Set to this in onCreate. Each activity!! below relies on onCreate having run first.
     */
    var activity: AppCompatActivity? = null
    lateinit var res : String
    private lateinit var myCompositeDisposable: CompositeDisposable
    private var mAPIService: ApiIface? = null
    internal lateinit var cd: ConnectionHandler
    private lateinit var imageOverlayAdView: ImageView
    private var appFailed = 0
    internal lateinit var ggAdapter: GGNativeAdAdapter
    private var interstitial: InterstitialAd? = null
    internal lateinit var adContainer: LinearLayout
    internal var adShowUp = 0

    internal var pref_name = Common.pref_name
    internal var showGoogleAd = false
    internal lateinit var sharedPreferences: SharedPreferences
    /**
     * True while the spinner hides the list. onStop reads it together with an empty shareItems to
     * tell that the first page was still loading.
     */
    internal var wait: Boolean? = false
    internal lateinit var actionscreenAdapter: ActionTextAdapter
    /**
     * Holds the parsed GeneralInformation rows, plus at most one trailing "load" row while a
     * further page is pending.
     */
    var shareItems: ArrayList<Any> = ArrayList()
    internal var mAdView: AdView? = null
    /**
     * Page number of the last request. It starts at 1, the load-more callback raises it, and
     * onResume resets it to 1 before a reload. Values above 5 are never requested.
     */
    internal var index = 1
    private var internetDisposable: Disposable? = null
    /**
     * True when the last further-page request failed, found no connection or was cancelled in
     * onStop. The connectivity observer in onResume then retries loadMore(index).
     */
    private var checkLoadstatus: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kamao_native_g)
        sharedPreferences = getSharedPreferences(pref_name, Context.MODE_PRIVATE)
        activity = this
        // activity must be assigned before this line, because the API service and the connection
        // check below are built from it.
        mAPIService = ApiUtils.getAPIService(activity!!)
        myCompositeDisposable = CompositeDisposable()
        cd = ConnectionHandler(activity!!)
        adContainer = findViewById(R.id.adView)

        imageOverlayAdView = findViewById(R.id.Image_overlayadview)
        // Setting a listener, even an empty one, makes the overlay clickable, so taps on it are
        // consumed there.
        imageOverlayAdView.setOnClickListener {

        }
        Utils(activity!!).gInterstitialId()

        // A missing showGoogleAd key reads as false, so the ad container stays hidden unless the
        // flag was stored as true.
        if (!sharedPreferences.getBoolean("showGoogleAd", false)) {
            adContainer.visibility = View.GONE
        }

        setShareData(index)

        setClicks()
    }

    fun setClicks(){
        // While more pages remain, submit only shows a prompt. loadMore and handleResponseLoadMore
        // later replace this listener with one that calls collectPoints.
        Image_submit.setOnClickListener {
           // A language_index of 1 picks the first string resource; any other value picks the
           // second.
           showDialog(if (Utils(activity!!).language_index==1) getString(R.string.scrollToCollect) else getString(
                   R.string.HscrollToCollect))
        }
    }
  /**
   * Claims the points after paging ends. It sends regId and screenType from the intent extras,
   * both 0 when absent, together with the package name. Replies go to handlePoints, and failures
   * go to handleError, which closes the task when the user presses OK.
   */
  private  fun collectPoints(){
        showProgressbar()
    if(cd.isConnectingToInternet) {
        val jRequest = JSONObject()
        try {
            jRequest.put("regId", intent.getIntExtra("regId",0))
            jRequest.put("package",activity!!.packageName)
            jRequest.put("screenType", intent.getIntExtra("screenType",0))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        var body: RequestBody? = null
        try {
            body =
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(),activity!!))
        }catch(e:Exception){
            e.printStackTrace()
        }

        // The call is added to the composite so that onStop's clear() cancels it if the screen
        // stops before the reply arrives.
        myCompositeDisposable.add(
                mAPIService!!.GetPoint(body!!).observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribeWith(object : CustomApiObserver(), Disposable{
                            override fun onNext(res: String) {
                                super.onNext(res)
                                handlePoints(res)
                            }

                            override fun onCommonError(e: String) {
                                // Unlike the other two error paths, this one shows a generic
                                // string instead of the server's text.
                                handleError(getString(R.string.common_error))
                            }

                            override fun onBadGateway(e: String) {
                                handleError(e)
                            }

                            override fun onBadRequest(e: String) {
                                handleError(e)
                            }
                        })
        )
    }else{
        // Offline, no request is sent and the same closing dialog is shown.
        hideprogressbar()
        handleError(getString(R.string.internet_error) )
    }


    }

    /**
     * If decryption or parsing fails, jResponse stays null and the !! below throws, so the outer
     * catch only hides the spinner and shows no dialog. A true status or a true isTime shows a
     * dialog that closes the task on OK; any other reply shows a plain dialog and the screen stays
     * open.
     */
    fun handlePoints(res: String?) {
        try {
            var jResponse: JSONObject? = null
            try {
                jResponse = JSONObject(EnCryptos.Decrypt(res!!,activity!!))
            } catch (ignored: Exception) {

            }

            val response = jResponse!!
             if (response.getBoolean("status")) {
                        hideprogressbar()
                 // This method reads the language from the language_index preference, defaulting
                 // to 1, rather than from Utils. With a stored value of 2, messageHindi is shown.
                 showDialogFinish(if (sharedPreferences.getInt("language_index",1)==1) response.getString("message") else response.getString("messageHindi"))
                } else {
                 if(response.getBoolean("isTime")){
                     showDialogFinish(if (sharedPreferences.getInt("language_index",1)==1) response.getString("message") else response.getString("messageHindi"))
                 }else{
                     showDialog(if (sharedPreferences.getInt("language_index",1)==1) response.getString("message") else response.getString("messageHindi"))
                 }

                        hideprogressbar()

                }


        } catch (e: Exception) {
            hideprogressbar()
        }

    }

    /**
     * Loads the first page and builds the list from scratch. Clearing the nClicked flag here means
     * onResume will not start another reload until onStop sets it again.
     */
    private fun setShareData(page:Int) {
        Utils(activity!!).setnClicked(false)
        showProgressbar()

        if (cd.isConnectingToInternet) {
            // A fresh load always starts from an empty list, so a reload from onResume replaces
            // the items rather than appending to them, and no retry of their page follows it.
            shareItems.clear()
            checkLoadstatus = false
            val jRequest = JSONObject()
            try {
                // Each request asks for pageSize 10 at pageStart equal to the page number, so
                // pages 1 to 5 cover at most 50 items.
                jRequest.put("tagId", intent.getIntExtra("tagId",0))
                jRequest.put("actionType",1)
                jRequest.put("pageStart", page)
                jRequest.put("pageSize", 10)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var body: RequestBody? = null
            try {
                body =    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(),activity!!) )
            }catch(e:Exception){
                e.printStackTrace()
            }

            myCompositeDisposable.add(
                    mAPIService!!.getShareData(body!!)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeWith(object : CustomApiObserver(), Disposable{
                                override fun onNext(res: String) {
                                    super.onNext(res)
                                    handleResponse(res)
                                }

                                override fun onCommonError(e: String) {
                                    handleError(e)
                                }

                                override fun onBadGateway(e: String) {
                                    handleError(e)
                                }

                                override fun onBadRequest(e: String) {
                                    handleError(e)
                                }
                            })
            )
        } else {
            hideprogressbar()
            // If the first page cannot be loaded offline, the only way out of the dialog closes
            // the task.
            showDialogFinish(getString(R.string.internet_error))
        }

    }

    /**
     * Fetches the next page while page is at most 5. Starting from index 1, five load-more
     * callbacks bring index to 6, which skips the request, shows the bottom layout and points
     * submit at collectPoints.
     */
    internal fun loadMore(page:Int) {
        if(page<=5) {
            // This "load" row acts as the spinner and must stay last, because
            // handleResponseLoadMore removes the last item before appending the next page. A
            // retry keeps the row of the first try.
            if (!checkLoadstatus) {
                shareItems.add(GeneralInformation("load"))
                actionscreenAdapter.notifyItemInserted(shareItems.size - 1)
            }

            if (cd.isConnectingToInternet) {
                // Reset before sending, so that only a failure or onStop turns it back on.
                checkLoadstatus = false
                val jRequest = JSONObject()
                try {
                    jRequest.put("tagId", intent.getIntExtra("tagId",0))
                    jRequest.put("actionType",1)
                    jRequest.put("pageStart", page)
                    jRequest.put("pageSize", 10)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                var body: RequestBody? = null
                try {
                    body =  RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(),activity!!) )
                }catch(e:Exception){
                    e.printStackTrace()
                }

                myCompositeDisposable.add(
                        mAPIService!!.getShareData(body!!)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribeWith(object : CustomApiObserver(), Disposable{
                                    override fun onNext(res: String) {
                                        super.onNext(res)
                                        handleResponseLoadMore(res)
                                    }

                                    // A failed page is retried as when offline.
                                    override fun onCommonError(e: String) {
                                        checkLoadstatus = true
                                    }

                                    override fun onBadGateway(e: String) {
                                        checkLoadstatus = true
                                    }

                                    override fun onBadRequest(e: String) {
                                        checkLoadstatus = true
                                    }
                                })
                )
            } else {
                checkLoadstatus = true
            }
        }else{
            // No "load" row is added on this path, because the add above only runs for pages up to
            // 5.
            bottomlayout.beVisible()
            Image_submit.setOnClickListener {
                collectPoints()
            }
        }
    }

    /**
     * Decrypts the reply twice: Gson maps it to ActionHelp for status and messages, and JSONObject
     * walks the generalInformations array to build the rows. If a status is false, or the first
     * page has no usable items, a closing dialog is shown instead of a list.
     */
    fun handleResponse(res: String?){
        try {
            val help = Gson().fromJson(EnCryptos.Decrypt(res!!,activity!!), ActionHelp::class.java)
            if(help.status!!) {
                if(help.generalInformations.isEmpty()){
                    if(Utils(activity!!).language_index==1){
                        showDialogFinish(help.message!!)
                    }else{
                        showDialogFinish(help.messageHindi!!)
                    }
                        hideprogressbar()
                }else{
                    try {
                        val jsonArray = JSONObject(EnCryptos.Decrypt(res,activity!!)).getJSONArray("generalInformations")
                        val count = jsonArray.length()
                        // The catch sits outside the loop, so an item missing any of the five read
                        // keys ends parsing there but keeps the items already added. For example,
                        // if the third of ten items lacks thumb, only the first two are shown.
                        for (i in 0 until count) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val id = jsonObject.getInt("id")
                            val actionType = jsonObject.getInt("actionType")
                            val data = jsonObject.getString("data")
                            val thumb = jsonObject.getString("thumb")
                            // The value is discarded; the read only makes an item without a
                            // boolean status stop the loop.
                            jsonObject.getBoolean("status")


                            // Real rows are built with type "status", which keeps them apart from
                            // the "load" spinner row that onStop and handleResponseLoadMore look
                            // for.
                            val generalInformation = GeneralInformation("status")
                            generalInformation.id = id
                            generalInformation.actionType = actionType
                            generalInformation.data = data
                            generalInformation.thumb = thumb

                            shareItems.add(generalInformation)

                        }
                    } catch (ignored: Exception) {
                    }
                    // Reached when every array item failed to parse, and handled like an empty
                    // page.
                    if(shareItems.isEmpty()){
                        if(Utils(activity!!).language_index==1){
                            showDialogFinish(help.message!!)
                        }else{
                            showDialogFinish(help.messageHindi!!)
                        }
                            hideprogressbar()
                    }else{
                        val mLayoutManager = LinearLayoutManager(activity, LinearLayout.VERTICAL, false)
                        recycleviewShare.layoutManager = mLayoutManager

                        actionscreenAdapter = ActionTextAdapter(activity!!, shareItems)
                        actionscreenAdapter.setLoadMoreListener(object : ActionTextAdapter.OnLoadMoreListener {
                            override fun onLoadMore() {
                                // Posted, so the list change and the next request happen after the
                                // current RecyclerView pass rather than inside its callback.
                                recycleviewShare.post {
                                    index++
                                    loadMore(index)
                                }
                            }
                        })

                        // When checkTimeGNative is true, the list adapter is wrapped in
                        // GGNativeAdAdapter, which also receives the API service, the intent and
                        // the composite. Otherwise the plain adapter is attached.
                        if(Utils(activity!!).checkTimeGNative()) {
                            ggAdapter = GGNativeAdAdapter.Builder.with(
                                    Utils(activity!!).nadId()!!,
                                    actionscreenAdapter,
                                    cd,intent,myCompositeDisposable, mAPIService, activity!! )
                                    .forceReloadAdOnBind(false)
                                    .build()

                            recycleviewShare.setHasFixedSize(true)
                            recycleviewShare.setAdapter(ggAdapter)
                        }else{
                            recycleviewShare.setHasFixedSize(true)
                            recycleviewShare.setAdapter(actionscreenAdapter)
                        }
                        // notifyDataChanged is called on the inner adapter even when the wrapper
                        // is the one attached.
                        actionscreenAdapter.notifyDataChanged()
                        hideprogressbar()
                    }
                }
            }else{
                hideprogressbar()
                if(Utils(activity!!).language_index==1){
                    showDialogFinish(help.message!!)
                }else{
                    showDialogFinish(help.messageHindi!!)
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
                hideprogressbar()
          } catch (e: Exception) {
            hideprogressbar()
            e.printStackTrace()
        }
    }

  /**
   * Sends regId, the package name and screenType as adType, and ignores both replies and errors.
   * When offline, nothing is sent and nothing is retried.
   */
  fun  reportAdClick(){
            if (cd.isConnectingToInternet) {
                val jRequest = JSONObject()
                try {
                    jRequest.put("regId", intent.getIntExtra("regId",0))
                    jRequest.put("package",activity!!.packageName)
                    jRequest.put("adType", intent.getIntExtra("screenType",0))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                var body: RequestBody? = null
                try {
                    body =
                            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(),activity!!))
                }catch(e:Exception){
                    e.printStackTrace()
                }

                myCompositeDisposable.add(
                        mAPIService!!.performance(body!!).observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribeWith(object : CustomApiObserver(), Disposable{
                                    override fun onNext(res: String) {
                                        super.onNext(res)
                               }

                                    override fun onCommonError(e: String) {
                                    }

                                    override fun onBadGateway(e: String) {
                                    }

                                    override fun onBadRequest(e: String) {
                                    }
                                })
                )
            }
        }

    /**
     * Appends a further page to the list. Whenever the status is true, the last item is removed
     * first; that item is the "load" row added by loadMore. A false status leaves the list and
     * that row unchanged.
     */
    fun handleResponseLoadMore(res: String?){
        try {
            val help = Gson().fromJson(EnCryptos.Decrypt(res!!,activity!!), ActionHelp::class.java)
            if(help.status!!) {

                if (shareItems.size > 0) {
                    shareItems.removeAt(shareItems.size - 1)
                }

                // An empty page ends paging early, even before page 5: the adapter stops asking
                // for more, and submit switches to collectPoints.
                if(help.generalInformations.isEmpty()){
                    actionscreenAdapter.setMoreDataAvailable(false)
                    bottomlayout.beVisible()
                    Image_submit.setOnClickListener {
                        collectPoints()
                    }
                }else{
                    // As in handleResponse, a malformed item stops parsing at that point but keeps
                    // the items before it.
                    try {
                        val jsonArray = JSONObject(EnCryptos.Decrypt(res,activity!!)).getJSONArray("generalInformations")
                        val count = jsonArray.length()
                        for (i in 0 until count) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val id = jsonObject.getInt("id")
                            val actionType = jsonObject.getInt("actionType")
                            val data = jsonObject.getString("data")
                            val thumb = jsonObject.getString("thumb")
                            jsonObject.getBoolean("status")


                            val generalInformation = GeneralInformation("status")
                            generalInformation.id = id
                            generalInformation.actionType = actionType
                            generalInformation.data = data
                            generalInformation.thumb = thumb

                            shareItems.add(generalInformation)

                        }
                    } catch (ignored: Exception) {
                    }
                    recycleviewShare.recycledViewPool.clear()
                    actionscreenAdapter.notifyDataChanged()
                }


            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every error shown through here closes the task once the user presses OK.
     */
    private fun handleError(message: String) {
        hideprogressbar()
        showDialogFinish(message)
    }

    /**
     * The list is hidden while the spinner shows, and hideprogressbar reverses both, so the two
     * must be called in pairs.
     */
    fun showProgressbar(){
        recycleviewShare.beGone()
        wait = true
        progressBar.beVisible()
    }

    fun hideprogressbar(){
        recycleviewShare.beVisible()
        wait = false
        progressBar.beGone()
    }

    /**
     * OK only dismisses the dialog, and the screen stays open.
     */
    fun showDialog(message: String){
        CustomDialog().commonDialog(activity!!, message, object : CustomDialog.OnButtonClick {
            override fun onCancelClick(dialog: Dialog): Void? {
                return super.onCancelClick(dialog)
            }

            override fun onOkayClick(dialog: Dialog) {
                dialog.dismiss()

            }
        }, getString(R.string.ok))
    }

    /**
     * OK calls finishAffinity, which finishes this activity along with the activities below it
     * that share its task affinity.
     */
    fun showDialogFinish(message: String){
        CustomDialog().commonDialog(activity!!, message, object : CustomDialog.OnButtonClick {
            override fun onCancelClick(dialog: Dialog): Void? {
                return super.onCancelClick(dialog)
            }

            override fun onOkayClick(dialog: Dialog) {
                dialog.dismiss()
               activity!!.finishAffinity()

            }
        }, getString(R.string.ok))
    }

    override fun onStop() {
        super.onStop()
        // clear() rather than dispose() cancels pending requests but keeps the container usable,
        // so setShareData can add new calls after onResume. A cancelled first page is loaded again
        // by onResume, and a cancelled further page is retried.
        myCompositeDisposable.clear()
        // A pending request with an empty list means the first page was cut off. Setting nClicked
        // makes onResume call setShareData again from page 1.
        if (wait == true && shareItems.isEmpty()) Utils(activity!!).setnClicked(true)
        // A trailing "load" row means a further page was in flight when clear() cancelled it.
        if ((shareItems.lastOrNull() as? GeneralInformation)?.type == "load") checkLoadstatus = true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // ReactiveNetwork emits the current connectivity on subscribe and again on each change.
        // The value is ignored because loadMore repeats the connection check itself, so a failed
        // page is retried on every emission while the screen is resumed.
        internetDisposable = ReactiveNetwork.observeInternetConnectivity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { isConnected ->
                    if (checkLoadstatus) {
                        loadMore(index)
                    }
                }


        // Reloads from page 1 only when nClicked is set, as done by onStop when the first load was
        // interrupted.
        if(activity != null && Utils(activity!!).getnClicked()){
            index=1
            setShareData(index)
        }
    }

    override fun onPause() {
        super.onPause()
        // The connectivity subscription exists only between onResume and onPause, so no retry runs
        // while the screen is paused.
        safelyDispose(internetDisposable)
    }
    private fun safelyDispose(disposable: Disposable?) {
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose()
        }
    }

    companion object {

        var activityT: AppCompatActivity?=null
    }
}
