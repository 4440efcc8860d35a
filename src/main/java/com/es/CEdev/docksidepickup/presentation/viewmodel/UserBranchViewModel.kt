/*
 * Runs two Boolean checks from UserController on the IO scheduler and posts their results on the
 * main thread through LiveData. checkLoggedIn posts to updateResult and updateError, exposed as
 * updateResultData and updateErrorData. updateBranch posts the market-support result to
 * loggedInLiveData and errorLiveData, exposed as loggedInData and errors. Each subscription goes
 * into one CompositeDisposable that clear() disposes.
 */
package com.es.CEdev.docksidepickup.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.es.CEdev.controller.UserController
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.Single
import java.util.concurrent.Callable

/**
 * The context may be null and is passed unchanged to the service lookup and to isMarketSupported.
 */
class UserBranchViewModel(private val context: Context?,
                          private val userController: UserController =
                              AppServiceLocator.getInstance().getTokenService(context)) : ViewModel() {

    /**
     * After clear() disposes this container, any later check is disposed on add and posts nothing.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    private val loggedInLiveData = MutableLiveData<Boolean>()
    private val errorLiveData = MutableLiveData<Throwable>()
    private val updateResult = MutableLiveData<Boolean>()
    private val updateError = MutableLiveData<Throwable>()

    /**
     * Exposed as MutableLiveData, so observers are also able to write to it.
     */
    val loggedInData: MutableLiveData<Boolean>
        get() = loggedInLiveData

    val errors: MutableLiveData<Throwable>
        get() = errorLiveData

    val updateResultData: MutableLiveData<Boolean>
        get() = updateResult

    val updateErrorData: MutableLiveData<Throwable>
        get() = updateError

    fun checkLoggedIn() {
        disposables.add(
            Single.fromCallable(Callable {
                userController.isLoggedIn()
            })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    // The logged-in result lands in updateResult, not loggedInLiveData.
                    updateResult.postValue(it)
                }, {
                    updateError.postValue(it)
                })
        )
    }

    // allowed market
    fun updateBranch() {
        disposables.add(
            Single.fromCallable(Callable {
                userController.isMarketSupported(context)
            })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({
                    loggedInLiveData.postValue(it)
                }, {
                    errorLiveData.postValue(it)
                })
        )
    }

    /**
     * Disposing rather than clearing makes later checks on this instance post no results.
     */
    fun clear() = disposables.dispose()
}
