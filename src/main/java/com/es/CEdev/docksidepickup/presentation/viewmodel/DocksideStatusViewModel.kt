/*
 * Drives a dockside pickup status card: it builds a status request from the cached customer, the
 * selected branch and the region, loads it through the repository off the main thread, and
 * publishes the result or error through LiveData. A branch must be set through setBranchId before
 * loadStatus does anything. When a loaded status holds orders, connectListener combines the latest
 * branch and order flags and, once both are valid, starts a fixed-interval reload held in timer.
 * The lifecycle callbacks stop that polling on pause and re-arm it on resume, while dialog and
 * one-off load subscriptions live in disposables.
 */
package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel

import com.es.CEdev.controller.OrderRepository
import com.es.CEdev.controller.UserController
import com.es.CEdev.docksidepickup.repository.DocksidePickupRepository
import com.es.CEdev.docksidepickup.model.DocksideStatus
import com.es.CEdev.docksidepickup.model.DocksideStatusRequest
import com.es.CEdev.docksidepickup.presentation.activities.DocksidePickupActivity
import com.es.CEdev.docksidepickup.presentation.dialog.DocksideQrCodeDialogFragment
import com.es.CEdev.docksidepickup.presentation.dialog.PhoneCallBranchDialog
import com.es.CEdev.docksidepickup.presentation.dockside.CheckInValidationFragment
import com.es.CEdev.docksidepickup.presentation.dockside.ExpressOrderFragment
import com.es.CEdev.docksidepickup.util.createDialIntent
import com.es.CEdev.enums.Region
import com.es.CEdev.utils.AppConfig
import com.es.CEdev.utils.AppUtils
import com.es.CEdev.utils.AppServiceLocator

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleObserver

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class DocksideStatusViewModel(
    private val context: Context,
    private val userController: UserController = AppServiceLocator.getInstance().getTokenService(context),
    private val ordersController: OrderRepository = AppServiceLocator.getInstance().getAccountService(context),
    private val docksideStatusRepository: DocksidePickupRepository = DocksidePickupRepository.createRepository(context)
) : ViewModel(), LifecycleObserver {

    /**
     * Set once a loaded status has card orders; nothing here resets it to false, and it is
     * replayed to ordersSubject with every branch notification.
     */
    private var hasOrders = false
    /**
     * Used as both the initial delay and the period in scheduledPolling, so the first reload runs
     * one minute after polling starts, not at once.
     */
    private val REFRESH_INTERVAL_MS = 60_000L
    /**
     * Keeps connectListener and the combined stream from stacking another interval in timer; it is
     * reset on pause and when a status comes back without orders.
     */
    private var isListeningForOrderChanges = false
    /**
     * Construction throws ClassCastException unless the context is a FragmentActivity; the dialog
     * methods show their fragments through this manager.
     */
    private val fragmentManager = (context as FragmentActivity).supportFragmentManager
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Current branch id; it stays empty until setBranchId accepts a valid one, so loadStatus
     * returns early until then.
     */
    private var branches = ""
    private val status = MutableLiveData<DocksideStatus>()
    private val exception = MutableLiveData<Throwable>()
    /**
     * Polling work goes here, apart from disposables, so ON_PAUSE can call clear() on the timer alone
     * and leave dialog and one-off load work in disposables untouched.
     */
    private val timer = io.reactivex.disposables.CompositeDisposable()
    /**
     * PublishSubject does not replay, so combineLatest in connectListener only emits after
     * notifyBranchId has pushed to both subjects since it subscribed.
     */
    private val branchSubject = io.reactivex.subjects.PublishSubject.create<String>()
    private val ordersSubject = io.reactivex.subjects.PublishSubject.create<Boolean>()

    fun getStatus() = status

    /**
     * Invalid ids and repeats of the current branch are ignored, so nothing is emitted for real
     * non-changes; calling with "-1", or with the same id twice, emits nothing the second time.
     */
    fun setBranchId(branchId: String) {
        if (isValidBranch(branchId) && branchId != branches) {
            branches = branchId
            notifyBranchId()

        }
    }

    /**
     * Treats both an empty string and "-1" as no branch selected.
     */
    private fun isValidBranch(branch: String) = branch.isNotEmpty() && branch != "-1"

    /**
     * The branch goes out first and the orders flag second, so combineLatest pairs the new branch
     * with the current flag.
     */
    private fun notifyBranchId() {
        branchSubject.onNext(branches)
        ordersSubject.onNext(hasOrders)
    }

    /**
     * Customer ids and email come from the cached customer info; the region code is only fetched
     * for the CE region, and every other region sends an empty string.
     */
    private fun buildStatusRequest(): DocksideStatusRequest {
        val customerIds = ordersController.toIntegerList(userController.cachedCustomerInfo?.accounts)
        val email = userController.cachedCustomerInfo.email
        val regionCode = if (AppConfig.REGION.equals(Region.CE.toString(), true)) {
            AppServiceLocator.getInstance().getTokenService(context).getRegionCode(true)
        } else ""
        return DocksideStatusRequest(branches, customerIds, regionCode, email)

    }

    fun savePreference(value: String?) {
        docksideStatusRepository.saveDriverId(context, value)
    }

    /**
     * The request is built inside fromCallable so reading cached user data runs on the io
     * scheduler along with the repository call; results come back on the main thread because they
     * set LiveData values directly.
     */
    fun loadStatus() {
        if (!isValidBranch(branches)) return
        disposables.add(
            Single.fromCallable(Callable {
                buildStatusRequest()
            }).flatMap { docksideStatusRepository.getDocksideStatus(it) }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ result -> onStatusLoaded(result) }, { error -> onStatusError(error) })
        )

    }

    private fun onStatusLoaded(result: DocksideStatus) {
        status.value = result
        // A status with orders turns on change polling; one without orders clears all pending
        // work, dialog subscriptions and timer included, and marks polling stopped so a later
        // status with orders can start it again.
        if (result.getStatusData().getDocksideCardOrders().isNotEmpty()) {
            hasOrders = true
            connectListener()
        } else {
            disposables.clear()
            timer.clear()
            isListeningForOrderChanges = false
        }
    }

    private fun onStatusError(error: Throwable) {
        exception.value = error
    }

    fun clearRequests() = disposables.clear()
    fun isSessionActive() = userController.isLoggedIn
    fun isEcommerceAccount(): Boolean = userController.isEcommerce()
    /**
     * When the check-in validation completes, pending subscriptions are cleared before the pickup
     * activity is started.
     */
    fun showPickupDialog() {
        CheckInValidationFragment.show(
            object : io.reactivex.CompletableObserver {
                override fun onSubscribe(disposable: io.reactivex.disposables.Disposable) {
                    disposables.add(disposable)
                }

                override fun onComplete() {
                    disposables.clear()
                    context.startActivity(DocksidePickupActivity.createIntent(context))
                }

                override fun onError(onError: Throwable) {
                }

            },
            fragmentManager!!)

    }

    fun showTicketDialog(orderId: String, ticketNumber: String) {
        DocksideQrCodeDialogFragment.factory.show(orderId, ticketNumber, fragmentManager)
    }

    /**
     * When the express order fragment reports the order ready, pending work is cleared and the
     * status reloaded so the card reflects the change; a false result leaves everything as it is.
     */
    fun checkOrderReady(orderId: String) {
        val listener = object : SingleObserver<Boolean> {
            override fun onSuccess(isReady: Boolean) {
                if (isReady) {
                    disposables.clear()
                    loadStatus()
                }
            }

            override fun onSubscribe(disposable: io.reactivex.disposables.Disposable) {
                disposables.add(disposable)
            }

            override fun onError(onError: Throwable) {
            }

        }
        ExpressOrderFragment.newInstance(orderId, false, listener, fragmentManager!!)

    }

    fun getBranchName() =
        AppServiceLocator.getInstance().getSessionManager().getDocksideNearestBranch(context)?.phone ?: ""

    /**
     * Does nothing without a fragment manager; the dial intent only starts after the confirmation
     * dialog completes, and dialog errors are logged to analytics.
     */
    fun dialPhone(phoneNumber: String) {
        fragmentManager?.let {
            PhoneCallBranchDialog.createDialog(phoneNumber, object : io.reactivex.CompletableObserver {
                override fun onSubscribe(disposableInstance: io.reactivex.disposables.Disposable) {
                    disposables.add(disposableInstance)
                }

                override fun onError(error: Throwable) {
                    AppServiceLocator.getInstance().getAnalyticsService(context)
                        .log(
                            "DocksidePickupFragment",
                            'e',
                            error.message,
                            true
                        )
                }

                override fun onComplete() {
                    context.startActivity(createDialIntent(phoneNumber))
                }
            }, context, it)
        }
    }

    fun openFaq() {
        AppUtils.openBrandedWebView(
            context,
            "https://static.example/web-root/FAQs/dockside_pickup.html",
            "dockside status card webview"
        )
    }

    /**
     * Stops only the polling; disposables holding dialog and one-off load work survive the pause.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun disconnectListener() {
        timer.clear()
        isListeningForOrderChanges = false
    }

    /**
     * Runs on resume and after each status with orders; only a logged-in e-commerce user who is
     * not already listening gets a new combined subscription. The closing notifyBranchId runs in
     * every case and pushes the current branch and flag so a fresh subscription can fire right
     * away.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun connectListener() {
        if (isSessionActive() && isEcommerceAccount()) {
            if (!isListeningForOrderChanges) {
                timer.add(Observable.combineLatest(branchSubject, ordersSubject, io.reactivex.functions.BiFunction<String, Boolean, Boolean> { branch, orders ->
                    isValidBranch(branch) && orders
                }).subscribe {
                    // Later emissions can repeat a valid pair, and this check stops them from
                    // starting a second interval.
                    if (it && !isListeningForOrderChanges) {
                        scheduledPolling()
                        isListeningForOrderChanges = true
                    }
                })
            }
        }
        notifyBranchId()
    }

    // Reloads the status on every interval tick; the requests are bound to the timer
    private fun scheduledPolling() {
        // Each tick adds a fresh reload subscription to timer beside the interval itself, and
        // their results go through onStatusLoaded, so an empty status clears timer and ends
        // polling on its own.
        timer.add(Observable.interval(REFRESH_INTERVAL_MS, REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe {
                timer.add(
                    Single.fromCallable(Callable {
                        buildStatusRequest()
                    }).flatMap { docksideStatusRepository.getDocksideStatus(it) }
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ result -> onStatusLoaded(result) }, { error -> onStatusError(error) })
                )
            })
    }

    companion object {
        /**
         * Builds the view model with every collaborator taken from its constructor defaults.
         */
        fun create(context: Context): DocksideStatusViewModel {
            return DocksideStatusViewModel(context)
        }
    }

}
