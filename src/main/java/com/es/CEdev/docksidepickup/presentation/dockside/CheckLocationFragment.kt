/*
 * Runs a location check: on each resume it asks the view model whether location permission is
 * held, and the LiveData answer sends control either to a check that location services are on or
 * to an explanation dialog followed by the system permission prompt. When permission is held and
 * location is enabled, validationObserver completes. A dialog error, a denial, a null context or a
 * view model error reports onError instead. Each of these outcomes is followed by removeFragment.
 * The GPS dialog only opens settings, so the check runs again when onResume fires on return.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.es.CEdev.docksidepickup.presentation.dialog.GpsEnableDialog
import com.es.CEdev.docksidepickup.presentation.dialog.LocationEnableDialog
import com.es.CEdev.docksidepickup.presentation.viewmodel.LocationPermissionViewModel
import com.es.CEdev.extensions.hideLoading
import io.reactivex.disposables.Disposable
import io.reactivex.CompletableObserver

class CheckLocationFragment : ValidationFragment() {

    companion object Factory {
        private val logTag = CheckLocationFragment::class.java.simpleName

        fun newInstance(validationObserver: CompletableObserver, fragmentManager: FragmentManager): CheckLocationFragment {
            // The caller's observer receives the single outcome of this check, and logTag (the
            // class simple name) is the tag handed to the shared factory.
            return ValidationFragment.factory.attach(CheckLocationFragment(), validationObserver, fragmentManager, logTag, false) as CheckLocationFragment
        }

    }

    /**
     * An existing fragment under this tag is removed and this one is added in its place.
     */
    override fun showFragment(fragmentManager: FragmentManager, tag: String) {
        val prev = fragmentManager.findFragmentByTag(tag)
        val transaction = fragmentManager.beginTransaction()
        if (prev != null) {
            transaction.remove(prev)
        }
        // Remove and add share one transaction, so a replacement never leaves two fragments under
        // the same tag.
        transaction.add(this, tag).commit()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fires after onResume calls viewModel.requestLocationPermission: true goes straight to
        // the location-services check, false to the permission explanation dialog.
        viewModel.permissionGranted.observe(fragmentViewLifecycleOwner, Observer { arePermissionsGranted ->
            if (arePermissionsGranted) {
                checkLocationEnabled()
            } else {
                requestLocationPermission()
            }
        })

        // Any emitted error ends the validation with this fixed message, whatever the underlying
        // cause.
        viewModel.errors.observe(fragmentViewLifecycleOwner, Observer {
            validationObserver?.onError(Throwable("There was an error getting if permission is enabled or not"))
            removeFragment()
        })
    }

    private fun requestLocationPermission() {
        val context: Context? = context
        val fragmentManager: FragmentManager? = fragmentManager
        // Both are needed to build the dialog; a detached fragment has neither, so the validation
        // fails at once instead of waiting.
        if (context != null && fragmentManager != null) {
            LocationEnableDialog.createDialog(object : CompletableObserver {
                override fun onComplete() {
                    if (activity != null)
                        // The loading indicator covers the system prompt and is hidden in the
                        // granted branch of onRequestPermissionsResult.
                        loadingHandler.show(activity)

                    // The request code 200 must match the check in onRequestPermissionsResult, or
                    // the answer is treated as a denial.
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 200)
                }

                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onError(throwable: Throwable) {
                    validationObserver?.onError(throwable)
                    removeFragment()
                }
            }, context, fragmentManager)
        } else {
            validationObserver?.onError(Throwable("Context or FragmentManager is null"))
            removeFragment()
        }
    }

    private fun requestEnableLocation() {
        val context: Context? = context
        val fragmentManager: FragmentManager? = fragmentManager
        if (context != null && fragmentManager != null) {
            GpsEnableDialog.createDialog(object : CompletableObserver {
                override fun onComplete() {
                    // Completing the GPS dialog only leaves the app for settings; the result is
                    // picked up when onResume reruns the permission and location checks.
                    openLocationSettings()
                }

                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onError(throwable: Throwable) {
                    validationObserver?.onError(throwable)
                    removeFragment()
                }
            }, context, fragmentManager)
        } else {
            validationObserver?.onError(Throwable("Context or FragmentManager is null"))
            removeFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the location settings screen, which
        // restarts the whole check chain.
        viewModel.requestLocationPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes only if fine location was among the requested permissions and the first result is
        // granted. For example, both granted gives [GRANTED, GRANTED] and passes, while an empty
        // result array from an interrupted prompt falls to the error branch.
        if (requestCode == 200 &&
            permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadingHandler.hideLoading()
            checkLocationEnabled()
        } else {
            validationObserver?.onError(Throwable("User denied permissions"))
            removeFragment()
        }
    }

    private fun checkLocationEnabled() {
        // Success is reported only once location services are on; otherwise the user is asked to
        // enable them.
        if (viewModel.isLocationEnabled()) {
            validationObserver?.onComplete()
            removeFragment()
        } else {
            requestEnableLocation()
        }
    }

    private fun openLocationSettings() {
        // Open device location settings
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.clear()
    }

    /**
     * Lazy creation defers construction until first use in onActivityCreated, when activity is
     * already attached.
     */
    private val viewModel: LocationPermissionViewModel by lazy { LocationPermissionViewModel(activity) }
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
