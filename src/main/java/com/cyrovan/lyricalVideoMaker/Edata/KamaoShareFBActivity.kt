/*
 * Shows a paged list of shareable items fetched from the server, holds the user on each page with
 * a five-second countdown, and lets them share the current item or claim points, while showing
 * Facebook banner and interstitial ads. onCreate sets up the API service, the connection check and
 * the ads. Then setShareData posts an encrypted request, and its decrypted reply fills shareItems
 * and the ViewPager2 adapter and starts the first countdown. Moving between pages through the
 * buttons or the timer dialog cancels and restarts that countdown, and while it runs isRunning
 * keeps the user on the page. The share handlers index shareItems with the pager's current item,
 * so both must hold the same list, and every request joins one CompositeDisposable that onDestroy
 * disposes along with the timer, the dialog and the ads.
 */
package com.cyrovan.lyricalVideoMaker.Edata

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.gson.Gson
import com.cyrovan.lyricalVideoMaker.Edata.help.Common
import com.cyrovan.lyricalVideoMaker.Edata.help.ConnectionHandler
import com.cyrovan.lyricalVideoMaker.Edata.help.CustomDialog
import com.cyrovan.lyricalVideoMaker.Edata.help.EnCryptos
import com.cyrovan.lyricalVideoMaker.Edata.help.beGone
import com.cyrovan.lyricalVideoMaker.Edata.help.beVisible
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiUtils
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.ApiIface
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.CustomApiObserver
import com.cyrovan.lyricalVideoMaker.Edata.text.TextViewOutline
import com.cyrovan.lyricalVideoMaker.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Declared open, with setAds, checkDisplayOverlayBanner, addBannerLoading and showInterstitial
 * also open, so a subclass can replace the ad handling while keeping the share and points flow.
 */
open class KamaoShareFBActivity : AppCompatActivity() {
    var activity: AppCompatActivity? = null
    /**
     * Starts empty, so shareFirst does nothing before data arrives; handleShareData replaces it
     * with the list the server returns.
     */
    var shareItems = ArrayList<GeneralInformation>()
    /**
     * Assigned only in handleShareData; startTimer's onFinish reads it, so a countdown must not
     * finish before a successful load.
     */
    internal lateinit var viewPagerAdapter: ViewPagerAdapter
    private var mAPIService: ApiIface? = null
    internal lateinit var cd: ConnectionHandler
    internal lateinit var sharedPreferences: SharedPreferences
    /**
     * Name of the private SharedPreferences file opened in onCreate.
     */
    internal var pref_name = Common.pref_name
    /**
     * Built once by setGlobalTimerDialog and reused for every forward tap during a countdown;
     * onDestroy dismisses it, which relies on onCreate having built it.
     */
    internal lateinit var dialog: Dialog
    /**
     * Null until the first successful load; nextItem and the timer dialog's OK button restart the
     * countdown only when it is non-null.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var adShowUp: Int = 0
    internal lateinit var descriptionTimer: TextViewOutline
    /**
     * Set true on each tick and false in onFinish; while true, forward opens the timer dialog and
     * that dialog's OK only closes it.
     */
    internal var isRunning: Boolean = false
    internal var showGoogleAd: Boolean = false
    internal lateinit var textViewTime: TextViewOutline
    internal lateinit var img_ok: ImageView
    lateinit var res: String
    internal var res_msg: String? = null
    private var interstitial: InterstitialAd? = null
    internal var mAdView: AdView? = null
    internal lateinit var adContainer: LinearLayout
    /**
     * A single failure count shared by the banner and interstitial listeners; banner reloads stop
     * once it exceeds 5, interstitial retries once it exceeds 2.
     */
    internal var appFailed: Int = 0
    internal var imageOverlayAdView: ImageView? = null
    private lateinit var myCompositeDisposable: CompositeDisposable
    /**
     * Follows the progress bar: true after showProgressbar, false after hideprogressbar.
     */
    internal var wait: Boolean? = false
    /**
     * Prefix of the shared link text; the current item's id is appended, so an item with id 42
     * shares this prefix followed by 42.
     */
    private val base_url = "https://share-host.example/Home/whatsappshare/"

