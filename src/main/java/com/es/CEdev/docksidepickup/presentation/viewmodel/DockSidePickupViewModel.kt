/*
 * Finds the nearest branch, checks whether the device is within range of it, and reports the
 * result through two LiveData fields. loadClosestBranch first listens to the controller's branch
 * stream and branch-error stream (RxJava 1). It then starts location updates and a branch request
 * on a background thread (RxJava 2). clear stops all three.
 */
package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.CEdev.controller.BranchInformationController
import com.es.CEdev.models.branch.Branch
import com.es.CEdev.utils.CustomLocationManager
import com.es.CEdev.utils.AppServiceLocator
import java.util.concurrent.Callable

class DockSidePickupViewModel(
    context: Context,
    activity: Activity,
    private val branchInformationRepository: BranchInformationController =
        AppServiceLocator.getInstance().getCartService(context),
    private val customLocationManager: CustomLocationManager =
        AppServiceLocator.getInstance().getAppSettings(activity)
): ViewModel() {

    companion object {
    }

    /**
     * Kept so that a later loadClosestBranch call or clear can cancel the earlier listener instead
     * of adding a second one.
     */
    private var closestBranchSubscription: rx.Subscription? = null
    private var errorSubscription: rx.Subscription? = null
    /**
     * Set only inside loadClosestBranch when a valid branch arrives, so it stays null until then.
     */
    var address: String? = null
        private set
    var city: String? = null
        private set
    /**
     * Keeps its earlier value when the closest branch has a blank name.
     */
    var branchName: String? = null
        private set
    private val subscriptions = io.reactivex.disposables.CompositeDisposable()

    /**
     * Gets the Boolean from isWithinRange for the first valid branch. postValue lets the stream
     * set it from any thread.
     */
    val successLiveData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Fed from three places: a failure in the branch stream, any item on the branch error stream,
     * and a failure in the location or branch request.
     */
    val errorLiveData: MutableLiveData<Throwable> = MutableLiveData()

    fun loadClosestBranch(activity: Activity) {
        // Cancels the listeners from an earlier call, so each call keeps exactly one of each.
        closestBranchSubscription?.unsubscribe()
        errorSubscription?.unsubscribe()
        closestBranchSubscription = branchInformationRepository.branchesSubject
                .flatMap { branchResponse ->
                    val closestBranch: Branch

                    //TODO ver si se puede mejorar el hecho de hacer la cast
                    if (branchResponse is java.util.ArrayList<*>
                        && branchResponse.isNotEmpty()
                        && branchResponse.first() is Branch) {
                        // Only the first item in the list is used as the closest branch, and the
                        // rest are ignored.
                        closestBranch = branchResponse.first() as Branch
                        if (closestBranch.branchName.isNotBlank()) {
                            this.branchName = closestBranch.branchName
                        }
                        this.city = branchInformationRepository.formatDistanceForBranch(closestBranch)
                        branchInformationRepository.saveBranch(closestBranch)


                        // searchRadius is passed unchanged to both the label formatter and the
                        // range check.
                        val deviceLatitude = branchInformationRepository.searchRadius

                        address = branchInformationRepository.formatDistanceLabel(deviceLatitude)

                        // Only the first value from this check reaches successLiveData, because
                        // the chain below takes one item and then completes.
                        return@flatMap branchInformationRepository
                                .isWithinRange(deviceLatitude, closestBranch)
                    }

                    // An empty list, or one whose first item is not a Branch, ends
                    // up in errorLiveData.
                    return@flatMap rx.Observable.error(Throwable("The response did not have a valid branch"))
                }
                .take(1)
                .subscribe(
                    { success -> successLiveData.postValue(success) },
                    { error ->
                        errorLiveData.postValue(error)
                    }
                )
        errorSubscription = branchInformationRepository.branchesErrorSubject
            .subscribe(
                {
                    // Any value on the error stream is replaced with this generic error, and its
                    // contents are not used.
                    errorLiveData.postValue(Throwable("Some error trying to get the closest branch"))
                },
                {
                    error ->
                    errorLiveData.postValue(error)
                }
            )
        subscriptions.add(
            io.reactivex.Single.fromCallable(
                Callable {
                    // Runs on the io scheduler, and the map below runs there too, so the branch
                    // request is also made off the main thread.
                    branchInformationRepository.startLocationUpdates(activity)
                }
            ).map { branchInformationRepository.requestBranchesNear(branchInformationRepository.latitude, branchInformationRepository.longitude, 1) }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ }, {
                    // The success value is discarded, so only failures in the location or request
                    // step are reported.
                    errorLiveData.postValue(it)
                })
        )
    }

    fun resetCustomLocation() {
        customLocationManager.startLocationUpdates()
        customLocationManager.locationEnabled = true
    }

    fun clear() {
        // A disposed CompositeDisposable disposes anything added to it later right away, so a
        // loadClosestBranch call after this cancels its location request at once. The RxJava 1
        // subscriptions are cancelled separately.
        subscriptions.dispose()
        closestBranchSubscription?.unsubscribe()
        errorSubscription?.unsubscribe()
    }
}
