/*
 * Checks on a background thread whether the user controller reports an e-commerce user. It posts
 * the result, or any error, to LiveData, and clear disposes any check still pending.
 */
package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.CEdev.controller.UserController
import com.es.CEdev.utils.AppServiceLocator
import java.util.concurrent.Callable

class UserStatusViewModel(
    context: Context,
    private val userController: UserController = AppServiceLocator.getInstance().getTokenService(context)
): ViewModel() {

    private val subscriptions: io.reactivex.disposables.CompositeDisposable = io.reactivex.disposables.CompositeDisposable()

    val loggedInLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val errorLiveData: MutableLiveData<Throwable> = MutableLiveData()

    /**
     * Each call starts a separate one-shot check, so repeated calls post one value each, whenever
     * each check finishes.
     */
    fun checkLoggedIn() {
        subscriptions.add(
            io.reactivex.Single.fromCallable(Callable { userController.isEcommerce })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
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
     * After dispose, later checkLoggedIn calls are disposed as soon as they are added and post
     * nothing.
     */
    fun clear() {
        subscriptions.dispose()
    }
}
