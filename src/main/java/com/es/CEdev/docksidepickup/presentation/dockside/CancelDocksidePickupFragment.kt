/*
 * Asks the user to confirm cancelling a dockside pickup and reports the outcome to a
 * CompletableObserver. The Factory stores the order id in arguments and attaches the fragment
 * through ValidationFragment's factory, which also sets the observer. onCreate reads the id and
 * immediately shows CancelPickupDialogFragment. Confirming shows the loading popup and submits the
 * id to OrderConfirmViewModel; declining forwards the error. The success and error LiveData
 * observed in onActivityCreated finish the confirmed path, and every outcome ends with
 * removeFragment.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.es.CEdev.docksidepickup.presentation.dialog.CancelPickupDialogFragment
import com.es.CEdev.docksidepickup.presentation.viewmodel.OrderConfirmViewModel
import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

class CancelDocksidePickupFragment: ValidationFragment() {

    companion object {
        val factory = Factory()
        private val tag = CancelDocksidePickupFragment::class.java.simpleName
        /**
         * Exposes the lazy view model's value; the first access builds it with requireContext(),
         * so it must happen while the fragment is attached.
         */
        private val CancelDocksidePickupFragment.confirmViewModel: OrderConfirmViewModel
            get() = viewModel.value

        class Factory {
            fun show(orderId: String, validationObserver: CompletableObserver, fragmentManager: FragmentManager): CancelDocksidePickupFragment {
                val fragment = CancelDocksidePickupFragment()

                val params = Bundle()
                params.putString("cancel_order_id", orderId)
                fragment.arguments = params
                // attach returns the same instance it was given, so the cast to this class holds.
                return ValidationFragment.factory.attach(fragment, validationObserver, fragmentManager, tag) as CancelDocksidePickupFragment
            }
        }
    }

    private lateinit var orderId: String
    private val viewModel: Lazy<OrderConfirmViewModel> = lazy {
        OrderConfirmViewModel(requireContext())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A true result completes the observer; false becomes onError with a fixed message. Both
        // branches remove the fragment.
        confirmViewModel.getSuccess().observe(fragmentViewLifecycleOwner, Observer {
            if (it) {
                validationObserver?.onComplete()
                removeFragment()
            } else {
                validationObserver?.onError(Throwable(
                    "There was an unexpected error cancelling the dockside pickup"
                ))
                removeFragment()
            }
        })

        // Errors from the view model go to the observer unchanged before the fragment is removed.
        confirmViewModel.getError().observe(fragmentViewLifecycleOwner, Observer {
            validationObserver?.onError(it)
            removeFragment()
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = this.arguments ?: throw IllegalArgumentException("Argument object is null")
        this.orderId =
            arguments.getString("cancel_order_id") ?: throw IllegalArgumentException("cancel_order_id argument is null")

        // The dialog opens from onCreate, before the observers are registered in
        // onActivityCreated. The submit runs only after the user confirms, so it happens later.
        showDialog()
    }

    private fun showDialog() {
        val context = this.context
        val fragmentManager = this.fragmentManager
        // Without a context or manager, the dialog cannot be shown, so the caller gets an error
        // and the fragment removes itself.
        if (context != null && fragmentManager != null) {
            CancelPickupDialogFragment.show(
                object : CompletableObserver {
                    override fun onComplete() {
                        if (activity != null) {
                            // The popup is shown only when an activity exists;
                            // ValidationFragment.onPause hides it again.
                            loadingHandler.show(activity)
                        }
                        // Submitting results in a success or error LiveData update handled by the
                        // observers registered in onActivityCreated.
                        this@CancelDocksidePickupFragment.confirmViewModel.submitOrder(this@CancelDocksidePickupFragment.orderId)
                     }

                    override fun onSubscribe(disposable: Disposable) {
                        // Subscriptions join the shared CompositeDisposable, which
                        // ValidationFragment clears in onDestroy.
                        disposables.add(disposable)
                    }

                    // CancelPickupDialogFragment reports a decline as onError; the Throwable is
                    // passed on to the caller as-is.
                    override fun onError(onUserDidNotWantToCancel: Throwable) {
                        validationObserver?.onError(onUserDidNotWantToCancel)
                        removeFragment()
                    }

                }, context, fragmentManager)
        } else {
            validationObserver?.onError(Throwable("Context, Activity or FragmentManager is null"))
            removeFragment()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model keeps its own disposables, separate from the fragment's
        // CompositeDisposable, so they are cleared here.
        confirmViewModel.clearDisposables()
    }
}
