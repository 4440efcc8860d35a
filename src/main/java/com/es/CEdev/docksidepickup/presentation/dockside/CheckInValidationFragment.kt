/*
 * Each step runs as a child fragment or a dialog, and it reports through a CompletableObserver
 * built by nextStep. Completion starts the next step, and an error goes to fail. The chain is
 * MustSignInFragment, then checkLoggedIn, whose answer arrives on loggedInLiveData. Next comes
 * CheckLocationFragment, then loadClosestBranch, whose answer arrives on successLiveData. Both
 * fail and the final success call removeFragment, so the fragment goes away after its outcome.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.es.CEdev.docksidepickup.presentation.dialog.DocksideUserNotAllowedDialog
import com.es.CEdev.docksidepickup.presentation.dialog.OutOfRangeDialog
import com.es.CEdev.docksidepickup.presentation.viewmodel.DockSidePickupViewModel
import com.es.CEdev.docksidepickup.presentation.viewmodel.UserStatusViewModel
import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

/**
 * Not a UI fragment, this class verifies one step after another that the user may check in: signed
 * in, allowed to use dockside pickup, location permission granted and location on, and within range
 * of the nearest branch. validationObserver completes once every step has passed; the first step
 * that fails reports its error instead.
 */
class CheckInValidationFragment : ValidationFragment() {

    /**
     * The view models are lazy because requireContext and requireActivity need the fragment
     * attached; onActivityCreated is the first to touch them.
     */
    private val userStatusViewModel: UserStatusViewModel by lazy { UserStatusViewModel(requireContext()) }
    private val rangeViewModel: DockSidePickupViewModel by lazy {
        DockSidePickupViewModel(requireContext(), requireActivity())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every observer is registered before the sign-in step starts, so each view-model answer
        // has a handler when it arrives.
        userStatusViewModel.loggedInLiveData.observe(fragmentViewLifecycleOwner, Observer { isAllowed ->
            if (isAllowed) checkLocation() else showUserNotAllowed()
        })
        userStatusViewModel.errorLiveData.observe(fragmentViewLifecycleOwner, Observer { fail(it) })
        // This hides the loading popup that checkRange showed, whatever the answer is; only a
        // within-range answer completes the whole validation.
        rangeViewModel.successLiveData.observe(fragmentViewLifecycleOwner, Observer { isWithinRange ->
            loadingHandler.hide(activity)
            if (isWithinRange) {
                validationObserver?.onComplete()
                removeFragment()
            } else {
                showOutOfRange()
            }
        })
        rangeViewModel.errorLiveData.observe(fragmentViewLifecycleOwner, Observer { fail(it) })

        // No step can run without a fragment manager, so validation fails at once.
        val fragmentManager = fragmentManager ?: return fail(Throwable("FragmentManager is null"))
        MustSignInFragment.newInstance(nextStep { userStatusViewModel.checkLoggedIn() }, fragmentManager)
    }

    private fun showUserNotAllowed() {
        val context = context
        val fragmentManager = fragmentManager
        if (context != null && fragmentManager != null) {
            // Even when the not-allowed dialog finishes normally, it leads to an error, so
            // validation never completes for this user.
            DocksideUserNotAllowedDialog.factory.show(nextStep {
                fail(Throwable("User is not allowed to use dockside pickup"))
            }, context, fragmentManager)
        } else {
            fail(Throwable("Context or FragmentManager is null"))
        }
    }

    private fun checkLocation() {
        val fragmentManager = fragmentManager ?: return fail(Throwable("FragmentManager is null"))
        CheckLocationFragment.newInstance(nextStep { checkRange() }, fragmentManager)
    }

    private fun checkRange() {
        val activity = activity ?: return fail(Throwable("Activity is null"))
        // The out-of-range dialog's retry calls this again, so every attempt shows the loading
        // popup anew.
        loadingHandler.show(activity)
        rangeViewModel.loadClosestBranch(activity)
    }

    /**
     * "Try again" restarts the location updates and checks the range once more.
     */
    private fun showOutOfRange() {
        val context = context
        val fragmentManager = fragmentManager
        if (context != null && fragmentManager != null) {
            // A missing city, branch name or address is shown as an empty string.
            OutOfRangeDialog.createDialog(nextStep {
                rangeViewModel.resetCustomLocation()
                checkRange()
            }, context, fragmentManager, rangeViewModel.city ?: "", rangeViewModel.branchName ?: "",
                rangeViewModel.address ?: "")
        } else {
            fail(Throwable("Context or FragmentManager is null"))
        }
    }

    /**
     * Each observer built here adds its subscription to the base class's disposables; an error
     * from any step goes to fail.
     */
    private fun nextStep(onComplete: () -> Unit) = object : CompletableObserver {
        override fun onSubscribe(disposable: Disposable) {
            disposables.add(disposable)
        }

        override fun onComplete() {
            onComplete()
        }

        override fun onError(throwable: Throwable) {
            fail(throwable)
        }
    }

    /**
     * Hands the error to the caller's observer, if one is set, and removes this fragment, which
     * ends the check.
     */
    private fun fail(error: Throwable) {
        validationObserver?.onError(error)
        removeFragment()
    }

    /**
     * Both view models are cleared when the fragment itself is destroyed, not when its view is.
     */
    override fun onDestroy() {
        super.onDestroy()
        userStatusViewModel.clear()
        rangeViewModel.clear()
    }

    companion object Factory {
        private val TAG = CheckInValidationFragment::class.java.simpleName

        /**
         * Kept while the permission prompt or the location settings screen pauses the activity.
         */
        fun newInstance(validationObserver: CompletableObserver, fragmentManager: FragmentManager): CheckInValidationFragment {
            return factory.attach(CheckInValidationFragment(), validationObserver, fragmentManager, TAG, false) as CheckInValidationFragment
        }

        fun show(validationObserver: CompletableObserver, fragmentManager: FragmentManager) =
            newInstance(validationObserver, fragmentManager)
    }
}
