/*
 * Robolectric tests that use the application's own resources and preferences file and check the
 * rules the API and ad code depend on, apart from any screen.
 */
package com.cyrovan.lyricalVideoMaker

import com.cyrovan.lyricalVideoMaker.Edata.Settings
import com.cyrovan.lyricalVideoMaker.Edata.Utils
import com.cyrovan.lyricalVideoMaker.Edata.help.Common
import com.cyrovan.lyricalVideoMaker.Edata.help.EnCryptos
import com.cyrovan.lyricalVideoMaker.Edata.retrofit.CustomApiObserver

import com.google.gson.Gson

import okhttp3.ResponseBody

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import retrofit2.HttpException
import retrofit2.Response

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun encryptionRoundTripsWithAFreshIvEachTime() {
        val json = """{"regId":5,"message":"पॉइंट्स"}"""
        val first = EnCryptos.Encrypt(json, context)
        val second = EnCryptos.Encrypt(json, context)

        // Two encryptions of the same text differ because each draws a fresh random IV; both still
        // decrypt, and the non-ASCII text survives the UTF-8 round trip.
        assertNotEquals(first, second)
        assertFalse(first.contains("regId"))
        assertEquals(json, EnCryptos.Decrypt(first, context))
        assertEquals(json, EnCryptos.Decrypt(second, context))
    }

    @Test
    fun settingsWithTheirAdsAndTagsCanBeSerialized() {
        val settings = Gson().fromJson("""{"message":"m","ads":{"gBanner":"b","showGoogleAd":true},"tags":[{"tagName":"t","tagId":1}]}""", Settings::class.java)
        // writeObject throws NotSerializableException if Settings, or any object it holds such as
        // the parsed ads and tags, is not Serializable.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(settings)
    }

    @Test
    fun failuresAreRoutedByTheirHttpCode() {
        val routed = mutableListOf<String>()
        val observer = object : CustomApiObserver() {
            override fun onBadRequest(e: String) { routed += "badRequest" }
            override fun onBadGateway(e: String) { routed += "badGateway" }
            override fun onCommonError(e: String) { routed += "common: $e" }
        }
        // An error Response with an empty body; its HttpException message is HTTP, the code and
        // Response.error(), which the 500 case expects.
        fun http(code: Int) = HttpException(Response.error<String>(code, ResponseBody.create(null, "")))

        observer.onError(http(400))
        observer.onError(http(502))
        observer.onError(http(500))
        // This is not an HttpException, so it has no code and goes to onCommonError with its own
        // message.
        observer.onError(IOException("Failed to connect"))

        assertEquals(listOf("badRequest", "badGateway", "common: HTTP 500 Response.error()", "common: Failed to connect"), routed)
    }

    @Test
    fun aClickCoversItsAdForIntervalTimeHours() {
        val utils = Utils(context)
        val preferences = context.getSharedPreferences(Common.pref_name, 0)
        // Robolectric starts each test with empty preferences, so no banner click is stored yet.
        assertTrue(utils.checkTimeB())

        utils.setLastTimeB()
        assertFalse(utils.checkTimeB())
        assertTrue("another kind of click is apart", utils.checkTimeGNative())

        // commit writes at once. A stamp 2 hours old is inside a 3-hour interval but past a 1-hour
        // one.
        preferences.edit().putLong("lastTimeB", System.currentTimeMillis() - 2 * 60 * 60 * 1000L).commit()
        utils.setIntervalTime(3)
        assertFalse(utils.checkTimeB())
        utils.setIntervalTime(1)
        assertTrue(utils.checkTimeB())
    }
}
