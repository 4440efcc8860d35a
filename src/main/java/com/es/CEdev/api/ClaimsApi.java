package com.es.CEdev.api;

import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.models.auth.Login;
import com.es.CEdev.models.claims.ClaimBodyPostModel;
import com.es.CEdev.models.claims.ClaimModelData;
import com.es.CEdev.models.claims.ClaimsModelData;
import com.es.CEdev.models.claims.SubmitClaimResult;
import com.es.CEdev.models.claims.WarrantyDefectCode;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths with a leading "/" replace the base URL path. saveClaim, authenticate and getDefectCodes
 * have no leading slash and resolve under it.
 */
public interface ClaimsApi {
	/**
	 * Endpoint to submit a claim.
	 *
	 * @param body - Request body.
	 */
	@POST("/api/warranty/claim")
	rx.Observable<SubmitClaimResult> submitClaim(@Header("X-Service-Bench-Credentials") String headerValue, @Body ClaimBodyPostModel body);

	/**
	 * Endpoint to save a claim.
	 *
	 * @param body - Request body.
	 */
	@POST("api/warranty/claim/save")
	rx.Observable<ClaimsController.SaveClaimResponse> saveClaim(@Body ClaimBodyPostModel body);

	/**
	 * Endpoint to fetch a claim.
	 *
	 * @param email - User email address
	 * @param manufacturerIds - List of accessible manufacturer IDs
	 */
	@GET("/api/warranty/claim/{claim_num}")
	rx.Observable<ClaimsController.ClaimResponse> getClaim(@Header("X-Service-Bench-Credentials") String headerValue, @Path("claim_num") String claimNumber, @Query("claim_num") String claimDescription, @Query("manufacturer_id") List<String> manufacturerIds, @Query("username") String email);

	/**
	 * Endpoint to fetch claims saved by the user.
	 *
	 * @param manufacturerIds - List of accessible manufacturer IDs
	 * @param emailAddress - Email address
	 */
	@GET("/api/warranty/claim/user_claim")
	rx.Observable<ClaimsModelData> getUserClaims(@Query("manufacturer_id") List<String> manufacturerIds, @Query("user_email_address") String emailAddress);

	/**
	 * Endpoint to update a claim saved by the user.
	 *
	 * @param body - Request body
	 */
	@PUT("/api/warranty/claim/user_claim/{id}")
	rx.Observable<ClaimModelData> updateUserClaim(@Body ClaimBodyPostModel body, @Path("id") Integer claimId);

	/**
	 * Endpoint to authenticate the logged in user with the claim service.
	 *
	 * @param login - Login object
	 */
	@POST("api/warranty/authenticate")
	rx.Observable<Object> authenticate(@Body Login login);

	/**
	 * Endpoint to import a claim from a transfer claim code.
	 *
	 * @param auth - Transfer code
	 */
	@POST("/api/warranty/claim/import/{transfer_code}")
	rx.Observable<ClaimModelData> importClaim(@Path("transfer_code") String auth);

	/**
	 * Endpoint to generate a new transfer code.
	 *
	 * @param body - Request body.
	 */
	@POST("/api/warranty/claim/generate_transfer_code")
	rx.Observable<ClaimsController.EmailResponse> generateTransferCode(@Body ClaimsController.TransferRequest body);

	/**
	 * Fetch defect codes for the given parts
	 * and manufacturer_ids.
	 *
	 * @param manufacturerIds - Manufacturer Ids to fetch the defect codes for
	 * @param partNumbers - Part numbers to fetch the defect codes for
	 */
	@GET("api/warranty/defectcodes")
	rx.Observable<WarrantyDefectCode> getDefectCodes(@Query("manufacturer_id") List<String> manufacturerIds, @Query("item_mpn") List<String> partNumbers);
}
