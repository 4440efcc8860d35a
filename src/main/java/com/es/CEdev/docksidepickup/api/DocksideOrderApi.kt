/*
 * Retrofit interface for the dockside pickup endpoints. Each method returns an RxJava Single that
 * makes the HTTP call only when subscribed. The order list, check-in, cancel and check-in status
 * calls POST a JSON body. Order detail is a GET that puts the order id in the path and the flags
 * in the query string. DocksideServiceProvider builds instances, and DocksidePickupRepository adds
 * validation and logging around the calls.
 */
package com.es.CEdev.docksidepickup.api

import com.es.CEdev.controller.DataWrapper
import com.es.CEdev.docksidepickup.model.CancelDocksideOrdersRequest
import com.es.CEdev.docksidepickup.model.DocksidePickUpGetRequest
import com.es.CEdev.docksidepickup.model.DocksidePickUpSetRequest
import com.es.CEdev.docksidepickup.model.DocksidePickupResult
import com.es.CEdev.docksidepickup.model.DocksideStatus
import com.es.CEdev.docksidepickup.model.DocksideStatusRequest
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DocksideOrderApi {
    @POST("/apps/contractor_assist/v1/order/getdocksideorders")
    fun getDocksideOrders(@Body getRequest: DocksidePickUpGetRequest)
            : Single<DocksidePickupResult>

    @POST("/apps/contractor_assist/v1/order/docksidecheckin")
    fun checkInDockside(@Body docksidePickUpSetRequest: DocksidePickUpSetRequest)
            : Single<DocksidePickupResult>

    /**
     * Wrapping the result in Response lets the Single emit a non-2xx reply instead of failing, so
     * the caller can inspect the status itself.
     */
    @POST("/apps/contractor_assist/v1/order/docksideordercancel")
    fun cancelOrder(@Body cancelRequest: CancelDocksideOrdersRequest): Single<Response<Void>>

    @POST("apps/contractor_assist/v1/order/docksidecheckinstatus")
    fun getCheckInStatus(@Body request: DocksideStatusRequest): Single<DocksideStatus>

    /**
     * For example, orderId "123" with podOrder true and region "R1" requests
     * /apps/contractor_assist/v1/order/123?pod_order=true&region_code=R1.
     */
    @GET("/apps/contractor_assist/v1/order/{order_id}")
    fun getOrderDetail(
        @Path("order_id") orderId: String,
        @Query("pod_order") podOrder: Boolean,
        @Query("region_code") regionCode: String
    ): Single<DataWrapper>
}
