package com.cyrovan.lyricalVideoMaker.Edata.retrofit

import io.reactivex.observers.DisposableObserver

import retrofit2.HttpException

/**
 * Hands an HTTP 400 to onBadRequest, a 502 to onBadGateway, and any other failure (another code,
 * no connection, a timeout) to onCommonError, each with its message.
 */
abstract class CustomApiObserver : DisposableObserver<String>() {

    override fun onNext(res: String) {
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
        val message = e.message ?: e.toString()
        when ((e as? HttpException)?.code()) {
            400 -> onBadRequest(message)
            502 -> onBadGateway(message)
            else -> onCommonError(message)
        }
    }

    abstract fun onBadRequest(e: String)

    abstract fun onBadGateway(e: String)

    abstract fun onCommonError(e: String)
}
