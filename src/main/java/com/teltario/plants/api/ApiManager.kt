/*
 * Builds one Retrofit ApiService, created lazily with the single ApiManager: answers are parsed
 * with Gson and calls come back as RxJava 2 Observables.
 */
package com.teltario.plants.api

import com.teltario.plants.constant.Constant

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit client for the app. The server is Constant.ROOT_URL unless the system property
 * "plants.server" names another base URL.
 */
class ApiManager private constructor() {

    /**
     * Built in the constructor, so the base URL is read once per process; the system property must
     * be set before the first getInstance call.
     */
    @get:JvmName("service")
    val service: ApiService = Retrofit.Builder()
            .baseUrl(System.getProperty(SERVER_SETTING) ?: Constant.ROOT_URL)
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)

    fun getService(): ApiService = service

    companion object {
        const val SERVER_SETTING = "plants.server"

        @get:JvmName("instance")
        val instance by lazy { ApiManager() }

        @JvmStatic
        fun getInstance(): ApiManager = instance
    }
}
