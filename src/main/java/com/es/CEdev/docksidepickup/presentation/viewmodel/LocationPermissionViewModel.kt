/*
 * Checks whether fine-location permission is granted and whether location is available, publishing
 * the permission result through LiveData. requestLocationPermission runs the check on the IO
 * scheduler, switches to the main thread, and posts the Boolean to permissionGranted or any thrown
 * error to errors. isLocationEnabled answers synchronously on the caller's thread. Every
 * subscription is held in one CompositeDisposable that clear() disposes.
 */
package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.Manifest
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.CEdev.utils.CustomLocationManager
import com.es.CEdev.utils.AppServiceLocator
import com.es.CEdev.utils.PermissionChecker
import io.reactivex.Single
import java.util.concurrent.Callable

/**
 * Responsible for:
 *  -  Checking whether the user allows location permission,
 *  -  Checking whether location is available
 */
class LocationPermissionViewModel(context: FragmentActivity?,
                                  private val customLocationManager: CustomLocationManager =
                                      AppServiceLocator.getInstance().getAppSettings(context),
                                  private val permissionChecker: PermissionChecker = PermissionChecker(context)) : ViewModel() {

    /**
     * Once disposed by clear(), this container disposes anything added later, so further requests
     * post nothing.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     *  Responsible for notifying whether the permission has been granted
      */
    val permissionGranted = MutableLiveData<Boolean>()

    /**
     *  Responsible for reporting errors
     */
    val errors = MutableLiveData<Throwable>()


    /**
     *  Checks the location permission and posts the result to [permissionGranted]
     */
    fun requestLocationPermission() {
        disposables.add(
            Single.fromCallable(Callable {
                // Runs on an IO thread, so the permission check never blocks the main thread.
                hasLocationPermission()
            })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    permissionGranted.postValue(it)
                }, {
                    errors.postValue(it)
                })
        )
    }

    /**
     * Delegates straight to the location manager; not deferred to a scheduler.
     */
    fun isLocationEnabled(): Boolean = customLocationManager.isLocationAvailable()

    fun clear() {
        // Disposing rather than clearing makes this view model unusable for new requests
        // afterwards.
        disposables.dispose()
    }

    private fun hasLocationPermission() =
        permissionChecker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
}
