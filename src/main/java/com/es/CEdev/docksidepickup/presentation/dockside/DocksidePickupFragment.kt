/*
 * Shows the dockside pickup screen: a list of orders at a store, a confirm button that submits
 * them, and buttons for order status and calling the branch. Store details and LiveData streams
 * come from a DocksidePickupViewModel scoped to the host activity, so the fragment shares that
 * instance with the activity. onCreateView binds the views and sets up the list, and onViewCreated
 * then wires observers and click handlers that turn ViewModel events into dialogs, activity
 * launches and visibility changes. Dialog callbacks and adapter subscriptions are kept in two
 * CompositeDisposables, which are cleared in onDestroyView.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.es.Baker.R
import com.es.CEdev.activities.ExpressOrderDetailsActivity
import com.es.CEdev.activities.landingPages.ExpressOrderActivity
import com.es.CEdev.activities.landingPages.HomePageActivity
import com.es.CEdev.docksidepickup.presentation.adapter.DocksidePickupAdapter
import com.es.CEdev.docksidepickup.presentation.dialog.CashOrderDialog
import com.es.CEdev.docksidepickup.presentation.dialog.ExpressOrderReviewFailureDialogFragment
import com.es.CEdev.docksidepickup.presentation.dialog.NotificationSelectedDialogFragment
import com.es.CEdev.docksidepickup.presentation.dialog.PhoneCallBranchDialog
import com.es.CEdev.docksidepickup.presentation.viewmodel.DocksidePickupViewModel
import com.es.CEdev.docksidepickup.util.createDialIntent
import com.es.CEdev.fragments3.BaseFragment
import com.es.CEdev.logging.Logger
import com.es.CEdev.models.list.Order
import com.es.CEdev.utils.AppServiceLocator
import com.es.CEdev.utils.ViewTypeDividerItemDecoration
import com.es.CEdev.utils.RobotoTypefaces

import io.reactivex.CompletableObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.Locale

/**
 * The lateinit view fields are assigned in onCreateView, so reading any of them before that throws
 * UninitializedPropertyAccessException.
 */
class DocksidePickupFragment : BaseFragment() {

    private lateinit var groupNoOrdersFound: Group
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorCheckInContainer: CardView
    private lateinit var errorCheckInStatement: TextView
    private lateinit var errorCheckInCancelImageButton: ImageButton
    private lateinit var confirmButton: Button
    private lateinit var noOrdersTitle: TextView
    private lateinit var noOrdersInfoText: TextView
    private lateinit var orderStatusButton: Button
    private lateinit var callBranchButton: Button
    private lateinit var fontTypeface: Typeface
    /**
     * Lazy, so the lookup runs on the first log call rather than at construction, when the
     * fragment has no activity yet.
     */
    private val customLoggingHandler: Logger by lazy {
        AppServiceLocator.getInstance().getAnalyticsService(activity)
    }

    /**
     * Collects the Disposables that dialog observers receive in onSubscribe. onDestroyView only
     * clears it rather than disposing it, so the same container still accepts subscriptions if the
     * fragment creates a new view.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Kept apart from disposables so that each itemsLiveData emission drops only the previous
     * adapter's subscriptions and leaves pending dialog callbacks in place.
     */
    private val adapterDisposables: CompositeDisposable = CompositeDisposable()

