package com.es.CEdev.api;

import com.es.CEdev.models.partlookup.PartCrossResponse;
import com.es.CEdev.models.partlookup.PartSearchResponse;
import com.es.CEdev.models.partlookup.SupersedesResponse;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.models.documents.BrandListResponse;
import com.es.CEdev.models.geocode.GeocodeResult;
import com.es.CEdev.models.parts.PartList;
import com.es.CEdev.models.parts.typeahead.ModelListResponse;
import com.es.CEdev.models.product3.ProductResponse;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * searchProductsByMap, searchProductsByParams and searchProducts all call api/product/search and
 * differ only in how parameters are supplied.
 */
public interface SearchApi {

	/**
	 * Search products.
	 *
	 * @param queryMapParams - Query parameters
	 */
	@GET("api/product/search")
	rx.Observable<ProductResponse> searchProductsByMap(@QueryMap HashMap<String, Object> queryMapParams);

	/**
	 * Search products.
	 *
	 * @param queryMapParams - Query parameter map
	 * @param limit          - Number of hits
	 * @param regionCode     - Current region code
	 * @param searchType     - Search type
	 * @param branchId       - Branch ID
	 * @param performFallbackSearches - Whether to perform fallback searches
	 */
	@GET("api/product/search")
	rx.Observable<ProductResponse> searchProductsByParams(@QueryMap Map<String, String> queryMapParams,
													   @Query("limit") int limit,
													   @Query("region_code") String regionCode,
													   @Query("search_type") String searchType,
													   @Query("branch_id") String branchId,
													   @Query("perform_fallback_searches") boolean performFallbackSearches);

	/**
	 * Search products.
	 *
	 * @param query      - Query containing a part number
	 * @param limit      - Number of hits
	 * @param regionCode - Current region code
	 * @param searchType - Search type
	 * @param branchId   - Branch ID
	 * @param performFallbackSearches - Whether to perform fallback searches
	 */
	@GET("api/product/search")
	rx.Observable<ProductResponse> searchProducts(@Query("q") String query,
											   @Query("limit") int limit,
											   @Query("region_code") String regionCode,
											   @Query("search_type") String searchType,
											   @Query("branch_id") String branchId,
											   @Query("perform_fallback_searches") boolean performFallbackSearches);

	/**
	 * Search products; typeahead.
	 *
	 * @param query      - Query containing a part number
	 * @param limit      - Number of hits
	 * @param regionCode - Current region code
	 * @param searchType - Search type
	 * @param branchId   - Branch ID
	 * @param ahriUsage  - AHRI usage filter
	 */
	@GET("api/product/typeahead")
	rx.Observable<ProductResponse> searchProductsTypeahead(@Query("q") String query,
														@Query("limit") int limit,
														@Query("region_code") String regionCode,
														@Query("search_type") String searchType,
														@Query("branch_id") String branchId,
														@Query("ahri_usage") String ahriUsage);

	/**
	 * Searches for models; typeahead.
	 *
	 * @param query      - Query containing a part number
	 * @param regionCode - Current region code
	 * @param searchType - Search type
	 */
	@GET("api/product/model/typeahead/")
	rx.Observable<ModelListResponse> searchModelsTypeahead(@Query("q") String query,
														@Query("region_code") String regionCode,
														@Query("search_type") String searchType);

	/**
	 * Searches for models.
	 *
	 * @param query      - Query containing a part number
	 * @param regionCode - Current region code
	 * @param searchType - Search type
	 */
	@GET("api/product/model/search/")
	rx.Observable<PartList> searchModels(@Query("q") String query,
									  @Query("region_code") String regionCode,
									  @Query("search_type") String searchType);

	/**
	 * Search for documents.  Does not typeahead.
	 *
	 * @param query      - Query containing a part number
	 * @param searchType - Search type
	 */
	@GET("api/product/documents/search/")
	rx.Observable<ModelListResponse> searchDocuments(@Query("q") String query,
												  @Query("search_type") String searchType);

	/**
	 * Search for documents; typeaheads.
	 *
	 * @param query      - Query containing a part number
	 * @param searchType - Search type
	 */
	@GET("api/product/documents/typeahead/")
	rx.Observable<BrandListResponse> searchDocumentsTypeahead(@Query("q") String query,
														   @Query("search_type") String searchType);

	/**
	 * Retrieve part models.
	 *
	 * @param itemNumber - part to isolate
	 * @param specsUrl   - Model start filter
	 */
	@GET("api/product/{part_number}/part_models")
	rx.Observable<PartSearchResponse> getPartModels(@Path("part_number") String itemNumber, @Query("model_start") String specsUrl);

	/**
	 * Retrieve part models; typeahead.
	 *
	 * @param params - Part number
	 */
	@GET("api/product/{part_number}/part_models_typeahead")
	rx.Observable<PartCrossResponse> getPartModelsTypeahead(@Path("part_number") String params);

	/**
	 * Retrieve supersedes typeahead results.
	 *
	 * @param itemNumber - part to isolate
	 */
	@GET("api/product/supersedes_typeahead/")
	rx.Observable<SupersedesResponse> getSupersedesTypeahead(@Query("part_number") String itemNumber);

	/**
	 * Fetch the given URL.
	 *
	 * @param headerValue - Header auth
	 * @param url         - Request URL
	 */
	@GET()
	rx.Observable<WarrantyResponse> fetchByUrl(@Header("X-Service-Bench-Credentials") String headerValue, @Url String url);

	/**
	 * Search AHRI data.
	 *
	 * @param bodyMap - Body parameters
	 */
	@POST("/api/enterprise-ahri/search")
	rx.Observable<ProductBundle> searchAhri(@Body HashMap<String, Object> bodyMap);

	/**
	 * Geocode address
	 *
	 * @param address - Address
	 * @param apiKey  - API key
	 */
	@GET("/maps/api/geocode/json")
	rx.Observable<GeocodeResult> geocodeAddress(@Query("address") String address, @Query("key") String apiKey);
}