    /**
     * Order matters: preferences, activity, the API service, the connection handler and the ad
     * container must exist before setAds and setShareData use them, and setGlobalTimerDialog must
     * assign textViewTime before any timer tick writes to it.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kamao_ghar_betha)
        sharedPreferences = getSharedPreferences(pref_name, Context.MODE_PRIVATE)

        activity = this@KamaoShareFBActivity
        mAPIService = ApiUtils.getAPIService(activity!!)
        myCompositeDisposable = CompositeDisposable()
        cd = ConnectionHandler(activity!!)
        adContainer = findViewById(R.id.adView)
        imageOverlayAdView = findViewById(R.id.Image_overlayadview)
        // The overlay consumes clicks without doing anything
        imageOverlayAdView!!.setOnClickListener(View.OnClickListener { })
        setAds()

        setShareData()
        setGlobalTimerDialog()
        setClicks()

    }

    /**
     * The Facebook ads of this screen; KamaoShareGActivity shows Google's instead.
     */
    internal open fun setAds() {
        // An interstitial is requested only when Utils returns an ad id; the banner depends
        // separately on the showFacebookAd preference, which defaults to false and then hides the
        // container.
        if (Utils(activity!!).fbadId() != null) {
            loadInterstitialFB()
        }

        if (sharedPreferences.getBoolean("showFacebookAd", false)) {
            showHideF()
        } else {
            adContainer.visibility = View.GONE
        }
    }

