/*
 * Base for fragments added without a container view that run a check and report it through a
 * CompletableObserver. The Factory adds the fragment under a tag, replacing any fragment already
 * using that tag, then sets the observer and whether pausing removes it. Subclasses use
 * loadingHandler, validationObserver and disposables. onPause hides the loading popup and, by
 * default, removes the fragment; onDestroy clears the disposables.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.es.CEdev.controller.EntitlementWaitingPopup
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.CompletableObserver
import io.reactivex.disposables.CompositeDisposable

open class ValidationFragment : androidx.fragment.app.Fragment() {

    companion object {
        val factory = Factory()
        class Factory {
            fun attach(
                fragment: ValidationFragment, validationObserver: CompletableObserver, fragmentManager: FragmentManager, tag: String, dismissOnPause: Boolean = true
            ): ValidationFragment {
                // commit() only schedules the transaction, so the fragment's lifecycle callbacks
                // run after validationObserver and dismissOnPause below are set.
                fragment.showFragment(fragmentManager, tag)
                fragment.validationObserver = validationObserver
                fragment.setDismissOnPause(dismissOnPause)

                return fragment
            }
        }
    }


    /**
     * The popup comes from the service locator on first use, with whatever activity the fragment
     * has at that moment.
     */
    private val loadingHandlerLazy: Lazy<EntitlementWaitingPopup> = lazy { AppServiceLocator.getInstance().getMenuService(activity as Activity?) }
    // The fragment itself serves as the lifecycle owner for observed data.
    private val fragmentViewLifecycleOwnerLazy: Lazy<LifecycleOwner> = lazy { this }
    protected val loadingHandler: EntitlementWaitingPopup
        get() = loadingHandlerLazy.value
    protected val fragmentViewLifecycleOwner: LifecycleOwner
        get() = fragmentViewLifecycleOwnerLazy.value
    protected fun setDismissOnPause(dismissOnPause: Boolean) {
        this.dismissOnPause = dismissOnPause
    }
    protected var validationObserver: CompletableObserver? = null
    private var dismissOnPause: Boolean = true
    protected val disposables = CompositeDisposable()

    protected open fun showFragment(fragmentManager: FragmentManager, tag: String) {
        val fragment = fragmentManager.findFragmentByTag(tag)
        // Any fragment already under this tag is removed in its own commit before this instance is
        // added, so at most one stays registered.
        if (fragment != null) fragmentManager.beginTransaction().remove(fragment).commit()

        fragmentManager.beginTransaction()
            .add(this, tag)
            .commit()
    }

    fun removeFragment() {
        val manager: FragmentManager = fragmentManager ?: return
        // Falls back to this instance when no fragment is registered under its tag.
        val fragment: androidx.fragment.app.Fragment = fragmentManager?.findFragmentByTag(tag) ?: this
        manager.beginTransaction().remove(fragment).commit()
    }

    override fun onPause() {
        super.onPause()
        // The popup is hidden on every pause, whether or not the fragment is removed.
        loadingHandler.hide(activity as Activity?)
        if (this.dismissOnPause) this.removeFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes every subscription but leaves the CompositeDisposable usable.
        this.disposables.clear()
    }

}
