package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.CEdev.controller.BranchInformationController
import com.es.CEdev.models.branch.Branch
import com.es.CEdev.utils.AppPreferences
import com.es.CEdev.utils.CustomLocationManager
import com.es.CEdev.utils.AppServiceLocator
import com.es.CEdev.utils.PermissionChecker
import rx.Observable
import rx.Subscription
import io.reactivex.Single
import java.util.concurrent.Callable

class NearestBranchViewModel(
    private val context: Context,
    private val activity: Activity,
    private val branchInformationRepository: BranchInformationController =
        AppServiceLocator.getInstance().getCartService(context),
    private val customLocationManager: CustomLocationManager =
        AppServiceLocator.getInstance().getAppSettings(activity),
    private val sharedPreferencesWrapper: AppPreferences =
        AppServiceLocator.getInstance().sessionManager,
    private val permissionChecker: PermissionChecker = PermissionChecker(
        activity
    )
) :
    ViewModel() {

    /**
     *  Posts the branch id of the nearest branch, or of the preferred branch
     *  when location permission is not granted
     */
    val branchIdLiveData = MutableLiveData<String>()
    private val errorLiveData = MutableLiveData<Throwable>()

    /**
     * These are not held in disposables, so clear() unsubscribes them separately.
     */
    private var branchSubscription: Subscription? = null
    private var closestSubscription: Subscription? = null

    private val disposables = io.reactivex.disposables.CompositeDisposable()

    val errors: MutableLiveData<Throwable>
        get() = errorLiveData

    /**
     *  Fetches the nearest branch when location permission is granted. Otherwise posts the
     *  preferred branch id, or an error to [errorLiveData] when there is none.
     */
    fun loadNearestBranch() {
        // Permission is checked on every call, so a grant made after creation takes the
        // nearest-branch path.
        if (hasLocationPermission()) {
            fetchNearestBranch(activity)
        } else {
            // The preferences wrapper is looked up from AppServiceLocator directly, so the
            // injected sharedPreferencesWrapper is not used here.
            val savedBranchId =
                AppServiceLocator.getInstance().sessionManager.getMyBranchId(context)
            // A null or empty saved id counts as no preferred branch.
            if (savedBranchId != null && savedBranchId.isNotEmpty()) {
                branchIdLiveData.postValue(savedBranchId)
            } else {
                errorLiveData.postValue(Throwable("Unable to get nearest BranchId and unable to get preferred branch"))
            }
        }

    }

    /**
     * @return true if location permission is granted.
     */
    fun hasLocationPermission() =
        permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     *  Starts location updates and then requests the branch nearest to the repository's latitude and longitude.
     *  The first valid branch is saved and its id posted to [branchIdLiveData]; errors are posted to [errorLiveData].
     */
    fun fetchNearestBranch(activity: Activity) {
        branchSubscription?.unsubscribe()
        closestSubscription?.unsubscribe()
        branchSubscription = branchInformationRepository.branchesSubject
            .flatMap { result ->
                if (result is ArrayList<*> && result.isNotEmpty() && result.first() is Branch) {
                    val branch = result.first() as Branch
                    // The branch is saved before its id is posted to branchIdLiveData.
                    branchInformationRepository.saveBranch(branch)

                    Observable.just(branch)
                } else {
                    Observable.error<Branch>(Throwable("The response did not have a valid branch"))
                }
            }.take(1)
            .subscribe({
                val branch = it as Branch
                branchIdLiveData.postValue(branch.branchId)
            }, {
                errorLiveData.postValue(it)
            })

        closestSubscription = branchInformationRepository.branchesErrorSubject.subscribe({
            // The emitted value is dropped; observers only get this fixed message.
            errorLiveData.postValue(Throwable("Some error trying to get the closest branch"))
        }, {
            errorLiveData.postValue(it)
        })

        disposables.add(
            Single.fromCallable(Callable { branchInformationRepository.startLocationUpdates(activity) })
                .map {
                    // latitude and longitude are read after startLocationUpdates has returned.
                    branchInformationRepository.requestBranchesNear(
                        branchInformationRepository.latitude,
                        branchInformationRepository.longitude,
                        1
                    )
                }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ }, {
                    errorLiveData.postValue(it)
                })
        )
    }

    /**
     * onCleared is not overridden, so the owner must call this to unsubscribe both listeners.
     */
    fun clear() {
        disposables.clear()
        branchSubscription?.unsubscribe()
        closestSubscription?.unsubscribe()
    }

    companion object
}
