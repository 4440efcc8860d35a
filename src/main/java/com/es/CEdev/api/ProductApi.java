package com.es.CEdev.api;

import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.detail.ProductDetailResponse;
import com.es.CEdev.models.product.detail.ProductListResponse;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.models.documents.DocumentResponse;
import com.es.CEdev.models.parts.PartParcel;
import com.es.CEdev.models.supersession.ProductResponse;

import org.json.JSONObject;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * getPartsList, addToCart and getCartItemQuantity start with "/" and replace the base URL path.
 * The other paths resolve under it.
 */
public interface ProductApi {

	/**
	 * Parts list of a product.
	 *
	 * @param partModel - Product number
	 * @param regionCode - Region code
	 */
	@GET("/api/product/{product_num}/parts_list")
	rx.Observable<PartParcel> getPartsList(@Path("product_num") String partModel, @Query("region_code") String regionCode);

	/**
	 * Get documents for a product.
	 *
	 * @param partNumber - P/N to get documents for
	 */
	@GET("api/product/{product_num}/documents_with_metadata")
	rx.Observable<DocumentResponse> getProductDocuments(@Path("product_num") String partNumber);

	/**
	 * Fetch products associated to the given part or part search.
	 *
	 * @param queryParamsMap - Query parameters
	 */
	@GET("api/product/associated")
	rx.Observable<ProductListResponse> getAssociatedProducts(@QueryMap HashMap<String, Object> queryParamsMap);

	/**
	 * Get a product supersession history.
	 *
	 * @param partNumber - P/N to get the history for
	 * @param regionCode - Region
	 */
	@GET("api/product/{product_num}/supersedes_history")
	rx.Observable<ProductResponse> getSupersedesHistory(@Path("product_num") String partNumber, @Query("region_code") String regionCode);

	/**
	 * Fetch pricing associated to the given item numbers.
	 *
	 * @param partNumbers - List of part #s to fetch prices for
	 * @param paramMap    - Mapped parameters
	 */
	@GET("api/v1/ecommerce/price")
	rx.Observable<PriceResponse> getPrices(@Query("item_id") String[] partNumbers, @QueryMap HashMap<String, Object> paramMap);

	/**
	 * Fetch availability associated to the given item numbers.
	 *
	 * @param branchIds - List of branches to fetch data for
	 * @param partNumbers - List of part #s to fetch availability for
	 * @param latitude - Latitude position
	 * @param longitude - Longitude position
	 * @param hideZeros - Hide zero quantities
	 * @param includeTotal - Include total count
	 * @param restrictByRegion - Keep results confined to the current region
	 */
	@GET("apps/contractor_assist/v1/inventory/nearby")
	rx.Observable<AvailabilityResponse> getNearbyInventory(@Query("branch_id") String[] branchIds, @Query("item_id") String[] partNumbers, @Query("latitude") double latitude, @Query("longitude") double longitude, @Query("quantity") String[] quantityRequested, @Query("hide_zeros") boolean hideZeros, @Query("include_total") boolean includeTotal, @Query("restrict_by_region") boolean restrictByRegion);

	/**
	 * Fetch availability associated to the given item numbers.
	 *
	 * @param branchIds - List of branches to fetch data for
	 * @param partNumbers - List of part #s to fetch availability for
	 * @param latitude - Latitude position
	 * @param longitude - Longitude position
	 * @param hideZeros - Hide zero quantities
	 * @param includeTotal - Include total count
	 * @param restrictByRegion - Keep results confined to the current region
	 * @param radius - Search radius
	 */
	@GET("apps/contractor_assist/v1/inventory/nearby")
	rx.Observable<AvailabilityResponse> getNearbyInventory(@Query("branch_id") String[] branchIds, @Query("item_id") String[] partNumbers, @Query("latitude") double latitude, @Query("longitude") double longitude, @Query("quantity") String[] quantityRequested, @Query("hide_zeros") boolean hideZeros, @Query("include_total") boolean includeTotal, @Query("restrict_by_region") boolean restrictByRegion, @Query("radius") long radius);

	/**
	 * Add an item to the users cart
	 *
	 * @param bodyMap - Request body.
	 */
	@POST("/api/v1/ecommerce/cart/item")
	rx.Observable<Object> addToCart(@Body HashMap<String, Object> bodyMap);

	/**
	 * Fetch part details, including whether it has a parts list.
	 *
	 * @param partNumber - P/N to fetch data for
	 * @param regionCode - Current region code
	 */
	@GET("api/product/{product_id}?include=has_parts_list")
	rx.Observable<ProductDetailResponse> getProduct(@Path("product_id") String partNumber, @Query("region_code") String regionCode);

	/**
	 * Fetch product details for the given part and region code.
	 *
	 * @param partNumber - Part number to fetch
	 * @param regionCode - Region code
	 */
	@GET("api/product/{product_id}")
	rx.Observable<ProductDetailResponse> getProductDetails(@Path("product_id") String partNumber, @Query("region_code") String regionCode);

	/**
	 * Endpoint to fetch quantity of items added to shopping cart.
	 *
	 * @param mapParams - Query map
	 */
	@GET("/api/v1/ecommerce/cart/item/qty")
	rx.Observable<Object> getCartItemQuantity(@QueryMap HashMap<String, Object> mapParams);

	/**
	 * Fetch product specs for the given part and region code.
	 *
	 * @param partNumber - Part number to fetch
	 * @param regionCode - Region code
	 */
	@GET("api/product/{product_id}/specs")
	rx.Observable<JSONObject> getProductSpecs(@Path("product_id") String partNumber, @Query("region_code") String regionCode);
}
