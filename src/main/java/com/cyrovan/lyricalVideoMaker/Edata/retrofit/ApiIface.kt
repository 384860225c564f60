package com.cyrovan.lyricalVideoMaker.Edata.retrofit

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Each call posts the encrypted request text and answers the encrypted reply text.
 */
interface ApiIface {

    @POST("api/settings")
    fun settingDPRx(@Body body: RequestBody): Observable<String>

    @POST("api/shareData")
    fun getShareData(@Body body: RequestBody): Observable<String>

    @POST("api/getPoint")
    fun GetPoint(@Body body: RequestBody): Observable<String>

    @POST("api/performance")
    fun performance(@Body body: RequestBody): Observable<String>
}
