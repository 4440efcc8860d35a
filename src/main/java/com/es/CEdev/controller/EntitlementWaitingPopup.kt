/*
 * Shows and hides a waiting state for entitlement checks by toggling a loader on the current
 * activity and emitting the new state on stateSubject. show() records the activity, hides the soft
 * keyboard and turns the loader on. hide() emits false and turns the loader off, using the
 * recorded activity when no argument is given. register() only records an activity so that a later
 * argument-less hide() targets it.
 */
package com.es.CEdev.controller

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.es.Baker.R
import com.es.CEdev.activities.OnboardActivity
import com.es.CEdev.fragments3.MainActivity
import com.es.CEdev.fragments3.BaseSearchActivity
import rx.subjects.PublishSubject

class EntitlementWaitingPopup(context: Activity) {

    private val title = context.getString(R.string.entitlement_pop_up_waiting_for_title)
    private val text = context.resources.getString(R.string.entitlement_pop_up_waiting_for_text)
    private var showing: Boolean = false
    private var activity: Activity? = null

    /**
     * A PublishSubject delivers only to current subscribers and replays nothing, so a late
     * subscriber must read isShowing for the present state.
     */
    val stateSubject = PublishSubject.create<Boolean>()

    val isShowing: Boolean get() = showing

    fun show(activity: Activity?) {
        this.activity = activity
        // The emission comes before showing is set, so a subscriber that reads isShowing
        // synchronously from this emission still sees the previous value.
        stateSubject.onNext(true)
        showing = true
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager //Hides keyboard
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)

        // Only these three activity types get the loader, and any other activity gets just the
        // emission and the keyboard hide.
        if (activity is MainActivity) {
            activity.setLoaderVisible(true)
        } else if (activity is BaseSearchActivity) {
            activity.setLoaderVisible(true)
        }else if (activity is OnboardActivity) {
            activity.setLoaderVisible(true)
        }
    }

    /**
     * Generates a no-argument overload for Java callers that falls back to the activity stored by
     * show() or register().
     */
    @JvmOverloads
    fun hide(activity: Activity? = this.activity) {
        stateSubject.onNext(false)
        showing = false
            if (activity is MainActivity) {
            activity.setLoaderVisible(false)
        } else if (activity is BaseSearchActivity) {
            activity.setLoaderVisible(false)
        } else if (activity is OnboardActivity) {
            activity.setLoaderVisible(false)
        }
    }

    /**
     * Makes a later hide() without an argument clear this screen, without showing anything.
     */
    fun register(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Only hides, using the stored activity.
     */
    fun showCurrent() {
        hide()
    }
}
