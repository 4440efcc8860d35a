/*
 * Checks sign-in state as soon as the fragment is created, then routes the view model's LiveData
 * results to validationObserver. A signed-in result completes the observer, and every error source
 * reports onError; each of these paths ends with removeFragment. A signed-out result opens
 * SignInDialog. When that dialog completes, updateBranch is requested, and its result arrives
 * again through updateResultData, re-entering the same observer.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.es.CEdev.docksidepickup.presentation.dialog.SignInDialog
import com.es.CEdev.docksidepickup.presentation.viewmodel.UserBranchViewModel
import com.es.CEdev.utils.AppUtils
import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

/**
 * Not a UI fragment, this class is responsible for verifying that the user is signed in. If the signed-in value
 * is false the dialog fragment to sign in is displayed.
 *
 */
class MustSignInFragment: ValidationFragment() {


    /**
     * Lazy, so the view model is first built in onCreate, when the fragment already has a context.
     */
    private val viewModel: UserBranchViewModel by lazy {
        UserBranchViewModel(this.context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check starts before the observers exist. Because LiveData delivers its latest value
        // to a new observer, a result posted in between is still received in onActivityCreated.
        viewModel.checkLoggedIn()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.updateResultData.observe(fragmentViewLifecycleOwner, Observer { isSignedIn ->
            if (isSignedIn) {
                validationObserver?.onComplete()
                this.removeFragment()
            } else {
                // Without a context or fragment manager the dialog cannot be shown, so validation
                // fails at once.
                if (this.context == null || this.fragmentManager == null) {
                    this.validationObserver?.onError(Throwable("Context, Activity or FragmentManager is null"))
                    this.removeFragment()
                } else {
                    val resultEmitter = object : CompletableObserver {
                        override fun onSubscribe(disposable: Disposable) {
                            this@MustSignInFragment.disposables.add(disposable)
                        }

                        override fun onComplete() {
                            // Hides the loading indicator and requests updateBranch. Its result
                            // comes back through updateResultData.
                            this@MustSignInFragment.activity?.let { loadingHandler.hide(it) }
                            viewModel.updateBranch()
                        }

                        override fun onError(onUserNotSignedIn: Throwable) {
                            this@MustSignInFragment.validationObserver?.onError(onUserNotSignedIn)
                            this@MustSignInFragment.removeFragment()
                        }
                    }
                    // Both values were checked as non-null just above.
                    SignInDialog.createDialog(resultEmitter, this.context!!, this.fragmentManager!!)
                }
            }
        })
        viewModel.updateErrorData.observe(fragmentViewLifecycleOwner, Observer {
            this.validationObserver?.onError(it)
            this.removeFragment()
        })
        // Only updates the app's sign-in state and does not finish the validation.
        viewModel.loggedInData.observe(fragmentViewLifecycleOwner, Observer { isUserAllowedToSignIn ->
            this.activity?.let { activity -> AppUtils.updateSignIn(activity, isUserAllowedToSignIn) }
        })
        viewModel.errors.observe(fragmentViewLifecycleOwner, Observer {
            validationObserver?.onError(it)
            this.removeFragment()
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is cleared when the fragment is destroyed, not when its view is.
        viewModel.clear()
    }

    companion object Factory {
        fun newInstance(validationObserver: CompletableObserver, fragmentManager: FragmentManager): MustSignInFragment {
            val mustSignInFragment = MustSignInFragment()
            // The fragment is registered under TAG through the shared factory, which also stores
            // validationObserver.
            return factory.attach(mustSignInFragment, validationObserver, fragmentManager, TAG) as MustSignInFragment
        }
        private val TAG = MustSignInFragment::class.java.simpleName
    }
}
