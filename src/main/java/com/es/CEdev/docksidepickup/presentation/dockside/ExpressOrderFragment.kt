/*
 * Offers the user a choice of actions for one order and reduces every outcome to a single Boolean
 * for the caller's SingleObserver. The value is true only when the cancel-pickup flow completes.
 * Loading order details, moving on to pickup through check-in validation, dismissing and every
 * error all report false. The order id and PO flag travel in the arguments bundle and are read in
 * onCreate, which also shows the options dialog. Every path that reports to the observer then
 * calls removeFragment.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import com.es.CEdev.activities.ExpressOrderDetailsActivity
import com.es.CEdev.docksidepickup.presentation.activities.DocksidePickupActivity
import com.es.CEdev.docksidepickup.presentation.dialog.DocksideOptionsDialogFragment
import com.es.CEdev.docksidepickup.presentation.dialog.PickupDialogListener
import com.es.CEdev.extensions.hideLoading
import com.es.CEdev.models.list.Order
import io.reactivex.disposables.Disposable
import io.reactivex.CompletableObserver
import io.reactivex.SingleObserver

class ExpressOrderFragment : ValidationFragment() {

    /**
     * Set in onCreate from the arguments; a missing id throws there, so later uses can rely on it.
     */
    private lateinit var orderId: String
    private var isPoOrder: Boolean = false
    /**
     * The caller's result sink; nullable so that the reporting calls become no-ops when it is
     * absent.
     */
    private var observer: SingleObserver<Boolean>? = null

    companion object Factory {
        private val logTag = ExpressOrderFragment::class.java.simpleName

        fun newInstance(orderId: String, isPoOrder: Boolean, singleObserver: SingleObserver<Boolean>, fragmentManager: FragmentManager): ExpressOrderFragment {
            val expressOrderFragment = ExpressOrderFragment()
            val bundle = Bundle()
            bundle.putString("dockside_order_id", orderId)
            bundle.putBoolean("dockside_is_po_order", isPoOrder)
            expressOrderFragment.arguments = bundle
            // Arguments are set before the fragment is shown so that onCreate can read them.
            expressOrderFragment.showFragment(fragmentManager, logTag)
            expressOrderFragment.storeObserver(singleObserver)
            return expressOrderFragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Delivered after loadOrder succeeds; the details screen opens, yet the caller still
        // receives false.
        orderViewModel.orderResult.observe(fragmentViewLifecycleOwner,  Observer { expressOrder ->
            loadingHandler.hideLoading()
            openOrderDetails(expressOrder)
            observer?.onSuccess(false)
            removeFragment()
        })

        // A load failure also hides the loading indicator and reports false, so the caller cannot
        // tell it apart from a dismissal.
        orderViewModel.errors.observe(fragmentViewLifecycleOwner, Observer { error->
            loadingHandler.hideLoading()
            observer?.onSuccess(false)
            removeFragment()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing order id fail fast, before the dialog is shown.
        val args = arguments ?: throw IllegalArgumentException("Argument object is null")
        orderId = args.getString("dockside_order_id") ?:
                throw IllegalArgumentException("dockside_order_id argument is null")
        isPoOrder = args.getBoolean("dockside_is_po_order")
        // The options dialog is shown from onCreate, so it appears each time the fragment is
        // created.
        showOrderDialog()
    }

    private fun storeObserver(observer: SingleObserver<Boolean>?) {
        this.observer = observer
    }

    /**
     * Without a context the failure goes to validationObserver, not to the SingleObserver.
     */
    private fun openOrderDetails(order: Order) {
        // check if null context
        context?.let { ctx ->
            ctx.startActivity(ExpressOrderDetailsActivity.createIntent(ctx, order))
        } ?: validationObserver?.onError(Throwable("The context is null"))
    }

    private fun showOrderDialog() {
        // When fragmentManager is null the elvis return exits before any dialog is shown and
        // nothing is reported.
        DocksideOptionsDialogFragment.show(object: PickupDialogListener{
            override fun onPositive() {
                verifyOrder()
            }

            override fun onNegative() {
                // Loading is shown before the request; the orderResult and errors observers each
                // hide it.
                activity?.let {activity->
                    loadingHandler.show(activity)
                }
                orderViewModel.loadOrder(orderId, isPoOrder)
            }

            override fun onNeutral() {
                navigateToPickup()
            }

            override fun onDismiss() {
                observer?.onSuccess(false)
                removeFragment()
            }
        }, fragmentManager ?:return)
    }

    private fun verifyOrder() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            // Only completion of the cancel-pickup flow produces true; its error and a missing
            // fragment manager both give false.
            CancelDocksidePickupFragment.factory.show(orderId, object : CompletableObserver {
                override fun onSubscribe(disposable: Disposable) {
                    disposables.add(disposable)
                }

                override fun onComplete() {
                    observer?.onSuccess(true)
                    removeFragment()
                }

                override fun onError(throwable: Throwable) {
                    observer?.onSuccess(false)
                    removeFragment()
                }
            }, fragmentManager)
        } else {
            observer?.onSuccess(false)
            removeFragment()
        }
    }

    fun navigateToPickup() {
        // Without a fragment manager the method returns without reporting a result.
        val fragmentManager: FragmentManager = fragmentManager ?: return

        // Check for check-in first
        CheckInValidationFragment.newInstance(object : CompletableObserver {
            override fun onSubscribe(disposable: Disposable) {
                disposables.add(disposable)
            }

            override fun onComplete() {
                // Clears subscriptions collected so far, including the one just received from
                // check-in, before leaving for pickup.
                disposables.clear()

                // The pickup screen opens, the result is reported and the fragment is removed only
                // when a context is available.
                context?.let { nonNullContext->
                    nonNullContext.startActivity(DocksidePickupActivity.createIntent(nonNullContext))
                    observer?.onSuccess(false)
                    removeFragment()
                }
            }

            override fun onError(throwable: Throwable) {
                observer?.onSuccess(false)
                removeFragment()
            }
        }, fragmentManager)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes subscriptions from the dialog callbacks and stops the view model's pending
        // order load.
        disposables.clear()
        orderViewModel.cancelSubscriptions()
    }


    /**
     * requireContext throws if the fragment is not attached; first access happens in
     * onActivityCreated, when it is.
     */
    private val orderViewModel : OrderViewModel by lazy { OrderViewModel(requireContext()) }
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
