/*
 * Builds Retrofit service implementations for a given interface and base URL, with an RxJava call
 * adapter so methods can return Observables. createService parses bodies with Gson set to a fixed
 * date pattern. createServiceWithCustomConverter uses JsonConverterFactory instead. Both fall back
 * to Retrofit's default HTTP client when no custom OkHttpClient is given.
 */
package com.es.CEdev.remote;

import com.es.CEdev.utils.JsonConverterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientFactory {

	public static <T> T createService(Class<T> klass, String endPoint,
			OkHttpClient customClient) {
		// Gson reads and writes dates in this pattern, which ends with a numeric zone offset such
		// as +0000.
		String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		Gson gson = new GsonBuilder().setDateFormat(dateFormat).create();
		Retrofit retrofit = null;
		if (customClient != null) {
			// Retrofit throws IllegalArgumentException for a base URL whose path does not end in a
			// slash.
			retrofit = new Retrofit.Builder().baseUrl(endPoint)
					.addConverterFactory(GsonConverterFactory.create(gson))
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.client(customClient).build();
		} else {
			retrofit = new Retrofit.Builder().baseUrl(endPoint)
					.addConverterFactory(GsonConverterFactory.create(gson))
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.build();
		}
		T service = retrofit.create(klass);
		return service;
	}

	public static <T> T createServiceWithCustomConverter(Class<T> klass, String string,
			OkHttpClient customClient) {
		String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		Gson gson = new GsonBuilder().setDateFormat(dateFormat).create();
		Retrofit retrofit = null;
		if (customClient != null) {
			retrofit = new Retrofit.Builder().baseUrl(string)
					.addConverterFactory(new JsonConverterFactory())
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.client(customClient).build();
		} else {
			retrofit = new Retrofit.Builder().baseUrl(string)
					.addConverterFactory(new JsonConverterFactory())
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.build();
		}
		T service = retrofit.create(klass);
		return service;
	}
}
