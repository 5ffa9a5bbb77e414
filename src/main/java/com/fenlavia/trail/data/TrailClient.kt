package com.fenlavia.trail.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each call builds a new client, so a changed base URL takes effect on the next create.
 */
object TrailClient {

    /** Retrofit needs the trailing slash that a typed URL may lack. */
    fun create(baseUrl: String): TrailApi = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TrailApi::class.java)
}