    override fun getLayoutId(): Int {
        return R.layout.dockside_pickup_page
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(getLayoutId(), container, false)
        fontTypeface = RobotoTypefaces.getRegular(activity)
        groupNoOrdersFound = view.findViewById(R.id.dockside_pickup_no_orders_found_group) as Group
        recyclerView = view.findViewById(R.id.dockside_pickup_orders_recyclerview) as RecyclerView
        errorCheckInContainer = view.findViewById(R.id.dockside_pickup_check_in_not_allowed_container) as CardView
        errorCheckInStatement = view.findViewById(R.id.dockside_pickup_check_in_not_allowed_statement) as TextView
        errorCheckInCancelImageButton =
            view.findViewById(R.id.dockside_pickup_check_in_not_allowed_cancel_image_button) as ImageButton
        confirmButton = view.findViewById(R.id.btn_dockside_confirm_pickup) as Button
        noOrdersTitle = view.findViewById(R.id.dockside_pickup_no_orders_found) as TextView
        noOrdersInfoText = view.findViewById(R.id.dockside_pickup_no_orders_info_statement) as TextView
        orderStatusButton = view.findViewById(R.id.btn_dockside_order_status) as Button
        callBranchButton = view.findViewById(R.id.btn_dockside_call_branch) as Button
        // The divider decoration takes its orientation from this layout manager, which is vertical
        // by default.
        val recyclerViewLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = recyclerViewLayoutManager
        val dividerItemDecoration = ViewTypeDividerItemDecoration (
            recyclerView.context, recyclerViewLayoutManager.orientation, 0
        )
        dividerItemDecoration.drawLastDivider = true
        recyclerView.addItemDecoration(dividerItemDecoration)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireActivity throws IllegalStateException if the fragment is detached. Because the
        // ViewModel is keyed to the activity, its state outlives this view.
        val fragmentActivity = requireActivity()
        val passedInViewModel = ViewModelProviders.of(fragmentActivity).get(DocksidePickupViewModel::class.java)
        // These store values are read once here. Adapters built later get these captured copies,
        // so later changes in the ViewModel do not reach them.
        val locationAddress = passedInViewModel.storeAddress
        val storeName = passedInViewModel.storeName
        val storeCode = passedInViewModel.storeCode
        val expectedDeliveryTime = passedInViewModel.formattedTime
        val branchMessage = passedInViewModel.branchMessage
        // False hides the list and the confirm button and fills in the no-orders texts. True only
        // swaps the group and the list, so the confirm button's visibility is left to the timeout
        // and empty observers.
        passedInViewModel.hasOrdersLiveData.observe(viewLifecycleOwner) {
            if (!it) {
                recyclerView.visibility = View.GONE
                confirmButton.visibility = View.GONE
                groupNoOrdersFound.visibility = View.VISIBLE
                noOrdersTitle.text = fragmentActivity.getString(R.string.dockside_pickup_order_no_orders, storeCode, storeName)
                // The dockside title is lowercased with the default locale, and a null title falls
                // back to the literal. For example, a title "Dockside Pickup" is inserted as
                // "dockside pickup".
                noOrdersInfoText.text = fragmentActivity.getString(
                        R.string.dockside_pickup_order_no_orders_info_statement,
                        AppServiceLocator.getInstance()
                            .getSessionManager()
                            .getDocksideTitle(context)?.lowercase(Locale.getDefault()) ?: "dockside pickup"
                )
            } else {
                groupNoOrdersFound.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }

        passedInViewModel.itemsLiveData.observe(viewLifecycleOwner) {

            // Each emission builds a new adapter and subscribes to its subjects again. The
            // previous adapter's subscriptions are cleared first.
            adapterDisposables.clear()
            // Each adapter gets the new item list together with the store strings captured above.
            val dockSideAdapater = DocksidePickupAdapter(fragmentActivity, it, storeName, storeCode, locationAddress, expectedDeliveryTime, branchMessage)
            // The emitted value is ignored. Each emission only makes the button re-read
            // hasCashOrder from the ViewModel.
            adapterDisposables.add(
                dockSideAdapater.loadingSubject.subscribeBy(
                    onError = {
                        AppServiceLocator.getInstance().getAnalyticsService(fragmentActivity).log("DocksidePickupFragment", 'e', "Error getting dockside order click event on Dockside Order home page ${it.message}")
                    },
                    onNext = {
                       confirmButton.isEnabled = passedInViewModel.hasCashOrder()
                    }
                )
            )
            // Forwards the clicked order's id and podOrder. The loaded order arrives later through
            // customerOrderLiveData, which opens the details screen.
            adapterDisposables.add(
                dockSideAdapater.orderSubject.subscribeBy(
                    onError = {
                        AppServiceLocator.getInstance().getAnalyticsService(fragmentActivity).log("DocksidePickupFragment", 'e', "Dockside Order was null ${it.message}")
                    },
                    onNext = {
                        passedInViewModel.loadExpressOrderDetail(it.orderId, it.podOrder)
                    }
                )
            )
            recyclerView.adapter = dockSideAdapater
        }

        // Shows the activity menu while the flag is true and hides it when it is false.
        passedInViewModel.loadingLiveData.observe(viewLifecycleOwner, BooleanActivityObserver(fragmentActivity))

        // A true notification flag disables confirming. The loading observer above can enable the
        // button again on its next emission.
        passedInViewModel.notificationLiveData.observe(viewLifecycleOwner) {
            confirmButton.isEnabled = !it
        }

        // True opens the cash confirmation dialog, whose content depends on hasCashPayment. False
        // falls back to the generic review-failure dialog.
        passedInViewModel.failureLiveData.observe(viewLifecycleOwner) {
            if (it) {
                showConfirmationDialog(passedInViewModel.hasCashPayment())
            } else {
                showPickupDialog(fragmentActivity)
            }
        }
        // Only true opens the retry dialog. False emissions do nothing.
        passedInViewModel.retryLiveData.observe(viewLifecycleOwner) {
            if (it) {
                showCheckInDialogOf(fragmentActivity, passedInViewModel)
            }
        }

        // The timeout, empty and has-orders observers all write confirmButton.visibility, so the
        // button ends up in whatever state the last emission among them set.
        passedInViewModel.timeoutLiveData.observe(viewLifecycleOwner) {
            if (it) {
                confirmButton.visibility = View.VISIBLE
                errorCheckInContainer.visibility = View.GONE
            } else {
                confirmButton.visibility = View.GONE
                errorCheckInContainer.visibility = View.VISIBLE
            }
        }
        passedInViewModel.emptyLiveData.observe(viewLifecycleOwner) {
            if (it) {
                confirmButton.visibility = View.GONE
            } else {
                confirmButton.visibility = View.VISIBLE
            }
        }
        // Every message opens its own error dialog, and completing that dialog navigates back.
        passedInViewModel.errorMessageLiveData.observe(viewLifecycleOwner) {
            showErrorDialog(fragmentActivity, it)
        }
        // Only false is acted on, by showing the failure dialog.
        passedInViewModel.ordersLoadedLiveData.observe(viewLifecycleOwner) {
            if (!it) {
                showPickupDialog(fragmentActivity)
            }
        }
        // Captured before observing, because LiveData redelivers its current value to a new
        // observer at once.
        val lastDeliveredOrder = passedInViewModel.customerOrderLiveData.value
        val orderDetailsObserver = ExpressOrderDetailsObserver(fragmentActivity)
        passedInViewModel.customerOrderLiveData.observe(viewLifecycleOwner) {
            // This compares references. If the LiveData already held order A when the view was
            // made, the immediate redelivery of A is skipped, and a later order B goes through to
            // the details observer.
            if (it !== lastDeliveredOrder) {
                orderDetailsObserver.onChanged(it)
            }
        }

        // The checks run in order. A notification flag shows a toast and blocks submission.
        // Otherwise a selected notification submits the orders. Otherwise the user is asked to
        // pick a notification.
        confirmButton.setOnClickListener {
            if (passedInViewModel.hasNotificationFlag()) {
                Toast.makeText(context, R.string.express_order_no_valid_phone_number_message, Toast.LENGTH_SHORT).show()
            } else if (passedInViewModel.hasSelectedNotification()) {
                val userProfile = AppServiceLocator.getInstance().getTokenService(fragmentActivity).cachedCustomerInfo
                // Missing name parts are left empty before the name is passed on for verification.
                val fullName = "${userProfile?.firstName.orEmpty()} ${userProfile?.lastName.orEmpty()}".trim()
                passedInViewModel.submitDocksideOrders(fullName)
            } else {
                showDialogOfActivity(fragmentActivity)
            }
        }

        // storeAddress is read fresh at click time. A non-empty value goes to the call dialog, and
        // an empty value shows the failure dialog.
        callBranchButton.setOnClickListener {
            if (passedInViewModel.storeAddress.isNotEmpty()) {
                showNavigationDialogOf(fragmentActivity, passedInViewModel.storeAddress)
            } else {
                showPickupDialog(fragmentActivity)
            }
        }

        orderStatusButton.setOnClickListener(ExpressOrderClickListener(fragmentActivity))
        // Only dismisses the card. Orders are not reloaded.
        errorCheckInCancelImageButton.setOnClickListener {
            errorCheckInContainer.visibility = View.GONE
        }
    }

    /**
     * Completing the dialog starts the home page, and errors are only logged. The !! operators
     * throw NullPointerException if the fragment has lost its context or fragment manager.
     */
    private fun showConfirmationDialog(hasCashOrder: Boolean) {
        CashOrderDialog.createDialog(hasCashOrder, object: CompletableObserver {
            override fun onComplete() {
                startActivity(HomePageActivity.createIntent(activity))
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
            }

            override fun onError(e: Throwable) {
                customLoggingHandler.log("DocksidePickupFragment", 'e', e.message, true)
            }
        }, context!!, fragmentManager!!)
    }
    /**
     * fragmentManager is null once the fragment is detached, and then no dialog is shown.
     */
    private fun showDialogOfActivity(fragmentActivity: FragmentActivity) {
        fragmentManager?.let {
            NotificationSelectedDialogFragment.show(fragmentActivity, it)
        }
    }
    
    /**
     * Dialing starts only when the dialog completes, using the same string the dialog was given.
     */
    private fun showNavigationDialogOf(fragmentActivity: FragmentActivity, telePhoneNumber: String) {
        fragmentManager?.let {
            val listener = object: CompletableObserver {
                override fun onComplete() {
                    startActivity(createDialIntent(telePhoneNumber))
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    customLoggingHandler.log("DocksidePickupFragment", 'e', e.message, true)
                }
            }
           PhoneCallBranchDialog.createDialog(telePhoneNumber, listener, fragmentActivity, it)
        }
    }

    /**
     * On completion, the list, the error card and the no-orders group are all hidden before
     * loadOrders runs. The observers above restore visibility as new values arrive.
     */
    private fun showCheckInDialogOf(fragmentActivity: FragmentActivity, passedViewModel: DocksidePickupViewModel) {
        fragmentManager?.let {
            val listener = object: CompletableObserver {
                override fun onComplete() {
                    // Hide everything while the orders are reloaded
                    recyclerView.visibility = View.GONE
                    errorCheckInContainer.visibility = View.GONE
                    groupNoOrdersFound.visibility = View.GONE
                    passedViewModel.loadOrders()
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    customLoggingHandler.log("DocksidePickupFragment", 'e', e.message, true)
                }
            }
            // The listener is subscribed through onSubscribe, so clearing disposables in
            // onDestroyView drops its pending callback.
            RetryTimeoutFragment.newInstance(fragmentActivity, it, listener)
        }
    }

    /**
     * Completing the error dialog triggers the activity's back handling, which leaves this screen.
     */
    private fun showErrorDialog(fragmentActivity: FragmentActivity, errorMessage: String) {
        fragmentManager?.let {
            val listener = object: CompletableObserver {
                override fun onComplete() {
                    fragmentActivity.onBackPressed()
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }

                override fun onError(e: Throwable) {
                    customLoggingHandler.log("DocksidePickupFragment", 'e', e.message, true)
                }
            }
            // Errors from the dialog are only logged, and the screen stays open.
            DocksideOrderErrorFragment.newInstance(fragmentActivity, errorMessage, it, listener)
        }

    }

    /**
     * Like the other dialog helpers, this silently does nothing when fragmentManager is null.
     */
    private fun showPickupDialog(fragmentActivity: FragmentActivity) {
        fragmentManager?.let {
            ExpressOrderReviewFailureDialogFragment.show(fragmentActivity, it)
        }
    }

    /**
     * Holds the activity rather than the fragment, so a click always launches from that activity.
     */
    class ExpressOrderClickListener(val activity: FragmentActivity): View.OnClickListener {
        override fun onClick(v: View) {
            ExpressOrderActivity.launch(activity)
        }

    }

    /**
     * Every delivery starts the details activity. onViewCreated holds back the order LiveData
     * already had when the view was created, so a recreated view does not open it again.
     */
    class ExpressOrderDetailsObserver(val activity: FragmentActivity): Observer<Order> {
        /**
         * Each delivered order opens one details screen. Filtering out repeats is done by the
         * caller in onViewCreated.
         */
        override fun onChanged(order: Order) {
            openOrderDetails(order)
        }

        private fun openOrderDetails(order: Order) {
            val intent = ExpressOrderDetailsActivity.createIntent(activity, order)
            activity.startActivity(intent)
        }
    }

    /**
     * Registered on loadingLiveData here: true shows the activity's menu and false hides it.
     */
    private class BooleanActivityObserver(val activity: FragmentActivity): Observer<Boolean> {
        override fun onChanged(isSignedIn: Boolean) {
            updateActivityState(isSignedIn)
        }

        private fun updateActivityState(isSignedIn: Boolean) {
            if (isSignedIn) {
                AppServiceLocator.getInstance().getMenuService(activity).show(activity)
            } else {
                AppServiceLocator.getInstance().getMenuService(activity).hide(activity)
            }
        }
    }

    /**
     * Both containers are cleared so that dialog and adapter callbacks cannot touch views of a
     * destroyed hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        adapterDisposables.clear()
    }

    companion object Factory {
        /**
         * The arguments are an empty Bundle, so no state is passed in. Everything comes from the
         * activity-scoped ViewModel.
         */
        fun newInstance() : DocksidePickupFragment = DocksidePickupFragment().apply {
            arguments = Bundle()
        }
    }
}
