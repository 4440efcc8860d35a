/*
 * Renders one dockside-pickup card in one of four layouts, chosen by the string resource id stored
 * in the model's headerTitle. The vehicle-section layout fills two text fields and subscribes to
 * their text changes, so every user edit is written straight back into the same
 * DocksidePickupModel instance. Two layouts show a button that opens PhoneCallBranchDialog and
 * then starts a dial intent for the branch number. The Rx subscriptions from both paths are added
 * to the shared disposables container. Each layout sets the visibility of every view, because a
 * recycled holder may still show views from its previous layout.
 */
package com.es.CEdev.docksidepickup.presentation.cards

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.es.Baker.R
import com.es.CEdev.customViews.InputText
import com.es.CEdev.docksidepickup.model.DocksidePickupModel
import com.es.CEdev.docksidepickup.presentation.dialog.PhoneCallBranchDialog
import com.es.CEdev.docksidepickup.util.createDialIntent
import com.es.CEdev.utils.AppServiceLocator
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.CompletableObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

/**
 * font is applied to every text view on each bind. firstText and secondText are shown as branch
 * day and hours, but only in the default layout and only when both are non-null.
 */
class DocksidePickupViewHolder(private val view: View,
                               private val font: Typeface,
                               private val firstText: String?,
                               private val secondText: String?): RecyclerView.ViewHolder(view) {

    private val notifyMissingOrderButton = view.findViewById<Button>(R.id.dockside_notify_missing_order_button)
    /**
     * Keeps the label from the layout so the vehicle-section case can restore it. Without it, a
     * holder recycled from the call-branch case would keep the call-branch text.
     */
    private val notifyMissingOrderButtonText: CharSequence = notifyMissingOrderButton.text
    private val headerTitle = view.findViewById<TextView>(R.id.dockside_header_title)
    private val vehicleTypeInputText = view.findViewById<InputText>(R.id.dockside_vehicle_type)
    private val vehicleLocationInputText = view.findViewById<InputText>(R.id.dockside_vehicle_location)
    private val branchDay = view.findViewById<TextView>(R.id.dockside_branch_day)
    private val branchHours = view.findViewById<TextView>(R.id.dockside_branch_hours)

    /**
     * Holds the text-change subscriptions made in bind and the dialog subscriptions made in
     * showCallBranchDialog.
     */
    val disposables: CompositeDisposable = CompositeDisposable()


    /**
     * Matches docksidePickupModel.headerTitle against three string resource ids, and any other
     * value falls to the branch order header. Example: headerTitle equal to the
     * choose-notification-type id shows only the header and hides the button, fields and hours.
     */
    fun bind(context: Activity, docksidePickupModel: DocksidePickupModel,
             branchId: String, branchName: String, phoneNumber: String) {

        this.applyTypefaces()
        when (docksidePickupModel.headerTitle) {
            R.string.dockside_pickup_vehicle_section_header_title -> {
                headerTitle.setText(R.string.dockside_pickup_vehicle_section_header_title)
                headerTitle.visibility = View.VISIBLE

                notifyMissingOrderButton.isClickable = true
                notifyMissingOrderButton.text = notifyMissingOrderButtonText
                notifyMissingOrderButton.setOnClickListener {
                    this.showCallBranchDialog(context, phoneNumber)
                }
                notifyMissingOrderButton.visibility = View.VISIBLE

                // If the model has no vehicle type, the value stored in the session is used and
                // written back into the model. A later bind of the same model then keeps that
                // value or the user's edit.
                val session = AppServiceLocator.getInstance().getSessionManager()
                val vehicleType = docksidePickupModel.vehicleType ?: session.getVehicleType(context)
                docksidePickupModel.vehicleType = vehicleType
                vehicleTypeInputText.inputEditText.setText(vehicleType)
                vehicleLocationInputText.inputEditText.setText(docksidePickupModel.vehicleLocation)
                // RxTextView emits the current text as soon as it is subscribed. Skipping that
                // emission means only later changes reach the model, not the value set just above.
                val vehicleTypeSubscription = RxTextView.textChangeEvents(vehicleTypeInputText.inputEditText)
                        .skipInitialValue()
                        .subscribe(VehicleTypeChangeConsumer(docksidePickupModel))
                vehicleTypeSubscription.addTo(disposables)
                val locationSubscription = RxTextView.textChangeEvents(vehicleLocationInputText.inputEditText)
                        .skipInitialValue()
                        .subscribe(VehicleLocationChangeConsumer(docksidePickupModel))
                locationSubscription.addTo(disposables)
                vehicleLocationInputText.visibility = View.VISIBLE
                vehicleTypeInputText.visibility = View.VISIBLE
                branchDay.visibility = View.GONE
                branchHours.visibility = View.GONE
            }
            R.string.dockside_pickup_choose_notification_type_header_title -> {
                headerTitle.setText(R.string.dockside_pickup_choose_notification_type_header_title)
                headerTitle.visibility = View.VISIBLE
                notifyMissingOrderButton.isClickable = false
                notifyMissingOrderButton.visibility = View.GONE
                vehicleLocationInputText.visibility = View.GONE
                vehicleTypeInputText.visibility = View.GONE
                branchDay.visibility = View.GONE
                branchHours.visibility = View.GONE
            }
            // The header is hidden, and the button is relabelled with the same resource id that
            // selected this case. Tapping the button still opens the call-branch dialog.
            R.string.dockside_pickup_check_in_not_allow_call_branch -> {
                headerTitle.visibility = View.GONE
                notifyMissingOrderButton.isClickable = true
                notifyMissingOrderButton.setText(R.string.dockside_pickup_check_in_not_allow_call_branch)
                notifyMissingOrderButton.setOnClickListener {
                    this.showCallBranchDialog(context, phoneNumber)
                }
                notifyMissingOrderButton.visibility = View.VISIBLE
                vehicleLocationInputText.visibility = View.GONE
                vehicleTypeInputText.visibility = View.GONE
                branchDay.visibility = View.GONE
                branchHours.visibility = View.GONE
            }
            else -> {
                // The format arguments are passed as branchName first and branchId second, and the
                // string resource must expect them in that order.
                val title = context.getString(R.string.dockside_pickup_choose_order_header_title, branchName, branchId)
                headerTitle.setText(title)
                headerTitle.visibility = View.VISIBLE
                notifyMissingOrderButton.isClickable = false
                notifyMissingOrderButton.visibility = View.GONE
                vehicleLocationInputText.visibility = View.GONE
                vehicleTypeInputText.visibility = View.GONE
                // show the branch hours only when check-in is not allowed and both texts are set
                if (!docksidePickupModel.isCheckInAllowed && firstText != null && secondText != null) {
                    branchDay.setText(firstText)
                    branchHours.setText(secondText)
                    branchDay.visibility = View.VISIBLE
                    branchHours.visibility = View.VISIBLE
                } else {
                    branchDay.visibility = View.GONE
                    branchHours.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Besides the font, both edit fields get IME_ACTION_DONE on every bind.
     */
    private fun applyTypefaces() {
        headerTitle.typeface = font
        notifyMissingOrderButton.typeface = font
        branchDay.typeface = font
        branchHours.typeface = font
        vehicleTypeInputText.inputEditText.typeface = font
        vehicleLocationInputText.inputEditText.typeface = font
        vehicleTypeInputText.inputEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        vehicleLocationInputText.inputEditText.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    private fun showCallBranchDialog(context: Activity, phoneNumber: String) {
        // Requires the Activity to be an AppCompatActivity, because the cast throws otherwise.
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        if (fragmentManager != null) {
            // The dial intent is started only when the dialog completes, using the same
            // phoneNumber. Errors from the dialog are ignored.
            PhoneCallBranchDialog.createDialog(phoneNumber, object: CompletableObserver {

                override fun onSubscribe(disposableInstance: Disposable) {
                    // The dialog's subscription joins the holder's disposables, together with the
                    // text-change subscriptions.
                    disposables.add(disposableInstance)
                }

                override fun onComplete() {
                    val dialIntent = createDialIntent(phoneNumber)
                    context.startActivity(dialIntent)
                }

                override fun onError(error: Throwable) {
                    // not relevant for this call back
                }

            }, context, fragmentManager)
        }
    }

    /**
     * Writes the full current text of the field into vehicleType on every change, so the model
     * always holds the latest content.
     */
    private class VehicleTypeChangeConsumer(private val docksidePickupModel: DocksidePickupModel): Consumer<TextViewTextChangeEvent> {
        override fun accept(event: TextViewTextChangeEvent) {
            docksidePickupModel.vehicleType = event.text().toString()
        }
    }

    private class VehicleLocationChangeConsumer(private val docksidePickupModel: DocksidePickupModel): Consumer<TextViewTextChangeEvent> {
        override fun accept(event: TextViewTextChangeEvent) {
            docksidePickupModel.vehicleLocation = event.text().toString()
        }
    }

}
