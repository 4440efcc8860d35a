/*
 * Backs the dockside pickup screen. It fetches a customer's express orders, turns them into a flat
 * list of header, order and notification rows, and sends the customer's selections back. Each
 * network call subscribes on the io scheduler, reports on the main thread, and publishes its
 * outcome through the MutableLiveData fields the screen observes. The stored response is set only
 * by a loadOrders result that has orders, and both submitDocksideOrders and the selection queries
 * read it. The vehicle type and location are read back from the vehicle header row in
 * itemsLiveData.
 */
package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.Baker.R
import com.es.CEdev.controller.BranchInformationController
import com.es.CEdev.docksidepickup.repository.DocksidePickupRepository
import com.es.CEdev.docksidepickup.model.DocksidePickUpGetRequest
import com.es.CEdev.docksidepickup.model.DocksidePickUpSetRequest
import com.es.CEdev.docksidepickup.model.DocksidePickupModel
import com.es.CEdev.docksidepickup.model.DocksidePickupResponse
import com.es.CEdev.docksidepickup.model.RowType
import com.es.CEdev.docksidepickup.model.VehicleSpecs
import com.es.CEdev.models.branch.Branch
import com.es.CEdev.models.list.Order
import com.es.CEdev.utils.AppUtils
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DocksidePickupViewModel(
    val context: Context,
    private val docksidePickUpGetRequest: DocksidePickUpGetRequest,
    val storeInfo: Branch?,
    private val branchInformationController: BranchInformationController = AppServiceLocator.getInstance().getCartService(context)
) : ViewModel() {

    private val docksideRepository = DocksidePickupRepository(context)
    /**
     * Holds every subscription so onCleared can dispose them together, so later results never
     * reach the LiveData of a cleared ViewModel.
     */
    private val disposables = CompositeDisposable()

    /**
     * Rows for the list, in the order the builders add them. buildSectionHeader reads the vehicle
     * type and location back from this list, so it must hold the vehicle header row before a
     * submit.
     */
    val itemsLiveData = MutableLiveData<List<DocksidePickupModel>>()
    val hasOrdersLiveData = MutableLiveData<Boolean>()
    val ordersLoadedLiveData = MutableLiveData<Boolean>()
    val customerOrderLiveData = MutableLiveData<Order>()
    val failureLiveData = MutableLiveData<Boolean>()
    val loadingLiveData = MutableLiveData<Boolean>()
    val notificationLiveData = MutableLiveData<Boolean>()
    val timeoutLiveData = MutableLiveData<Boolean>()
    val emptyLiveData = MutableLiveData<Boolean>()
    val errorMessageLiveData = MutableLiveData<String>()
    val retryLiveData = MutableLiveData<Boolean>()

    val storeName = storeInfo?.branchId ?: ""
    val storeCode = storeInfo?.branchName ?: ""
    val storeAddress = storeInfo?.phone ?: ""
    /**
     * notificationSelected and cashFlag keep the last value their check computed. That value is
     * returned again when the response has no list to scan.
     */
    private var notificationSelected = false
    private var cashFlag = false
    private val currentCalendar = AppUtils.getCurrentCalendar(context)
    private val dayOfWeek = currentCalendar?.get(Calendar.DAY_OF_WEEK) ?: 10

    val formattedTime = storeInfo?.dayName(dayOfWeek)
    /**
     * Any exception while formatting the branch hours leaves branchMessage null instead of failing
     * construction of the ViewModel.
     */
    val branchMessage = try {
        branchInformationController.formatHoursWithSeparator(context, dayOfWeek, storeInfo, false, "to")
    } catch (e: Exception) {
        null
    }
    /**
     * Read by submitDocksideOrders and by every selection query, so those see null until
     * loadOrders succeeds with at least one order.
     */
    private var response: DocksidePickupResponse? = null

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    fun loadOrders() {
        loadingLiveData.value = true
        // A result slower than 30 seconds ends in TimeoutException, which the error branch turns
        // into a retry request.
        docksideRepository.getDocksideOrders(docksidePickUpGetRequest)
            .timeout(30, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loadingLiveData.value = false
                    hasOrdersLiveData.value = false
                    if (it is SocketTimeoutException || it is TimeoutException) {
                        // Only a timeout asks for a retry. Other errors just clear
                        // the loading and has-orders flags.
                        retryLiveData.value = true
                    }
                },
                onSuccess = {
                    loadingLiveData.value = false
                    val pickupResponse = it.docksidePickupResponse
                    if (pickupResponse?.expressOrders.isNullOrEmpty()) {
                        // An empty or missing order list leaves response and itemsLiveData as they
                        // were.
                        hasOrdersLiveData.value = false
                    } else {
                        hasOrdersLiveData.value = true
                        response = pickupResponse
                        notificationLiveData.value = areAllOrdersCheckableNow()
                        val calendar = AppUtils.getCurrentCalendar(context)
                        // A null storeInfo counts as open. The open-now result goes to
                        // timeoutLiveData and also picks which row builder runs.
                        val isOpenNow =
                            storeInfo == null || storeInfo.isOpenAt(calendar)
                        timeoutLiveData.value = isOpenNow
                        // Open: clickable order rows plus the vehicle and notification sections.
                        // Closed: non-clickable order rows and the call-branch header only.
                        itemsLiveData.value = if (isOpenNow) {
                            buildOrderItems(pickupResponse, true)
                        } else {
                            buildCheckInItems(pickupResponse, false)
                        }
                    }
                }
            )
            .addTo(disposables)
    }

    fun submitDocksideOrders(customerName: String) {
        loadingLiveData.value = true
        // Saves the first enabled notification code and the vehicle type before the request is
        // built. Both this and the next line throw if itemsLiveData holds rows but no vehicle
        // header.
        refreshStoreValues()
        val vehicleSpecs = buildSectionHeader()
        val request = DocksidePickUpSetRequest(
            branchId = docksidePickUpGetRequest.branchId,
            customerName = customerName,
            customerEmail = docksidePickUpGetRequest.customerEmail,
            regionCode = docksidePickUpGetRequest.regionCode,
            vehicleType = vehicleSpecs.vehicleType,
            vehicleLocation = vehicleSpecs.vehicleLocation,
            selectedExpressOrders = getSelectedOrders(),
            notifications = response?.notificationType
        )

        docksideRepository
            .setDocksideOrders(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loadingLiveData.value = false
                    failureLiveData.value = false
                },
                onSuccess = { resultData ->
                    loadingLiveData.value = false
                    val orders = resultData.docksidePickupResponse?.expressOrders
                    if (orders.hasDocksideError()) {
                        // The call can succeed while single orders carry a dockside error. Any
                        // such error sets emptyLiveData and publishes the first message; otherwise
                        // failureLiveData is set true and emptyLiveData false.
                        emptyLiveData.value = true
                        errorMessageLiveData.value = orders.firstDocksideError()
                    } else {
                        failureLiveData.value = true
                        emptyLiveData.value = false
                    }
                }
            )
            .addTo(disposables)
    }

    /**
     * Uses a 20 second timeout. Any error, a timeout included, only clears loading and sets
     * ordersLoadedLiveData false, with no retry request.
     */
    fun loadExpressOrderDetail(orderId: String, showLoading: Boolean) {
        loadingLiveData.value = true
        docksideRepository.getExpressOrderDetail(orderId, showLoading)
            .timeout(20, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loadingLiveData.value = false
                    ordersLoadedLiveData.value = false
                },
                onSuccess = {
                    loadingLiveData.value = false
                    ordersLoadedLiveData.value = true
                    customerOrderLiveData.value = it.data
                }
            )
            .addTo(disposables)
    }

    /**
     * True when at least one order has a non-blank dockside error; a null list gives false.
     */
    fun List<Order>?.hasDocksideError(): Boolean = this?.any { !it.dockside.error.isNullOrBlank() } == true

    // Falls back to the default message when no order carries an error.
    fun List<Order>?.firstDocksideError(): String? =
        try {
            // A null list yields null here, without the default message. first() throws when no
            // order matches, and the catch turns that into the default string.
            this?.first { !it.dockside.error.isNullOrBlank() }?.dockside?.error
        } catch (e: NoSuchElementException) {
            context.getString(R.string.dockside_pickup_check_in_default_error_message)
        }

    private fun refreshStoreValues() {
        // Code of the first enabled notification type. saveBranchId is skipped when none is
        // enabled or that code is null or empty.
        val selectedBranch = response?.notificationType?.firstOrNull { it.isEnabled == true }?.code
        if (!selectedBranch.isNullOrEmpty()) {
            docksideRepository.saveBranchId(context, selectedBranch)
        }
        val selectedVehicleType = buildSectionHeader().vehicleType
        selectedVehicleType?.let {
            docksideRepository.saveVehicleType(context, it)
        }
    }

    /**
     * Example: 2 orders and 3 notification types give 8 rows: choose-order header, 2 order rows,
     * vehicle header, notification header, and 3 notification rows. Non-header rows use -1 as
     * headerTitle.
     */
    private fun buildOrderItems(
        response: DocksidePickupResponse?,
        isClickable: Boolean,
    ): List<DocksidePickupModel> =
        mutableListOf<DocksidePickupModel>().apply {
            add(
                DocksidePickupModel(
                    headerTitle = R.string.dockside_pickup_choose_order_header_title,
                    rowType = RowType.HEADER
                )
            )
            response?.expressOrders?.forEach { order ->
                add(DocksidePickupModel(headerTitle = -1, rowType = RowType.DOCKSIDE_PICKUP_ORDER, isCheckInAllowed = isClickable, expressOrder = order))
            }
            add(
                DocksidePickupModel(
                    headerTitle = R.string.dockside_pickup_vehicle_section_header_title,
                    rowType = RowType.HEADER
                )
            )
            add(
                DocksidePickupModel(
                    headerTitle = R.string.dockside_pickup_choose_notification_type_header_title,
                    rowType = RowType.HEADER
                )
            )
            response?.notificationType.let { notif ->
                notif?.forEach {
                    add(
                        DocksidePickupModel(
                            headerTitle = -1,
                            rowType = RowType.DOCKSIDE_NOTIFICATION_TYPE,
                            isCheckInAllowed = isClickable,
                            expressOrder = null,
                            notificationType = it)
                    )
                }
            }
        }.toList()

    /**
     * Example: 2 orders give 4 rows: choose-order header, 2 order rows, then the call-branch
     * header. Every row, headers included, carries the given isClickable flag.
     */
    private fun buildCheckInItems(
        response: DocksidePickupResponse?,
        isClickable: Boolean,
    ): List<DocksidePickupModel> =
        mutableListOf<DocksidePickupModel>().apply {
            add(DocksidePickupModel(headerTitle = R.string.dockside_pickup_choose_order_header_title, rowType = RowType.HEADER, isCheckInAllowed = isClickable))
            response?.expressOrders?.forEach { order ->
                add(DocksidePickupModel(headerTitle = -1, rowType = RowType.DOCKSIDE_PICKUP_ORDER, isCheckInAllowed = isClickable, expressOrder = order))
            }
            add(DocksidePickupModel(headerTitle = R.string.dockside_pickup_check_in_not_allow_call_branch, rowType = RowType.HEADER, isCheckInAllowed = isClickable))
        }.toList()

    private fun areAllOrdersCheckableNow(): Boolean {
        // A missing order list counts as all checkable. An empty list also gives true, since all()
        // over no elements is true.
        val orders = response?.expressOrders ?: return true
        return orders.all { it.dockside.isSelected() }
    }

    /**
     * True only when an enabled, selected notification type exists and its isRequired is exactly
     * false. No match, or a null isRequired, gives false.
     */
    fun hasNotificationFlag() = response?.notificationType?.find {
        it.isEnabled == true && (it.selected == true)
    }?.isRequired.let { it == false }

    /**
     * Returns true at the first selected type, and the field ends false if none is selected. With
     * a null or empty list the field is left untouched, so its earlier value is returned.
     */
    fun hasSelectedNotification(): Boolean {
        response?.notificationType?.forEach {
            notificationSelected = it.selected == true

            if (notificationSelected)
                return notificationSelected
        }
        return notificationSelected
    }

    /**
     * Same pattern as hasSelectedNotification, stored in cashFlag. It tests only each order's
     * selected flag, not its payment type; hasCashPayment checks for cash.
     */
    fun hasCashOrder(): Boolean {
        response?.expressOrders?.forEach {
            cashFlag = it.selected == true
            if (cashFlag) return cashFlag
        }
        return cashFlag
    }

    /**
     * True when any selected order is unpaid and cash; false for a missing response or order list.
     */
    fun hasCashPayment() = response?.expressOrders?.any { it.selected && !it.isPaid && it.isCash } == true

    /**
     * Null when no response is loaded; this is sent as selectedExpressOrders.
     */
    private fun getSelectedOrders(): List<Order>? = response?.expressOrders?.filter { it.selected }

    // Throws NoSuchElementException when items exist but hold no vehicle section header.
    private fun buildSectionHeader(): VehicleSpecs {
        // If itemsLiveData has no value yet, both fields of the returned VehicleSpecs are null.
        val items = itemsLiveData.value?.first { item ->
            item.headerTitle == R.string.dockside_pickup_vehicle_section_header_title
        }
        return VehicleSpecs(items?.vehicleType, items?.vehicleLocation)
    }
}
