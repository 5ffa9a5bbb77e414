/*
 * Declares the two backend calls through Retrofit: a form-encoded login and a JSON batch upload of
 * calls, whose reply counts the rows created.
 */
package com.fenlavia.trail.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface TrailApi {

    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(@Field("username") user: String, @Field("password") pass: String): Response<Unit>

    @POST("api/calls/batch")
    suspend fun uploadCalls(@Body request: BatchCallRequest): Response<BatchCallResponse>

    data class BatchCallRequest(val calls: List<CallDto>)

    data class BatchCallResponse(val created: Int)
}
