package com.es.CEdev.api;

import com.es.CEdev.models.inventory.DataEnvelope;
import com.es.CEdev.models.inventory.InventoryEnvelope;
import com.es.CEdev.models.inventory.InventoryLevel;
import com.es.CEdev.models.inventory.ItemRequest;
import com.es.CEdev.models.inventory.OrderEnvelope;
import com.es.CEdev.models.inventory.Placeholder;
import com.es.CEdev.models.inventory.ReplenishmentOrder;
import com.es.CEdev.models.inventory.ReplenishmentRequest;
import com.es.CEdev.models.inventory.job.EmailReport;
import com.es.CEdev.models.inventory.job.InventoryItemResponse;
import com.es.CEdev.models.inventory.job.ItemListResponse;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.job.JobPayload;
import com.es.CEdev.models.inventory.job.JobResponse;
import com.es.CEdev.models.inventory.job.ListItem;
import com.es.CEdev.models.inventory.job.OrderList;
import com.es.CEdev.models.inventory.job.PendingJobsResponse;
import com.es.CEdev.models.inventory.job.SupplierRequest;
import com.es.CEdev.models.inventory.listing.ListsResponse;
import com.es.CEdev.models.inventory.listing.ReplenishmentResponse;
import com.es.CEdev.models.inventory.stock.ResponseEnvelope;

import java.util.HashMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Paths use both "/api/v1/ecom/" and "/api/v1/ecommerce/"; each method must keep its own prefix.
 */
public interface InventoryApi {
	/**
	 * Endpoint to fetch outstanding jobs associated
	 * to the given inventory list ID
	 *
	 * @param listId - Inventory list ID
	 */
	@GET("/api/v1/ecom/customer/inventory-list/{list_id}/outstanding_jobs")
	rx.Observable<PendingJobsResponse> getOutstandingJobs(@Path("list_id") int listId);

	/**
	 * Endpoint to update an inventory list item.
	 *
	 * @param listId - List ID
	 * @param itemId - List item ID
	 * @param data - Inventory level data model
	 */
	@PUT("/api/v1/ecommerce/customer/inventory-list/{list_id}/item/{list_item_id}")
	rx.Observable<InventoryEnvelope> updateInventoryListItem(@Path("list_id") int listId, @Path("list_item_id") int itemId, @Body InventoryLevel data);

	/**
	 * Endpoint to add items to a job.
	 *
	 * @param jobId - Job ID
	 * @param payload - Job payload
	 */
	@POST("/api/v1/ecom/customer/inventory-job/{job_id}/items")
	rx.Observable<ItemListResponse> addJobItems(@Path("job_id") int jobId, @Body JobPayload payload);

	/**
	 * Endpoint to combine a list with pending/outstanding jobs.
	 *
	 * @param listId - List ID
	 */
	@POST("/api/v1/ecom/customer/inventory-list/{list_id}/combine-jobs")
	rx.Observable<ItemListResponse> combineJobs(@Path("list_id") int listId);

	/**
	 * Endpoint to get items from a job.
	 *
	 * @param jobId - Job ID
	 */
	@GET("/api/v1/ecom/customer/inventory-job/{job_id}/list-items")
	rx.Observable<JobResponse> getJobListItems(@Path("job_id") int jobId);

	/**
	 * Get list of inventory lists.
	 */
	@GET("/api/v1/ecommerce/customer/inventory-list")
	rx.Observable<ListsResponse> getInventoryLists(@QueryMap HashMap<String, Object> paramObj);

	/**
	 * Endpoint to submit a ROR request.
	 *
	 * @param payload - Replenishment request model
	 */
	@POST("/api/v1/dmi/ror")
	rx.Observable<DataEnvelope> submitRor(@Body ReplenishmentRequest payload);

	/**
	 * Endpoint to export a ROR.
	 *
	 * @param payload - Email report model
	 */
	@POST("/api/v1/dmi/ror/export")
	rx.Observable<Object> exportRor(@Body EmailReport payload);

	/**
	 * Endpoint to get a ROR and its details.
	 *
	 * @param rorId - ROR ID
	 * @param listId - List ID
	 * @param supplierCode - Supplier code
	 */
	@GET("/api/v1/dmi/ror/{ror_id}/{list_id}/details/{supplier_id}")
	rx.Observable<ReplenishmentResponse> getRorDetails(@Path("ror_id") String rorId, @Path("list_id") int listId, @Path("supplier_id") String supplierCode);

	/**
	 * Endpoint to submit a ROR request.
	 *
	 * @param payload - Replenishment order model
	 */
	@POST("/api/v1/dmi/ror")
	rx.Observable<DataEnvelope> submitRor(@Body ReplenishmentOrder payload);

	/**
	 * Endpoint to create an inventory job
	 *
	 * @param payload - Job model
	 */
	@POST("/api/v1/ecom/customer/inventory-job")
	rx.Observable<JobResponse> createInventoryJob(@Body Job payload);

	/**
	 * Endpoint to update an inventory job
	 *
	 * @param payload - Job model
	 * @param jobId - Job ID
	 */
	@PUT("/api/v1/ecom/customer/inventory-job/{job_id}")
	rx.Observable<JobResponse> updateInventoryJob(@Path("job_id") Integer jobId, @Body Job payload);

	/**
	 * Get inventory request.
	 *
	 * @param listIdParam - List ID
	 * @param version - List version
	 */
	@GET("/api/v1/ecommerce/customer/inventory-request")
	rx.Observable<OrderList> getInventoryRequest(@Query("list_id") Integer listIdParam, @Query("version") Integer version);

	/**
	 * Endpoint to update an existing manual pick.
	 *
	 * @param payload - Item model
	 */
	@PUT("/api/v1/ecom/customer/inventory-list/manual-pick")
	rx.Observable<InventoryItemResponse> updateManualPick(@Body ListItem payload);

	/**
	 * Endpoint to get list inventory items.
	 *
	 * @param listIdParam - List ID
	 */
	@GET("/api/v1/ecommerce/customer/inventory-list/{list_id}/item")
	rx.Observable<ResponseEnvelope> getInventoryListItems(@Path("list_id") int listIdParam, @Query("include_manual_pick") boolean includeManualPick);

	/**
	 * Endpoint to get a ROR.
	 *
	 * @param rorId - ROR ID
	 * @param locationCode - Location code
	 * @param customerCompanyId - Customer ID
	 * @param supplierCode - Supplier code
	 */
	@GET("/api/v1/dmi/ror/{supplier_ror_id}")
	rx.Observable<OrderEnvelope> getRor(@Path("supplier_ror_id") String rorId, @Query("customer_company_id") String customerCompanyId, @Query("location_id") Integer locationCode, @Query("supplier_code") String supplierCode);

	/**
	 * Endpoint to update a ROR request status.
	 *
	 * @param requestId - Request ID
	 * @param payload - Supplier request model
	 */
	@PUT("/api/v1/dmi/ror/request/{request_id}/request-status")
	rx.Observable<Object> updateRequestStatus(@Path("request_id") String requestId, @Body SupplierRequest payload);

	/**
	 * Endpoint to update a ROR request's items.
	 *
	 * @param requestId - Request ID
	 * @param payload - Item request model
	 */
	@PUT("/api/v1/dmi/ror/request/{request_id}/items")
	rx.Observable<Placeholder> updateRequestItems(@Path("request_id") String requestId, @Body ItemRequest payload);
}
