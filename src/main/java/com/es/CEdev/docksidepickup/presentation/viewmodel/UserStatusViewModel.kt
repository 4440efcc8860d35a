package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.CEdev.controller.UserController
import com.es.CEdev.utils.AppServiceLocator
import java.util.concurrent.Callable

class UserStatusViewModel(
    context: Context,
    private val userController: UserController = AppServiceLocator.getInstance().getUserControllerInstance(context)
): ViewModel() {

    private val subscriptions: io.b.b.a_2 = io.b.b.a_2()

    val loggedInLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val errorLiveData: MutableLiveData<Throwable> = MutableLiveData()

    /**
     * The logged-in flag is userController.isEcommerce; a failure reading it goes to
     * errorLiveData.
     */
    fun checkLoggedIn() {
        subscriptions.a(
            io.b.p.b(Callable { userController.isEcommerce })
                .b(io.b.h.a_2.b())
                .a(io.b.a.b.a_2.a())
                .a(
                    { loggedIn ->
                        loggedInLiveData.postValue(loggedIn)
                    },
                    { error ->
                        errorLiveData.postValue(error)
                    }
                )
        )
    }

    /**
     * This is not called from onCleared, so the owner must call it to drop pending work.
     */
    fun clear() {
        subscriptions.a()
    }
}
