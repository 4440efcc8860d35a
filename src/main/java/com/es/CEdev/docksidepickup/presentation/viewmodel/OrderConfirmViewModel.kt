/*
 * Submits a dockside request for one order id through the repository, reading branch, account and
 * region from saved user and branch state, and reports the outcome through two LiveData values.
 * The repository call runs on the io scheduler. Callers observe getSuccess and getError, then call
 * clearDisposables when done. After that, the composite is disposed, so any later submitOrder
 * subscription is disposed as soon as it is added.
 */
package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.es.CEdev.controller.BranchInformationController
import com.es.CEdev.controller.UserController
import com.es.CEdev.docksidepickup.repository.DocksidePickupRepository
import com.es.CEdev.utils.AppServiceLocator

class OrderConfirmViewModel(
    context: Context,
    private val docksidePickupRepository: DocksidePickupRepository = DocksidePickupRepository(
        context
    ),
    private val userController: UserController = AppServiceLocator.getInstance().getTokenService(
        context
    ),
    private val branchInformationController: BranchInformationController = AppServiceLocator.getInstance().getCartService(
        context
    )
) : ViewModel() {

    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private val success = MutableLiveData<Boolean>()
    private val error = MutableLiveData<Throwable>()
    fun getSuccess() = success
    fun getError() = error

    fun submitOrder(orderId: String) {
        // A missing saved branch passes a null branch id to the repository rather than stopping
        // the call.
        val branch = branchInformationController.getSavedBranch()
        val websiteId = userController.getRefreshToken()
        val accountNumber = userController.getAccountNumber()
        val regionCode = userController.getRegionCode(true)

        disposables.add(docksidePickupRepository.cancelDocksideOrder(
            branchId = branch?.branchId,
            customerEmail = websiteId,
            accountId = accountNumber,
            orderId = orderId,
            regionCode = regionCode
        )
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                // Success only ever posts true; a failure posts its throwable to error and leaves
                // success untouched.
                success.postValue(true)
            }, {
                error.postValue(it)
            })
        )
    }

    fun clearDisposables() {
        disposables.dispose()
    }


}
