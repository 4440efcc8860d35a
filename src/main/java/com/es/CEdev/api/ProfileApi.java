package com.es.CEdev.api;

import com.es.CEdev.models.common.CodeItemList;

import java.util.HashMap;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/*
  Service API for profile operations
 */
public interface ProfileApi {
	/**
	 * Get the contractor profile of the
	 * authenticated user.
	 *
	 * @param map - Query params
	 */
    @GET("apps/contractor_assist/v1/profile")
    rx.Observable<CodeItemList> getProfile(@QueryMap HashMap<String, Object> map);
}
