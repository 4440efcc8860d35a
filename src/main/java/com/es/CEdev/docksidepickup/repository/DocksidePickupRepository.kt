/*
 * Sits between the dockside screens and DocksideOrderApi. It validates arguments, builds request
 * objects and logs every network outcome through the analytics logger. Each network method returns
 * the API's Rx type with doOnError/doOnSuccess logging attached, so nothing runs until the caller
 * subscribes. Cancel turns the raw HTTP response into a Completable through CancelResponseMapper.
 * Order detail adds the region code from the user controller. The save methods write branch,
 * vehicle and driver values to the session preferences.
 */
package com.es.CEdev.docksidepickup.repository

import android.content.Context
import com.es.CEdev.controller.DataWrapper
import com.es.CEdev.controller.UserController
import com.es.CEdev.docksidepickup.api.DocksideOrderApi
import com.es.CEdev.docksidepickup.di.DocksideServiceProvider
import com.es.CEdev.docksidepickup.model.CancelDocksideOrdersRequest
import com.es.CEdev.docksidepickup.model.CustomerOrder
import com.es.CEdev.docksidepickup.model.DocksidePickUpGetRequest
import com.es.CEdev.docksidepickup.model.DocksidePickUpSetRequest
import com.es.CEdev.docksidepickup.model.DocksidePickupResult
import com.es.CEdev.docksidepickup.model.DocksideStatus
import com.es.CEdev.docksidepickup.model.DocksideStatusRequest
import com.es.CEdev.logging.Logger
import com.es.CEdev.utils.AppPreferences
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.functions.Function
import retrofit2.Response

/**
 * Every dependency has a default taken from the provider or the service locator, and any of them
 * can be passed in instead.
 */
class DocksidePickupRepository(
    private val context: Context,
    private val docksideOrderService: DocksideOrderApi = DocksideServiceProvider.createOrderApi(context),
    private val customLoggingHandler: Logger = AppServiceLocator
        .getInstance()
        .getAnalyticsService(context),
    private val sharedPreferencesWrapper: AppPreferences = AppServiceLocator
        .getInstance()
        .getSessionManager(),
    private val userController: UserController = AppServiceLocator
        .getInstance()
        .getTokenService(context)
) {
    companion object Factory {
        fun createRepository(context: Context): DocksidePickupRepository {
            return DocksidePickupRepository(context)
        }
    }

    fun getDocksideOrders(docksidePickUpGetRequest: DocksidePickUpGetRequest)
            : Single<DocksidePickupResult> {
        // All three fields must be non-empty. If any is empty, no request is sent.
        return if (docksidePickUpGetRequest.customerEmail.isNotEmpty() &&
                docksidePickUpGetRequest.customerIds.isNotEmpty() &&
                docksidePickUpGetRequest.branchId.isNotEmpty()) {
            docksideOrderService
                .getDocksideOrders(docksidePickUpGetRequest)
                .doOnError { customLoggingHandler.log("DocksidePickupRepository", 'e', it.message, true) }
                .doOnSuccess {  customLoggingHandler.log("DocksidePickupRepository", 'v', "onSuccess/getDockSideOrders") }
        } else {
            customLoggingHandler.log(
                "DocksidePickupRepository", 'e',
                "Customer email, accounts, or branchId arguments cannot be empty", true)
            // The failure is returned as an errored Single rather than thrown, so subscribers
            // receive it in onError. The IllegalArgumentException is attached as the cause.
            Single.error(Throwable("Customer email, accounts, or branchId arguments cannot be empty",
                IllegalArgumentException()))
        }
    }

    /**
     * Method to get express order detail
     */
    fun getExpressOrderDetail(orderId: String, podOrder: Boolean): Single<DataWrapper> {
        // The region code is read at call time, not cached, so each request uses the controller's
        // current value.
        val regionCode = userController.getRegionCode(false)
        return docksideOrderService.getOrderDetail(orderId, podOrder, regionCode)
            .doOnError { customLoggingHandler.log("DocksidePickupRepository", 'e', it.message, true) }
            .doOnSuccess { customLoggingHandler.log("DocksidePickupRepository", 'v',
                                "onSuccess/getDocksideExpressOrderDetail") }
    }

    fun setDocksideOrders(docksidePickUpSetRequest: DocksidePickUpSetRequest)
            : Single<DocksidePickupResult> {
        return docksideOrderService
            .checkInDockside(docksidePickUpSetRequest)
            .doOnError { customLoggingHandler.log("DocksidePickupRepository", 'e', it.message, true) }
            .doOnSuccess {  customLoggingHandler.log("DocksidePickupRepository", 'v',
                                "onSuccess/setDockSideOrders") }
    }

    fun cancelDocksideOrder(branchId: String?, customerEmail: String?, accountId: Int?, orderId: String
                            , regionCode: String?): Completable {
        // If any nullable argument is null, the method fails without a network call. orderId is
        // the only argument that cannot be null.
        return if(branchId != null && customerEmail != null && accountId != null && regionCode != null) {
            docksideOrderService
                .cancelOrder(
                    CancelDocksideOrdersRequest(
                        branchId = branchId.toLong(),
                        customerUniqueId = customerEmail,
                        customerOrders = listOf(CustomerOrder(customerId = accountId.toString(), orderId = orderId)),
                        regionCode = regionCode
                    )
                )
                .doOnError { customLoggingHandler.log("DocksidePickupRepository",'e',it.message, true) }
                .doOnSuccess { customLoggingHandler.log("DocksidePickupRepository",'v',"onSuccess/cancelDocksideOrder") }
                .flatMapCompletable(CancelResponseMapper)
        }
        else {
            // Unlike getDocksideOrders, this error does not go through the logger.
            Completable.error(Throwable("Arguments are null"))
        }
    }

    fun getDocksideStatus(docksideStatusRequest: DocksideStatusRequest): Single<DocksideStatus> {
        return docksideOrderService.getCheckInStatus(docksideStatusRequest)
            .doOnError { customLoggingHandler.log("DocksidePickupRepository", 'e', it.message, true) }
            .doOnSuccess {  customLoggingHandler.log("DocksidePickupRepository", 'v', "oSuccess/GetDocksideStatus") }
    }


    /**
     * These setters write through the context passed in, not the constructor's context.
     */
    fun saveBranchId(context: Context, branchId: String?) {
        sharedPreferencesWrapper.saveDocksideBranchId(context, branchId)
    }

    fun saveVehicleType(context: Context, vehicleType: String){
        sharedPreferencesWrapper.saveVehicleType(context, vehicleType)
    }

    fun saveDriverId(context: Context, driverId: String?) {
        // The driver id is stored through saveDocksideTitle.
        sharedPreferencesWrapper.saveDocksideTitle(context, driverId)
    }

    // Completes on a successful cancel response, otherwise fails with the response message
    private object CancelResponseMapper: Function<Response<Void>, CompletableSource> {
        override fun apply(response: Response<Void>): CompletableSource {
            // isSuccessful covers codes 200-299. For example, a 500 reply with reason "Internal
            // Server Error" becomes an error carrying that reason text.
            return if (!response.isSuccessful) {
                Completable.error(Throwable(response.message().toString()))
            }
            else {
                Completable.complete()
            }
        }

    }
}
