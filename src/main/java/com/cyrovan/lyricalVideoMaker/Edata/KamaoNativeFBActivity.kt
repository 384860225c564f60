/*
 * Shows a paged list of share items fetched from an encrypted API, and once the user has gone
 * through the pages it lets them collect points. onCreate sets up preferences, the API service and
 * views, then setShareData loads page 1, and handleResponse builds the RecyclerView adapter,
 * wrapped in FBNativeAdAdapter when checkTimeFBNative allows. The adapter's load-more callback
 * bumps index and calls loadMore, whose replies handleResponseLoadMore appends. shareItems, index
 * and checkLoadstatus are shared with the lifecycle methods: onStop cancels requests and flags
 * what must be reloaded, and onResume retries a pending page on connectivity events or reloads
 * page 1 when the nClicked flag is set.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.cyrovan.lyricalVideoMaker.Edata.help.Common
import com.cyrovan.lyricalVideoMaker.Edata.help.ConnectionHandler
import com.cyrovan.lyricalVideoMaker.Edata.help.CustomDialog
import com.cyrovan.lyricalVideoMaker.Edata.help.EnCryptos
import com.cyrovan.lyricalVideoMaker.Edata.help.FBNativeAdAdapter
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

import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class KamaoNativeFBActivity : AppCompatActivity() {
    /**
     * Set to this in onCreate; every method dereferences it with !!, so none of them may run
     * before onCreate.
     */
    var activity: AppCompatActivity? = null
    /**
     * True while the progress bar is shown; onStop reads it to tell whether the first load was
     * interrupted.
     */
    internal var wait: Boolean? = false
    /**
     * Rows for ActionTextAdapter: GeneralInformation items of type "status" for data, plus a
     * trailing "load" placeholder while a further page is pending.
     */
    var shareItems = ArrayList<Any>()
    internal lateinit var sharedPreferences: SharedPreferences

    internal var pref_name = Common.pref_name
    internal lateinit var cd: ConnectionHandler
    private lateinit var myCompositeDisposable: CompositeDisposable
    private var mAPIService: ApiIface? = null
    /**
     * Built only in handleResponse when the first page has rows; loadMore and
     * handleResponseLoadMore use it unchecked and rely on it being built first.
     */
    internal lateinit var actionscreenAdapter: ActionTextAdapter
    /**
     * Built only when checkTimeFBNative returns true; it wraps actionscreenAdapter rather than
     * replacing it.
     */
    internal lateinit var fbAdapter: FBNativeAdAdapter
    lateinit var res: String
    internal var showGoogleAd = false
    /**
     * True means a further page request failed or was cut off, so the next connectivity event in
     * onResume calls loadMore(index) again.
     */
    private var checkLoadstatus = false
    private var appFailed = 0

    private var imageOverlayAdView: ImageView? = null

    internal var adShowUp = 0
    private var interstitial: InterstitialAd? = null

    /**
     * Number of the page last requested: 1 for the first load, raised by the load-more listener,
     * and reset to 1 when onResume reloads.
     */
    internal var index = 1
    /**
     * Subscribed in onResume and disposed in onPause, so connectivity-driven retries only happen
     * while the activity is in the foreground.
     */
    private var internetDisposable: Disposable? = null
    internal var mAdView: AdView? = null
    /**
     * Stays visible only when the "showGoogleAd" preference is true.
     */
    internal lateinit var adContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kamao_native_g)
        // handlePoints reads "language_index" from these preferences, defaulting to 1, which
        // selects the English message.
        sharedPreferences = getSharedPreferences(
            pref_name,
            Context.MODE_PRIVATE
        )
        activity = this
        mAPIService = ApiUtils.getAPIService(activity!!)
        myCompositeDisposable = CompositeDisposable()
        cd = ConnectionHandler(activity!!)
        adContainer = findViewById(R.id.adView)
        imageOverlayAdView = findViewById(R.id.Image_overlayadview)
        // An empty listener still makes the overlay clickable, so taps on it are consumed instead
        // of reaching views beneath it.
        imageOverlayAdView!!.setOnClickListener {
        }
        Utils(activity!!).gInterstitialId()

        if (!sharedPreferences.getBoolean("showGoogleAd", false)) {
            adContainer.visibility = View.GONE
        }

        // Loads page 1, since index starts at 1.
        setShareData(index)
        // Until the last page is reached, the submit button only shows a hint; loadMore and
        // handleResponseLoadMore later replace its listener with collectPoints.
        setClicks()
    }

    fun setClicks() {
        // A language_index of 1 picks the English string, and any other value picks the H-prefixed
        // one.
        findViewById<ImageView>(R.id.Image_submit).setOnClickListener {
            showDialog(if (Utils(activity!!).language_index==1) { getString(R.string.scrollToCollect) } else {getString(R.string.HscrollToCollect)  })
        }
    }

    /**
     * Sends regId and screenType from the launching intent, together with the package name, to
     * GetPoint; extras that are missing are sent as 0. Replies go to handlePoints, and every error
     * reaches handleError, which ends the task.
     */
    private fun collectPoints() {
        showProgressbar()
        if (cd.isConnectingToInternet) {
            val obj = JSONObject()
            try {
                obj.put("regId", intent.getIntExtra("regId", 0))
                obj.put("package", activity!!.packageName)
                obj.put("screenType", intent.getIntExtra("screenType", 0))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var data: RequestBody? = null
            try {
                // The body is the encrypted JSON text, labelled with a JSON media type; the
                // server's reply is decrypted the same way in handlePoints.
                data = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    EnCryptos.Encrypt(obj.toString(), activity!!)
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            // Added to the composite so that onStop can cancel it; the call runs on the io
            // scheduler and its result is delivered on the main thread.
            myCompositeDisposable.add(
                mAPIService!!.GetPoint(data!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object : CustomApiObserver() {
                        public override fun onNext(res: String) {
                            super.onNext(res)
                            handlePoints(res)
                        }

                        // Common errors show a generic local string, while bad-gateway and
                        // bad-request errors show the text they carry.
                        public override fun onCommonError(e: String) {
                            handleError(getString(R.string.common_error))
                        }

                        public override fun onBadGateway(e: String) {
                            handleError(e)
                        }

                        public override fun onBadRequest(e: String) {
                            handleError(e)
                        }
                    })
            )
        } else {
            hideprogressbar()
            handleError(getString(R.string.internet_error))
        }
    }

    /**
     * Decrypts the reply into a JSONObject. A true status or a true isTime shows the message and
     * then ends the task via showDialogFinish; otherwise the dialog only dismisses, so the user
     * can try again. Example: {"status":false,"isTime":false,"message":"m"} with language_index 1
     * shows "m" and keeps the screen open.
     */
    fun handlePoints(res: String?){
        try {
            var obj: JSONObject? = null
            try {
                obj =  JSONObject(
                    EnCryptos.Decrypt(res!!, activity!!)
                )
            } catch (e: java.lang.Exception) {
            }
            if (obj!!.getBoolean("status")) {
                hideprogressbar()
                // The language is read from shared preferences here, while the other methods use
                // Utils.language_index.
                showDialogFinish(if (sharedPreferences.getInt("language_index", 1) == 1) {
                    obj.getString("message")
                } else {
                    obj.getString("messageHindi")
                })
            } else {
                if (obj.getBoolean("isTime")) {
                    showDialogFinish(if (sharedPreferences.getInt("language_index", 1) == 1) {
                        obj.getString("message")
                    } else {
                        obj.getString("messageHindi")
                    })
                } else {
                    showDialog(if (sharedPreferences.getInt("language_index", 1) == 1) {
                        obj.getString("message")
                    } else {
                        obj.getString("messageHindi")
                    })
                }
                // On both non-success paths, the progress bar is hidden after the dialog has been
                // shown.
                hideprogressbar()
            }
        } catch (e: java.lang.Exception) {

            hideprogressbar()
        }
    }

    /**
     * Requests one page of share items, using tagId from the intent, actionType 1 and page size
     * 10; handleResponse builds the list from the reply. nClicked is cleared first, so onResume
     * does not reload again unless onStop sets it back.
     */
    private fun setShareData(page: Int) {

        Utils(activity!!).setnClicked(false)
        // Hides the list and shows the spinner until handleResponse or handleError calls
        // hideprogressbar.
        showProgressbar()


        if (cd.isConnectingToInternet) {
            // Clearing prevents a refresh from appending page 1 onto rows from an earlier load, or
            // a retry of their page from following it.
            shareItems.clear()
            // A fresh load discards any pending retry, since the placeholder row was cleared along
            // with the other rows.
            checkLoadstatus = false
            val obj = JSONObject()
            try {
                obj.put("tagId", intent.getIntExtra("tagId", 0))
                obj.put("actionType", 1)
                obj.put("pageStart", page)
                obj.put("pageSize", 10)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var data: RequestBody? = null
            try {
                data = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    EnCryptos.Encrypt(obj.toString(), activity!!)
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            myCompositeDisposable.add(
                mAPIService!!.getShareData(data!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object : CustomApiObserver() {
                        public override fun onNext(res: String) {
                            super.onNext(res)
                            handleResponse(res)
                        }

                        public override fun onCommonError(e: String) {
                            handleError(e)
                        }

                        public override fun onBadGateway(e: String) {
                            handleError(e)
                        }

                        public override fun onBadRequest(e: String) {
                            handleError(e)
                        }
                    })
            )
        } else {
            hideprogressbar()
            // Being offline on the first load ends the task instead of waiting for connectivity as
            // loadMore does.
            showDialogFinish(getString(R.string.internet_error))
        }
    }

    /**
     * The listener raises index before calling, so pages 2 to 5 are fetched here; on the fifth
     * call index is 6 and the collect button appears instead. That gives at most five pages of up
     * to 10 rows each, or 50 rows.
     */
    fun loadMore(index: Int) {
        if (index <= 5) {
            // Appends a "load" placeholder row; handleResponseLoadMore removes the last row when
            // the server reports success. A retry keeps the placeholder of the first try.
            if (!checkLoadstatus) {
                shareItems.add(GeneralInformation("load"))
                actionscreenAdapter.notifyItemInserted(shareItems.size - 1)
            }
            if (cd.isConnectingToInternet) {
                // Cleared before each request, so only a failure of this attempt sets it again.
                checkLoadstatus = false
                val obj = JSONObject()
                try {
                    obj.put("tagId", intent.getIntExtra("tagId", 0))
                    obj.put("actionType", 1)
                    obj.put("pageStart", index)
                    obj.put("pageSize", 10)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                var data: RequestBody? = null
                try {
                    data = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        EnCryptos.Encrypt(obj.toString(), activity!!)
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                myCompositeDisposable.add(
                    mAPIService!!.getShareData(data!!)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribeWith(object : CustomApiObserver() {
                            public override fun onNext(res: String) {
                                super.onNext(res)
                                handleResponseLoadMore(res)
                            }

                            // Load-more errors are silent: no dialog, and the activity stays open.
                            // The page is retried as when offline.
                            public override fun onCommonError(e: String) { checkLoadstatus = true }
                            public override fun onBadGateway(e: String) { checkLoadstatus = true }
                            public override fun onBadRequest(e: String) { checkLoadstatus = true }
                        })
                )
            } else {
                // retried from onResume once connectivity changes
                checkLoadstatus = true
            }
        } else {
            // past the last page: show the collect button
            val bottomLayout = findViewById<RelativeLayout>(R.id.bottomlayout)
            beVisible(bottomLayout)
            // Replaces the hint listener set in setClicks, so the submit button now collects
            // points.
            findViewById<ImageView>(R.id.Image_submit)
                .setOnClickListener { collectPoints() }
        }
    }

    /**
     * Decrypts the reply once through Gson into ActionHelp to read the status, the messages and
     * whether rows exist, then decrypts it again as a JSONObject to build GeneralInformation rows
     * by hand. A false status, or no usable rows, ends the task with the server's message.
     */
    fun handleResponse(res: String?) {
        try {
            val help = Gson().fromJson(
                EnCryptos.Decrypt(res!!, activity!!),
                ActionHelp::class.java
            )
            if (help.status!!) {
                if (help.generalInformations.isEmpty()) {
                    if (Utils(activity!!).language_index == 1) {
                        showDialogFinish(help.message!!)
                    } else {
                        showDialogFinish(help.messageHindi!!)
                    }
                    hideprogressbar()
                } else {
                    try {
                        var information: GeneralInformation
                        val array = JSONObject(
                            EnCryptos.Decrypt(res, activity!!)
                        ).getJSONArray("generalInformations")
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            // Type "status" marks a data row, as opposed to the "load" placeholder
                            // that onStop checks for.
                            information = GeneralInformation("status")
                            information.id = obj.getInt("id")
                            information.actionType = obj.getInt("actionType")
                            information.data = obj.getString("data")
                            information.thumb = obj.getString("thumb")
                            // The result is discarded, but a row without a boolean "status" throws
                            // here, which stops the loop and keeps only the rows added before it.
                            obj.getBoolean("status")
                            shareItems.add(information)
                        }
                    } catch (ignored: java.lang.Exception) {
                    }

                    if (shareItems.isEmpty()) {
                        if (Utils(activity!!).language_index == 1) {
                            showDialogFinish(help.message!!)
                        } else {
                            showDialogFinish(help.messageHindi!!)
                        }
                        hideprogressbar()
                    } else {
                        // A new adapter is built on each first-page load, so a reload replaces the
                        // previous one.
                        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                        findViewById<RecyclerView>(R.id.recycleviewShare).layoutManager = layoutManager
                        actionscreenAdapter = ActionTextAdapter(activity!!, shareItems)
                        actionscreenAdapter.setLoadMoreListener(object : ActionTextAdapter.OnLoadMoreListener{
                            override fun onLoadMore() {
                                // Posting runs the load after the current RecyclerView pass, so
                                // the placeholder is not inserted while the list is laying out or
                                // scrolling.
                                findViewById<RecyclerView>(R.id.recycleviewShare).post {
                                    index++
                                    loadMore(index)
                                }
                            }
                        })
                        // Both branches keep actionscreenAdapter as the adapter that loadMore
                        // notifies; the FB wrapper is also given the connection handler, intent,
                        // disposables and API service.
                        if(Utils(activity!!).checkTimeFBNative()) {
                            fbAdapter = FBNativeAdAdapter.Builder.with(
                                Utils(activity!!).fbnadId()!!,
                                actionscreenAdapter,
                                cd,
                                intent,
                                myCompositeDisposable,
                                mAPIService,
                                activity!!
                            )
                                .forceReloadAdOnBind(false)
                                .build()
                            findViewById<RecyclerView>(R.id.recycleviewShare).setHasFixedSize(true)
                            findViewById<RecyclerView>(R.id.recycleviewShare).adapter =
                                fbAdapter
                        }
                        else {
                            findViewById<RecyclerView>(R.id.recycleviewShare).setHasFixedSize(true)
                            findViewById<RecyclerView>(R.id.recycleviewShare).adapter =
                                actionscreenAdapter
                        }
                        actionscreenAdapter.notifyDataChanged()
                        hideprogressbar()
                    }
                }
            } else {
                hideprogressbar()
                if (Utils(activity!!).language_index == 1) {
                    showDialogFinish(help.message!!)
                } else {
                    showDialogFinish(help.messageHindi!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            hideprogressbar()
        } catch (e: java.lang.Exception) {
            hideprogressbar()
            e.printStackTrace()
        }
    }

    /**
     * On a true status, removes the last row, which is expected to be the "load" placeholder. An
     * empty page turns off load-more and reveals the collect button; otherwise the new rows are
     * appended. With a false status nothing changes: the placeholder stays and checkLoadstatus
     * remains false.
     */
    fun handleResponseLoadMore(res: String?) {
        try {
            val help = Gson().fromJson(
                EnCryptos.Decrypt(res!!, activity!!),
                ActionHelp::class.java
            )
            if (help.status!!) {
                if (shareItems.size > 0) {
                    // drop the "load" placeholder
                    shareItems.removeAt(shareItems.size - 1)
                }
                if (help.generalInformations.isEmpty()) {
                    actionscreenAdapter.setMoreDataAvailable(false)
                    val bottomLayout = findViewById<RelativeLayout>(R.id.bottomlayout)
                    beVisible(bottomLayout)
                    findViewById<ImageView>(R.id.Image_submit)
                        .setOnClickListener { collectPoints() }
                } else {
                    try {
                        var information: GeneralInformation
                        val array = JSONObject(
                            EnCryptos.Decrypt(res, activity!!)
                        ).getJSONArray("generalInformations")
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            information = GeneralInformation("status")
                            information.id = obj.getInt("id")
                            information.actionType = obj.getInt("actionType")
                            information.data = obj.getString("data")
                            information.thumb = obj.getString("thumb")
                            obj.getBoolean("status")
                            shareItems.add(information)
                        }
                    } catch (ignored: java.lang.Exception) {
                    }
                    // Clears the cached row views so that none are reused after the rows have
                    // shifted, before the adapter is notified.
                    findViewById<RecyclerView>(R.id.recycleviewShare)
                        .recycledViewPool.clear()
                    actionscreenAdapter.notifyDataChanged()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every error routed here closes the whole task once the dialog is acknowledged.
     */
    private fun handleError(error: String) {
        hideprogressbar()
        showDialogFinish(error)
    }

    /**
     * Hides the list while a first load or a points request is running; loadMore does not call it,
     * so scrolling stays possible during further pages.
     */
    fun showProgressbar() {
        beGone(findViewById(R.id.recycleviewShare))
        wait = true
        beVisible(findViewById(R.id.progressBar))
    }

    fun hideprogressbar() {
        beVisible(findViewById(R.id.recycleviewShare))
        wait = false
        beGone(findViewById(R.id.progressBar))
    }

    /**
     * Only dismisses the dialog, so the activity stays usable.
     */
    fun showDialog(msg: String) {
        CustomDialog().commonDialog(activity!!, msg, object : CustomDialog.OnButtonClick {
            override fun onOkayClick(dialog: Dialog) {
                dialog.dismiss()
            }
        }, getString(R.string.ok))
    }

    /**
     * Pressing OK calls finishAffinity, which finishes this activity and every activity below it
     * in the same task.
     */
    fun showDialogFinish(msg: String) {
        CustomDialog().commonDialog(activity!!, msg, object : CustomDialog.OnButtonClick {
            override fun onOkayClick(dialog: Dialog) {
                dialog.dismiss()
                activity!!.finishAffinity()
            }
        }, getString(R.string.ok))
    }

    /**
     * clear() cancels in-flight requests but keeps the container usable, so requests made after a
     * restart can still be added; dispose() would make later additions be disposed at once. A
     * cancelled first page is loaded again by onResume, and a cancelled further page is retried.
     */
    public override fun onStop() {
        super.onStop()
        myCompositeDisposable.clear()
        // If the activity is stopped while the first page is still loading and no rows exist yet,
        // nClicked is set, so onResume resets index to 1 and requests page 1 again.
        if (wait == true && shareItems.isEmpty()) Utils(activity!!).setnClicked(true)
        if ((shareItems.lastOrNull() as? GeneralInformation)?.type == "load") checkLoadstatus = true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Each connectivity emission retries the pending page when checkLoadstatus is set,
        // whatever the emitted Boolean is.
        internetDisposable = ReactiveNetwork.observeInternetConnectivity()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isConnectedToInternet: Boolean? ->
                if (checkLoadstatus) {
                    loadMore(index)
                }
            }
        // nClicked is set by onStop for an interrupted first load and cleared again by
        // setShareData.
        if (activity != null) {
            if (Utils(
                    activity!!
                ).getnClicked()
            ) {
                index = 1
                setShareData(index)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the connectivity-driven retries while the activity is paused; onResume subscribes
        // again.
        safelyDispose(internetDisposable)
    }

    /**
     * Skips a subscription that is null or already disposed, so it can be called before onResume
     * has ever subscribed.
     */
    private fun safelyDispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }
}