    private fun setClicks() {
        // Swiping is off, so pages change only through the buttons and the timer dialog here,
        // which also restart the countdown.
        findViewById<ViewPager2>(R.id.viewpager).isUserInputEnabled = false
        findViewById<ImageView>(R.id.Image_previous)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Index 0 has no earlier page; otherwise step back one, restart the countdown and
                // hide the last-page controls that onFinish may have shown.
                if (findViewById<ViewPager2>(R.id.viewpager)!!.currentItem == 0) {
                    Toast.makeText(activity, "No previous record found.", Toast.LENGTH_LONG).show()
                } else {
                    findViewById<ViewPager2>(R.id.viewpager)!!.setCurrentItem(
                            findViewById<ViewPager2>(R.id.viewpager)!!.currentItem - 1, true)
                    // Non-null here, because an index above 0 is reachable only after a load that
                    // started the timer.
                    countDownTimer!!.cancel()
                    startTimer()
                    findViewById<LinearLayout>(R.id.linear_Image2)!!.visibility = View.GONE
                }
            }
        })

        findViewById<ImageView>(R.id.Image_forward)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // While the countdown runs the user gets the timer dialog instead of moving on;
                // after it ends, showInterstitial advances the page and may show an ad.
                if (isRunning) {
                    showTimerDialog()
                } else {
                    showInterstitial()
                }
            }
        })

        findViewById<ImageView>(R.id.Image_submit)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                collectPoints()
            }
        })

        findViewById<ImageView>(R.id.Image_share)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareFirst()

            }
        })

        findViewById<ImageView>(R.id.Image_share2)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareFirst()

            }
        })
    }

    /**
     * Steps one page forward with smooth scrolling; ViewPager2 keeps the index inside the
     * adapter's range, so on the last page the index stays where it is.
     */
    internal fun nextItem() {
        findViewById<ViewPager2>(R.id.viewpager)!!.setCurrentItem(
                findViewById<ViewPager2>(R.id.viewpager)!!.currentItem + 1, true)
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            startTimer()
            // Moving forward re-enables the back button.
            findViewById<ImageView>(R.id.Image_previous)!!.isEnabled = true
        }
    }

    /**
     * Chooses the share task by the current item's actionType: 2 downloads the image at data, 3
     * the thumbnail at thumb, 4 runs the GIF task with data; any other type does nothing.
     */
    fun shareFirst() {
        if (!shareItems.isNullOrEmpty()) {
            when (shareItems.get(findViewById<ViewPager2>(R.id.viewpager)!!.currentItem).actionType) {
                2 -> {
                    var url = shareItems.get(findViewById<ViewPager2>(R.id.viewpager)!!.currentItem).data
                    // Surrounding whitespace is trimmed before the string is parsed as a URL.
                    url = url.trim()
                    ImageShareTask(url).execute()
                }
                3 -> {
                    var url2 = shareItems.get(findViewById<ViewPager2>(R.id.viewpager)!!.currentItem).thumb
                    url2 = url2.trim()
                    ImageShareTask(url2).execute()
                }
                4 -> {
                    var url1 = shareItems.get(findViewById<ViewPager2>(R.id.viewpager)!!.currentItem).data
                    url1 = url1.trim()
                    GifShareTask(url1).execute()
                }
            }
        }
    }

    /**
     * Downloads the bitmap off the main thread, then on the main thread saves it and opens a
     * chooser whose text is the share link of the current item.
     */
    open inner class ImageShareTask(internal var src: String) : AsyncTask<Void, Void, Bitmap>() {

        override fun onPreExecute() {
            super.onPreExecute()
            Toast.makeText(this@KamaoShareFBActivity.activity, "Preparing image for share please wait...", Toast.LENGTH_SHORT).show()
        }

        /**
         * Returns null on an IOException; decodeStream can also return null for data it cannot
         * decode, and onPostExecute handles both by doing nothing.
         */
        protected override fun doInBackground(vararg voids: Void): Bitmap? {
            try {
                val url = URL(src)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input = connection.inputStream
                // use closes the stream even if decoding throws; the disconnect in also runs only
                // after decodeStream has returned.
                return input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        }

        override fun onPostExecute(myBitmap: Bitmap?) {
            super.onPostExecute(myBitmap)
            if (myBitmap != null) {
                // The chooser opens only when the file was written; the intent itself carries only
                // the link text, not this uri.
                val uri = this@KamaoShareFBActivity.saveBitmapForShare(myBitmap)
                if (uri != null) {
                    val i = Intent()
                    i.type = "text/plain"
                    i.action = Intent.ACTION_SEND
                    // The pager index is read when the download finishes, so if the page changed
                    // meanwhile the link names the item now on screen.
                    i.putExtra(Intent.EXTRA_TEXT, base_url + this@KamaoShareFBActivity.shareItems.get(this@KamaoShareFBActivity.findViewById<ViewPager2>(R.id.viewpager)!!.currentItem).id)
                    this@KamaoShareFBActivity.startActivity(Intent.createChooser(i, "Share Image"))
                }
            }
        }
    }

    /**
     * Writes the bitmap to a new PNG in the app's external pictures directory and returns a uri
     * for it, or null when writing throws IOException or, on N and later, when activity is null.
     */
    fun saveBitmapForShare(bmp: Bitmap): Uri? {
        var bmpUri: Uri? = null
        try {

            // The millisecond timestamp keeps file names apart for calls made in different
            // milliseconds.
            val file = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png")
            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value 90 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // From N onward plain file uris may not be passed to other apps, so a content uri
            // comes from the FileProvider registered under the package name plus .provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bmpUri = activity?.let {
                    FileProvider.getUriForFile(it,
                            this.packageName + ".provider",
                            file)
                }
            } else {
                bmpUri = Uri.fromFile(file)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bmpUri
    }

    /**
     * Shows a non-cancelable spinner while running, resolves a file named after the app in the
     * external cache, then shares the current item's link as text.
     */
    inner class GifShareTask(internal var src: String) : AsyncTask<Void, Void, File>() {

        internal var progressDialog: ProgressDialog? = null

        init {
            progressDialog = ProgressDialog(this@KamaoShareFBActivity.activity)
            progressDialog!!.setMessage("Preparing GIF for share please wait...")
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setCancelable(false)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog!!.show()
        }

        /**
         * Only builds the File object; nothing is downloaded or written here.
         */
        protected override fun doInBackground(vararg voids: Void): File {
            val fileName = this@KamaoShareFBActivity.getResources().getString(R.string.app_name) + ".gif"
            return File(externalCacheDir, fileName)
        }

        override fun onPostExecute(file: File?) {
            super.onPostExecute(file)
            // The spinner is dismissed before the chooser opens, so it never stays up after the
            // task.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            try {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, base_url + this@KamaoShareFBActivity.shareItems.get(findViewById<ViewPager2>(R.id.viewpager)!!.currentItem).id)
                startActivity(Intent.createChooser(sharingIntent, "Share Gif"))

            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Builds the timer dialog once; back presses and outside touches do not close it, so its OK
     * button is the only way out.
     */
    fun setGlobalTimerDialog() {
        dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.act_dialog_timer)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        textViewTime = dialog.findViewById(R.id.textViewTime)
        descriptionTimer = dialog.findViewById(R.id.descriptionTimer)

        // Language index 1 selects timerDialogText; any other index selects the H-prefixed
        // variant.
        if (Utils(activity!!).getLanguage_index() == 1) {
            descriptionTimer.setText(getString(R.string.timerDialogText))
        } else {
            descriptionTimer.setText(getString(R.string.HtimerDialogText))
        }

        img_ok = dialog.findViewById<ImageView>(R.id.img_ok)
        img_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // While counting, OK only closes the dialog; once the countdown has ended it also
                // advances a page and restarts the timer, as nextItem does.
                if (isRunning) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                } else {
                    if (dialog.isShowing)
                        dialog.dismiss()
                    findViewById<ViewPager2>(R.id.viewpager)!!.setCurrentItem(findViewById<ViewPager2>(R.id.viewpager)!!.currentItem + 1, true)
                    if (countDownTimer != null) {
                        countDownTimer!!.cancel()
                        startTimer()
                        findViewById<ImageView>(R.id.Image_previous)!!.isEnabled = true
                    }
                }
            }
        })

    }

    private fun showTimerDialog() {
        // The dialog is not shown once the activity is finishing.
        if (!activity!!.isFinishing) {
            dialog.show()
        }
    }

    /**
     * Requests page 1 with ten items for the tagId passed in the intent, with skipActionType 1;
     * offline, it shows the internet error, whose OK calls finishAffinity.
     */
    private fun setShareData() {
        showProgressbar()
        if (cd.isConnectingToInternet()) {
            var jRequest = JSONObject()
            try {
                // A missing tagId extra is sent as 0.
                jRequest.put("tagId", intent.getIntExtra("tagId", 0))
                jRequest.put("pageStart", 1)
                jRequest.put("pageSize", 10)
                jRequest.put("skipActionType", 1)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var body: RequestBody? = null
            try {
                // The JSON text is encrypted with EnCryptos before sending; handleShareData
                // decrypts the reply with the same helper.
                body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(), activity!!))

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Every error callback goes to handleError, whose dialog calls finishAffinity on OK.
            val shareDataObserver = object : CustomApiObserver(), Disposable {

                override fun onNext(s: String) {
                    super.onNext(s)
                    handleShareData(s)
                }

                override fun onCommonError(e: String) {
                    handleError(e)
                }

                override fun onBadGateway(e: String) {
                    handleError(e)
                }

                override fun onBadRequest(errorString: String) {
                    handleError(errorString)
                }
            }

            // The network call runs on the io scheduler and results arrive on the main thread,
            // because handleShareData touches views.
            myCompositeDisposable.add(mAPIService!!.getShareData(body!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(shareDataObserver))
        } else {
            hideprogressbar()
            showDialogDismiss(getString(R.string.internet_error))
        }
    }

    /**
     * Decrypts the reply and parses it into ActionHelp. A true status with items shows them in the
     * pager; a true status with no items, or a false status, shows the server's message in the
     * current language, and OK calls finishAffinity.
     */
    fun handleShareData(res: String?) {
        try {
            val actionHelp = Gson().fromJson(EnCryptos.Decrypt(res!!, activity!!), ActionHelp::class.java)
            // Cleared before the status check, so a reply without items leaves nothing for
            // shareFirst to index.
            shareItems.clear()

            // A null status throws here and reaches the generic catch, which shows common_error.
            if (actionHelp.status!!) {

                if (actionHelp.generalInformations.isNullOrEmpty()) {
                    if (Utils(activity!!).getLanguage_index() == 1) {
                        showDialogDismiss(actionHelp.message!!)
                    } else {
                        showDialogDismiss(actionHelp.messageHindi!!)
                    }
                    hideprogressbar()
                } else {
                    // The timer starts before viewPagerAdapter is assigned. onFinish reads the
                    // adapter five seconds later on the main thread, and by then the assignment
                    // below has already run.
                    startTimer()
                    // From here shareItems and the adapter hold the same list instance, so share
                    // handlers and the pager always index the same items.
                    shareItems = actionHelp.generalInformations
                    viewPagerAdapter = ViewPagerAdapter(activity!!, actionHelp.generalInformations)
                    findViewById<ViewPager2>(R.id.viewpager)!!.adapter = viewPagerAdapter
                    findViewById<ImageView>(R.id.Image_share)!!.isEnabled = true
                    hideprogressbar()

                }
            } else {
                hideprogressbar()
                if (Utils(activity!!).getLanguage_index() == 1) {
                    showDialogDismiss(actionHelp.message!!)
                } else {
                    showDialogDismiss(actionHelp.messageHindi!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            hideprogressbar()
        } catch (e: Exception) {
            handleError(getString(R.string.common_error))
            e.printStackTrace()
        }

    }

    /**
     * Holds the same list instance as shareItems, so item counts and positions agree with the
     * share handlers and the timer's last-page check.
     */
    inner class ViewPagerAdapter(mainActivity: AppCompatActivity, internal var arrayList: ArrayList<GeneralInformation>) : RecyclerView.Adapter<ViewPagerAdapter.SharePagerViewHolder>() {

        private val activity: Activity = mainActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharePagerViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.act_action_pageritem, parent, false)
            return SharePagerViewHolder(view)
        }

        override fun onBindViewHolder(holder: SharePagerViewHolder, position: Int) {
            holder.bindData(arrayList[position], position)
        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        /**
         * Looks up the item layout's views once per holder rather than on each bind.
         */
        inner class SharePagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var imageTypeImageView: ImageView = itemView.findViewById(R.id.imageTypeImageView)
            internal var videoTypeLinear: LinearLayout = itemView.findViewById(R.id.videoTypeLinear)
            internal var videoThumbImageView: ImageView = itemView.findViewById(R.id.videoThumbImageView)
            internal var transppertnyPlayImage: ImageView = itemView.findViewById(R.id.transppertnyPlayImage)

            /**
             * Type 2 shows an image from data, 3 a video thumbnail from thumb, 4 a GIF from data;
             * any other type leaves both areas hidden.
             */
            internal fun bindData(actionHelp: GeneralInformation, position: Int) {
                // A recycled holder may still show the views of another item's type.
                imageTypeImageView.visibility = View.GONE
                videoTypeLinear.visibility = View.GONE
                if (actionHelp.actionType == 2) {
                    imageTypeImageView.visibility = View.VISIBLE
                    // Spaces become %20 so the string is a valid URL; for example a path ending in
                    // "my pic.png" loads as "my%20pic.png".
                    Glide.with(activity).load(actionHelp.data.replace(" ".toRegex(), "%20"))
                            .placeholder(R.drawable.placeholder_image).error(R.drawable.no_image)
                            .priority(Priority.IMMEDIATE)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageTypeImageView)
                } else if (actionHelp.actionType == 3) {
                    videoTypeLinear.visibility = View.VISIBLE
                    Glide.with(activity).load(actionHelp.thumb.replace(" ".toRegex(), "%20"))
                            .placeholder(R.drawable.placeholder_video).error(R.drawable.no_image)
                            .priority(Priority.IMMEDIATE)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(videoThumbImageView)
                } else if (actionHelp.actionType == 4) {
                    imageTypeImageView.visibility = View.VISIBLE
                    // Both callbacks return false, so Glide goes on with its usual handling of the
                    // failure or the loaded GIF.
                    Glide.with(activity).asGif().placeholder(R.drawable.placeholder_gif).listener(object : RequestListener<GifDrawable> {
                        override fun onLoadFailed(e: GlideException?, o: Any, target: Target<GifDrawable>, b: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(gifDrawable: GifDrawable, o: Any, target: Target<GifDrawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    }).load(actionHelp.data).into(imageTypeImageView)
                }
                // The listener is set again on every bind, so a recycled holder never keeps an
                // older item's handler; only image items advance on tap.
                transppertnyPlayImage.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (actionHelp.actionType == 2) {
                            nextItem()
                        }
                    }
                })
            }
        }

    }


    /**
     * Counts down five seconds in one-second ticks; the earlier timer object is overwritten, not
     * cancelled, so the page-change handlers cancel it before calling this.
     */
    fun startTimer() {
        countDownTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(l: Long) {
                isRunning = true
                // Shows whole seconds left, rounded down: 3200 ms remaining shows 3.
                textViewTime.text = (l / 1000).toString() + ""
            }

            override fun onFinish() {
                textViewTime.text = "0"
                isRunning = false
                // With 10 items, index 9 + 1 == 10 counts as the last page.
                // On the last item show the closing controls instead of enabling "forward"
                if (findViewById<ViewPager2>(R.id.viewpager)!!.currentItem + 1 == viewPagerAdapter.itemCount) {
                    findViewById<LinearLayout>(R.id.linear_Image)!!.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linear_Image2)!!.visibility = View.VISIBLE
                } else {
                    // On any page but the last, the forward button is enabled once the countdown
                    // ends.
                    findViewById<ImageView>(R.id.Image_forward)!!.isEnabled = true
                }
                // If the user tapped forward during the countdown and the dialog is still open, it
                // closes and the page advances as a forward tap would.
                if (dialog.isShowing) {
                    dialog.dismiss()
                    showInterstitial()
                }
            }
        }.start()
    }

    /**
     * Claims points by sending regId, the package name and screenType from the intent; a missing
     * extra is sent as 0.
     */
    private fun collectPoints() {
        showProgressbar()
        if (cd.isConnectingToInternet()) {

            var jRequest = JSONObject()
            try {
                jRequest.put("regId", intent.getIntExtra("regId", 0))
                jRequest.put("package", activity!!.packageName)
                jRequest.put("screenType", intent.getIntExtra("screenType", 0))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var body: RequestBody? = null
            try {
                body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(), activity!!))

            } catch (e: Exception) {
                e.printStackTrace()
            }

            val pointsObserver = object : CustomApiObserver(), Disposable {
                override fun onNext(s: String) {
                    super.onNext(s)
                    handlePoints(s)
                }

                override fun onCommonError(e: String) {
                    // On this path the server's error text is replaced by the generic common_error
                    // string.
                    handleError(getString(R.string.common_error))
                }

                override fun onBadGateway(e: String) {
                    handleError(e)
                }

                override fun onBadRequest(errorString: String) {
                    handleError(errorString)
                }
            }

            myCompositeDisposable.add(mAPIService!!.GetPoint(body!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(pointsObserver))
        } else {
            hideprogressbar()
            handleError(getString(R.string.internet_error))
        }
    }

    /**
     * Status true shows the message and calls finishAffinity on OK, and so does status false with
     * isTime true; otherwise the message appears in a dialog that only closes itself, leaving the
     * screen open.
     */
    fun handlePoints(res: String?) {
        try {
            var response: JSONObject? = null
            // A decryption or parse failure leaves response null; the !! below then throws, and
            // the outer catch only hides the progress bar, so no message appears.
            try {
                val json = EnCryptos.Decrypt(res!!, activity!!)
                response = JSONObject(json)
            } catch (e: Exception) {
            }


            if (response!!.getBoolean("status")) {
                hideprogressbar()
                // The language is read from the language_index preference with a default of 1, not
                // through Utils as in handleShareData.
                if (sharedPreferences.getInt("language_index", 1) == 1) {
                    showDialogDismiss(response.getString("message"))
                } else {
                    showDialogDismiss(response.getString("messageHindi"))
                }
            } else {
                if (response.getBoolean("isTime")) {
                    if (sharedPreferences.getInt("language_index", 1) == 1) {
                        showDialogDismiss(response.getString("message"))
                    } else {
                        showDialogDismiss(response.getString("messageHindi"))
                    }
                } else {
                    if (sharedPreferences.getInt("language_index", 1) == 1) {
                        showDialog(response.getString("message"))
                    } else {
                        showDialog(response.getString("messageHindi"))
                    }
                }
                hideprogressbar()
            }
        } catch (e: Exception) {
            hideprogressbar()
        }

    }

    /**
     * Every error message goes through showDialogDismiss, so acknowledging an error calls
     * finishAffinity.
     */
    private fun handleError(message: String) {
        hideprogressbar()
        showDialogDismiss(message)
    }

    /**
     * Disables sharing while a request runs; hideprogressbar enables it again.
     */
    fun showProgressbar() {
        findViewById<ImageView>(R.id.Image_share)!!.isEnabled = false
        wait = true
        findViewById<ProgressBar>(R.id.progressBar)!!.beVisible()
    }

    fun hideprogressbar() {
        findViewById<ImageView>(R.id.Image_share)!!.isEnabled = true
        wait = false
        findViewById<ProgressBar>(R.id.progressBar)!!.beGone()
    }

    /**
     * OK only closes the dialog; the screen stays open.
     */
    fun showDialog(message: String) {
        CustomDialog().commonDialog(activity!!, message, object : CustomDialog.OnButtonClick {
            override fun onOkayClick(dialog: Dialog) {
                dialog.dismiss()
            }
        }, getString(R.string.ok))

    }

    /**
     * OK closes the dialog and calls finishAffinity, finishing this activity and those below it in
     * the task that share its affinity.
     */
    fun showDialogDismiss(message: String) {
        CustomDialog().commonDialog(activity!!, message, object : CustomDialog.OnButtonClick {
            override fun onOkayClick(dialog: Dialog) {
                dialog.dismiss()
                this@KamaoShareFBActivity.activity!!.finishAffinity()
            }
        }, getString(R.string.ok))
    }

    /**
     * Ad views hold native resources and must be destroyed with the activity, and so must the
     * requests, the countdown and the timer dialog, whose callbacks touch the activity's views.
     */
    protected override fun onDestroy() {
        super.onDestroy()
        myCompositeDisposable.dispose()
        countDownTimer?.cancel()
        dialog.dismiss()
        if (interstitial != null) {
            interstitial!!.destroy()
        }
        if (mAdView != null) {
            mAdView!!.destroy()
        }
    }

    /**
     * Loads a banner only while appFailed is at most 5 and a banner id exists; each banner error
     * calls this again. With no interstitial failures that is the first load plus five reloads,
     * and the sixth error brings the count to 6 and stops.
     */
    internal fun showHideF() {
        if (appFailed <= 5) {
            if (Utils(activity!!).fbbanneradId() != null) {
                addBannerLoading()
                adContainer.visibility = View.VISIBLE
                checkDisplayOverlayBanner()
            }
        }
    }

    /**
     * The overlay is hidden, letting taps reach the banner, only when getVisibleFacebookAd and
     * checkTimeBf both return true; in every other case it stays visible over the banner.
     */
    internal open fun checkDisplayOverlayBanner() {
        if (!Utils(activity!!).getVisibleFacebookAd()) {
            imageOverlayAdView!!.visibility = View.VISIBLE
        } else {
            if (Utils(activity!!).checkTimeBf()) {
                imageOverlayAdView!!.visibility = View.GONE
            } else {
                imageOverlayAdView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns whether a package with this name is installed, relying on getPackageInfo throwing
     * NameNotFoundException when it is not.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = activity!!.packageManager
        var app_installed: Boolean
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            app_installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            app_installed = false
        }

        return app_installed
    }

    /**
     * Reports an ad click with regId, the package name and the screenType extra sent as adType;
     * nothing is sent offline, and all error callbacks are empty.
     */
    internal fun reportAdClick() {
        if (cd.isConnectingToInternet()) {
            var jRequest = JSONObject()
            try {
                jRequest.put("regId", intent.getIntExtra("regId", 0))
                jRequest.put("package", activity!!.packageName)
                jRequest.put("adType", intent.getIntExtra("screenType", 0))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            var body: RequestBody? = null
            try {
                body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), EnCryptos.Encrypt(jRequest.toString(), activity!!))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            myCompositeDisposable.add(mAPIService!!.performance(body!!).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object : CustomApiObserver(), Disposable {
                        override fun onCommonError(e: String) {
                        }

                        override fun onBadGateway(e: String) {
                        }

                        override fun onBadRequest(errorString: String) {
                        }
                    }))
        }
    }

    /**
     * Destroys any earlier AdView and clears the container first, so it holds one banner at a
     * time.
     */
    internal open fun addBannerLoading() {
        if (mAdView != null) {
            mAdView!!.destroy()
            mAdView = null
        }
        if (adContainer.childCount > 0)
            adContainer.removeAllViews()
        mAdView = AdView(activity, Utils(activity!!).fbbanneradId(), AdSize.BANNER_HEIGHT_50)
        // Registers two device hashes as Facebook test devices.
        AdSettings.addTestDevice("TEST_DEVICE_HASH_1")
        AdSettings.addTestDevice("TEST_DEVICE_HASH_2")
        adContainer.addView(mAdView)
        mAdView!!.setAdListener(object : AdListener {
            override fun onError(ad: Ad, adError: AdError) {
                // The identity check ignores callbacks from an AdView that addBannerLoading has
                // already replaced. The failure count still rises for them.
                if (ad === mAdView) {
                    adContainer.visibility = View.INVISIBLE
                }
                appFailed += 1
                showHideF()
            }

            override fun onAdLoaded(ad: Ad) {
                if (ad === mAdView) {
                    adContainer.visibility = View.VISIBLE
                }
            }

            // After a click the overlay covers the banner again and Utils records the time with
            // setLastTimeBf.
            override fun onAdClicked(ad: Ad) {
                reportAdClick()
                imageOverlayAdView!!.visibility = View.VISIBLE
                Utils(activity!!).setLastTimeBf()
            }

            override fun onLoggingImpression(ad: Ad) {

            }
        })

        mAdView!!.loadAd()
    }

    /**
     * Advances the page first, then checks the new position; the ad appears only if one has
     * loaded.
     */
    open fun showInterstitial() {
        nextItem()
        if (interstitial != null) {
            if (interstitial!!.isAdLoaded) {
                // Only every fifth item shows the interstitial
                if ((currentPosition() + 1) % 5 == 0) {
                    // For example, moving from index 3 to 4 gives (4 + 1) % 5 == 0 and shows the
                    // ad, while index 5 gives 6 % 5 == 1 and does not.
                    interstitial!!.show()
                }
            }
        }
    }

    /**
     * Destroys any earlier interstitial, then creates one for the fbadId from Utils and starts
     * loading it.
     */
    internal fun loadInterstitialFB() {
        interstitial?.destroy()
        interstitial = InterstitialAd(activity, Utils(activity!!).fbadId())
        interstitial!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {

            }

            override fun onInterstitialDismissed(ad: Ad) {
            }

            override fun onError(ad: Ad, adError: AdError) {
                // Retries only while the shared count is at most 2, so banner failures also use up
                // these retries; from 0, the errors at 1 and 2 reload, and the error at 3 stops.
                appFailed += 1
                if (appFailed <= 2) {
                    if (Utils(activity!!).fbadId() != null) {
                        loadInterstitialFB()
                    }
                }
            }

            override fun onAdLoaded(ad: Ad) {
            }

            override fun onAdClicked(ad: Ad) {
                reportAdClick()
                // Utils records the click time with setLastTimef.
                Utils(activity!!).setLastTimef()

            }

            override fun onLoggingImpression(ad: Ad) {
            }
        })
        interstitial!!.loadAd()
    }

    /**
     * Returns the current pager index.
     */
    fun currentPosition(): Int {
        return findViewById<ViewPager2>(R.id.viewpager).currentItem
    }

    /**
     * Always returns 0.
     */
    fun getRandomNum(): Int {
        return 0
    }
}
