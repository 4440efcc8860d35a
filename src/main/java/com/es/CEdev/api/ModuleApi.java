package com.es.CEdev.api;

import com.es.CEdev.models.common.SearchCatalog;
import com.es.CEdev.models.promo.TextCardResponse;

import java.util.HashMap;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The relative path resolves under the base URL's path. A null map makes Retrofit throw.
 */
public interface ModuleApi {

	/**
	 * Fetch modules for the given query parameters.
	 */
	@GET("apps/contractor_assist/v1/module")
	rx.Observable<TextCardResponse> getModules(@QueryMap HashMap<String, Object> map);

	/**
	 * Fetch the catalog of modules: each card and tool with its visibility and unlock code.
	 */
	@GET("apps/contractor_assist/v1/module/catalog")
	rx.Observable<SearchCatalog> getCatalog(@QueryMap HashMap<String, Object> map);
}
