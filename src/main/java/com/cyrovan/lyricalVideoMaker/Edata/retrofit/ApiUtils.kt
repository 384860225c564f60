/*
 * Builds the ApiIface client: Retrofit returns RxJava 2 Observables, and the scalars converter
 * hands replies over as plain strings.
 */
package com.cyrovan.lyricalVideoMaker.Edata.retrofit

import android.content.Context

import com.cyrovan.lyricalVideoMaker.R

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiUtils {

    /**
     * The API at the api_base_url setting.
     */
    fun getAPIService(context: Context): ApiIface {
        // Nothing is cached: each call builds a new Retrofit and OkHttpClient. Retrofit refuses a
        // base URL whose path does not end in a slash.
        return Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                .client(OkHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(ApiIface::class.java)
    }
}
