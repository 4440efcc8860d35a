/*
 * Turns the order repository's streams into LiveData for the UI. loadOrder subscribes to the
 * repository's order and error subjects and then asks it to fetch, so results land in orderResult
 * and failures in errors. Subscriptions are dropped before each new load and when the ViewModel is
 * cleared.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.CEdev.controller.OrderRepository
import com.es.CEdev.models.list.Order
import com.es.CEdev.utils.AppServiceLocator
import rx.Subscription

class OrderViewModel(context: Context, private val ordersController: OrderRepository =     AppServiceLocator.getInstance().getAccountService(context)) : ViewModel() {

    private var orderSubscription: Subscription? = null
    private var errorSubscription: Subscription? = null
    val orderResult: MutableLiveData<Order> = MutableLiveData()
    val errors : MutableLiveData<Throwable> = MutableLiveData()

    fun loadOrder(orderId: String, forceRefresh: Boolean){
        // Dropping earlier subscriptions stops repeated loads from posting each value more than
        // once.
        cancelSubscriptions()
        orderSubscription = ordersController.orderSubject.subscribe(
            { order -> orderResult.postValue(order) },
            { error -> errors.postValue(error) }
        )
        // Both the emitted errors and a failure of the error stream itself end up in errors
        errorSubscription = ordersController.orderErrorSubject.subscribe(
            { error -> errors.postValue(error) },
            { error -> errors.postValue(error) }
        )

        // Subscriptions are made before the fetch starts, so its results already have a listener.
        ordersController.getOrder(orderId, forceRefresh)
    }

    fun cancelSubscriptions(){
        // Both stay null until the first loadOrder, hence the null-checks.
        orderSubscription?.unsubscribe()
        errorSubscription?.unsubscribe()
    }

    override fun onCleared() {
        cancelSubscriptions()
        super.onCleared()
    }

}
