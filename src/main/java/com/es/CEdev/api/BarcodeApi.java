package com.es.CEdev.api;

import com.es.CEdev.models.product.BarcodeRules;

import retrofit2.http.GET;

/**
 * The path has no leading slash, so it is resolved under the base URL's path.
 */
public interface BarcodeApi {

	/**
	 * Endpoint to fetch barcode metadata.
	 */
	@GET("api/barcode/metadata")
	rx.Observable<BarcodeRules> getBarcodeMetadata();
}
