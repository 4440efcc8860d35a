/*
 * Builds a DocksideOrderApi backed by a fresh OkHttp client and Retrofit instance. Each request
 * first passes through a logging interceptor and then through ServerErrorInterceptor. Responses
 * and request bodies are converted with Gson, and calls are exposed as RxJava2 Singles. Nothing is
 * cached, so every call to createOrderApi creates a new client.
 */
package com.es.CEdev.docksidepickup.di

import android.content.Context
import android.content.pm.ApplicationInfo
import com.es.CEdev.docksidepickup.api.DocksideOrderApi
import com.es.CEdev.utils.AppConfig
import com.es.CEdev.utils.ServerErrorInterceptor
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DocksideServiceProvider {
    fun createOrderApi(context: Context): DocksideOrderApi {
        val loggingInterceptor = HttpLoggingInterceptor()
        // In debuggable builds, logs full request and response bodies as well as headers.
        loggingInterceptor.level = if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Application interceptors run in the order they are added, so the logger sees each
        // request before this interceptor and sees the response after it.
        val serverErrorInterceptor = ServerErrorInterceptor(context)
        val httpClient = OkHttpClient.Builder()
                            .addInterceptor(loggingInterceptor)
                            .addInterceptor(serverErrorInterceptor)
                            .build()

        // Date fields are read and written as seconds-precision timestamps with a numeric zone
        // offset such as +0000.
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()

        // AppConfig.baseUrl is resolved at build time, so a later change to it only affects APIs
        // created afterwards.
        return Retrofit.Builder()
            .baseUrl(AppConfig.baseUrl)
            .client(httpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DocksideOrderApi::class.java)
    }
}
