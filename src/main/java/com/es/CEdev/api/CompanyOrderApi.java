package com.es.CEdev.api;

import com.es.CEdev.controller.DataWrapper;
import com.es.CEdev.models.list.Feedback;
import com.es.CEdev.models.list.OrderResponse;
import com.es.CEdev.models.list.PlaceholderModel;
import com.es.CEdev.models.notification.OrderNotificationRequest;
import com.es.CEdev.models.notification.UserOrderNotificationStatus;

import java.util.HashMap;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * pod_order is always sent, as "true" or "false", because it is a primitive.
 */
public interface CompanyOrderApi {
	/**
	 * Endpoint to fetch order.
	 *
	 * @param orderExternalId - External order ID
	 * @param podOrder - Whether this is a POD order instead of regular sales order
	 * @param regionCode - Region code
	 */
	@GET("/apps/contractor_assist/v1/order/{order_id}")
	rx.Observable<DataWrapper> getOrder(@Path("order_id") String orderExternalId,
									 @Query("pod_order") boolean podOrder,
									 @Query("region_code") String regionCode);

	/**
	 * Endpoint to search orders.
	 *
	 * @param customerId - Customer ID
	 * @param paramMap - Parameter map
	 */
	@GET("/apps/contractor_assist/v1/order")
	rx.Observable<OrderResponse> searchOrders(@Query("customer_id") List<Integer> customerId,
										   @QueryMap HashMap<String, Object> paramMap);

	/**
	 * Endpoint to submit order feedback.
	 *
	 * @param feedback -- Feedback data model.
	 */
	@POST("/apps/contractor_assist/v1/order/feedback")
	rx.Observable<PlaceholderModel> submitOrderFeedback(@Body Feedback feedback);

	/**
	 * Endpoint to get user's company order notification status
	 * @param payload -- Payload
	 */
	@POST("/api/v1/subscription/mobile/v1/GetUserCompanyStatus/")
	rx.Observable<UserOrderNotificationStatus> getUserCompanyStatus(@Body OrderNotificationRequest payload);

	/**
	 * Endpoint to set user's company order status.
	 * @param payload -- Payload
	 */
	@POST("/api/v1/subscription/mobile/v1/SetUserCompanyStatus/")
	rx.Observable<Object> setUserCompanyStatus(@Body OrderNotificationRequest payload);

}
