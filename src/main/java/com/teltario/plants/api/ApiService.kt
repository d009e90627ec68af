/*
 * Declares the server's calls for Retrofit on three paths, each sent as a URL-encoded form except
 * updateUser, which is multipart. Methods on one path differ only in how the answer is parsed: Rp
 * for one value, Rps for a list. Each returns a cold Observable that sends nothing until
 * subscribed. The annotation on the interface keeps Kotlin from writing wildcard parameter types,
 * which Retrofit rejects.
 */
package com.teltario.plants.api

import com.teltario.plants.data.Common
import com.teltario.plants.data.Product
import com.teltario.plants.data.Rp
import com.teltario.plants.data.Rps

import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

/**
 * The server's requests: form posts whose "type" field says what is asked.
 */
@JvmSuppressWildcards
interface ApiService {

    @FormUrlEncoded
    @POST("api/user")
    fun user(@FieldMap map: Map<String, Any?>): Observable<Rp<Common>>

    @FormUrlEncoded
    @POST("api/user")
    fun users(@FieldMap map: Map<String, Any?>): Observable<Rps<Common>>

    @Multipart
    @POST("api/user")
    fun updateUser(@PartMap map: Map<String, RequestBody>, @Part parts: List<MultipartBody.Part>): Observable<Rp<Common>>

    @FormUrlEncoded
    @POST("api/index")
    fun index(@FieldMap map: Map<String, Any?>): Observable<Rp<Common>>

    @FormUrlEncoded
    @POST("api/index")
    fun indexs(@FieldMap map: Map<String, Any?>): Observable<Rps<Common>>

    @FormUrlEncoded
    @POST("api/product")
    fun product(@FieldMap map: Map<String, Any?>): Observable<Rp<Product>>

    @FormUrlEncoded
    @POST("api/product")
    fun products(@FieldMap map: Map<String, Any?>): Observable<Rp<Common>>

    @FormUrlEncoded
    @POST("api/product")
    fun productCate(@FieldMap map: Map<String, Any?>): Observable<Rps<Common>>
}
