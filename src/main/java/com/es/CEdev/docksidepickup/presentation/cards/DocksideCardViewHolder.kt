/*
 * Builds the stack of Dockside pickup cards inside one list row and rebuilds it whenever a new
 * pickup status arrives. On construction it saves the promo title as a preference, subscribes to
 * status, branch-id and error LiveData, and shows a check-in card. `refresh` either asks the
 * branch view model for the nearest branch or falls back to the check-in card. A delivered branch
 * id is handed to the status view model, which loads a status. Each status emission clears
 * `cardContainer` and fills it with either one check-in card or one card per order.
 */
package com.es.CEdev.docksidepickup.presentation.cards

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.es.Baker.R
import com.es.CEdev.config.AppConfig
import com.es.CEdev.customViews.QuickResponseCodeView
import com.es.CEdev.docksidepickup.model.DocksideCardOrder
import com.es.CEdev.docksidepickup.model.DocksideStatus
import com.es.CEdev.docksidepickup.model.PickupPriority
import com.es.CEdev.docksidepickup.model.QueueStatus
import com.es.CEdev.docksidepickup.presentation.viewmodel.DocksideStatusViewModel
import com.es.CEdev.docksidepickup.presentation.viewmodel.NearestBranchViewModel
import com.es.CEdev.models.promo.GameData
import com.es.CEdev.utils.GlideImageLoader
import com.es.CEdev.utils.NightModeUtils
import com.es.CEdev.utils.RobotoTypefaces

/**
 * Shows the Dockside pickup cards, rebuilt at runtime from the status
 * observed on [DocksideStatusViewModel].
 */
class DocksideCardViewHolder(private  val rootView: View,
                             private  val lifecycleOwner: LifecycleOwner,
                             private  val activity: Activity,
                             private  val status: GameData?
                        ) : RecyclerView.ViewHolder(rootView) {

    private lateinit var cardContainer: LinearLayout
    /**
     * Status view model built from the activity; the init block also registers it as an observer
     * of the activity lifecycle.
     */
    private val viewModel = DocksideStatusViewModel.create(activity)
    private val queueViewModel = NearestBranchViewModel(activity, activity)
    private val inflater = LayoutInflater.from(activity)
    private val imageLoader = GlideImageLoader(activity)

    /**
     * Runs in order: save the title, attach observers, look up the container and add the first
     * check-in card, then register the lifecycle observer. `cardContainer` is only assigned in
     * `bindContainer`, so nothing that touches the container may run before it.
     */
    init {
        bindOrder()
        observeViewModel()
        bindContainer()
        (activity as AppCompatActivity).getLifecycle().addObserver(viewModel)
    }

    private fun bindOrder() {
        viewModel.savePreference(status?.title)
    }

    private fun observeViewModel() {
        // Null status emissions are ignored, so the cards on screen stay as they are.
        viewModel.getStatus().observe(lifecycleOwner, Observer { status: DocksideStatus? -> status?.let { renderStatus(it) } })
        // A non-null branch id starts a status load through `onMessage`; errors only reset the
        // branch view model.
        queueViewModel.branchIdLiveData.observe(lifecycleOwner, Observer { branchId: String? -> branchId?.let { onMessage(it) }})
        queueViewModel.errors.observe(lifecycleOwner, Observer { error: Throwable? -> error?.let { onError(it)}})
    }

    private fun bindContainer() {
        cardContainer = rootView.findViewById(R.id.dockside_card_group_container)
        addCheckInCard()
    }

    /**
     * Nearest-branch lookup happens only when the session is active and the account is an
     * ecommerce account. Otherwise the cards reset to a single check-in card, because nothing else
     * is observed to redraw them.
     */
    fun refresh() {
        if (viewModel.isSessionActive() && viewModel.isEcommerceAccount()) {
            queueViewModel.loadNearestBranch()
        } else {
            clearCards()
            addCheckInCard()
        }
    }

    /**
     * Clears the branch view model before passing the branch id on. The loaded status comes back
     * through the `getStatus` observer into `renderStatus`.
     */
    private fun onMessage(message : String) {
        queueViewModel.clear()
        viewModel.setBranchId(message)
        viewModel.loadStatus()
    }

    /**
     * The error is not shown; any cards already on screen stay as they were.
     */
    private fun onError(error : Throwable) {
        queueViewModel.clear()
    }

    private fun clearCards() {
        cardContainer.removeAllViews()
    }

    /**
     * Always clears first so repeated emissions don't stack cards. It clears view-model requests
     * only after the new cards are built.
     */
    private  fun renderStatus(docksideStatus: DocksideStatus) {
        clearCards()
        if (docksideStatus.hasOrders()) {
            addOrderCards(docksideStatus)
        } else {
            addCheckInCard()
        }
        viewModel.clearRequests()
    }

    /**
     * With no `GameData`, the layout's own title text stays and the image falls back to
     * `AppConfig.docksideLargeUrl`. With `GameData`, the image is picked by night mode.
     */
    private fun addCheckInCard() {
        val view = inflater.inflate(R.layout.dockside_check_in_card, null, false)
        cardContainer.addView(view)

        val text1 = view.findViewById<TextView>(R.id.dockside_text_one)
        text1.typeface = RobotoTypefaces.getBold(activity)
        if (status != null)
            text1.text = status.title

        val imageView = view.findViewById<ImageView>(R.id.dockside_image)
        val url = status?.pickImage(NightModeUtils.isNightMode(activity)) ?: AppConfig.docksideLargeUrl

        imageLoader.loadUrl(activity, url, imageView)

        val checkInButton = view.findViewById<Button>(R.id.btn_check_in)
        checkInButton.setOnClickListener { viewModel.showPickupDialog() }

        val cancelImage = view.findViewById<ImageView>(R.id.dockside_status_cancel_image)
        cancelImage.setOnClickListener { viewModel.openFaq() }
    }

    /**
     * Priority per order: if the queue's inactivity flag is true and the order isn't ready, it
     * gets an inactive card. A ready order gets a ready card even when the flag is set. Every
     * other order gets a status card.
     */
    private fun addOrderCards(docksideStatus: DocksideStatus) {
        for (order in docksideStatus.getStatusData().getDocksideCardOrders()) {
            if (docksideStatus.getStatusData().getQueueStatus()?.inactivityFlag == true
                && !order.docksideDetails.isReadyForLoading())
                addInactiveCard(order)
            else if (order.docksideDetails.isReadyForLoading())
                addReadyCard(order)
            else  {
                addStatusCard(order, docksideStatus.getStatusData().getQueueStatus());
            }
        }
    }

    /**
     * The QR code encodes the order id in white on the accent colour. A null ticket number is
     * passed to the dialog as an empty string.
     */
    private fun addReadyCard(order: DocksideCardOrder) {
        val view = inflater.inflate(R.layout.dockside_order_ready_card, null, false)
        cardContainer.addView(view)

        val text1 = view.findViewById<TextView>(R.id.dockside_status_text_one)
        text1.typeface = RobotoTypefaces.getBold(activity)

        val  text2 = view.findViewById<TextView>(R.id.dockside_status_text_two)
        text2.text = activity.resources.getString(R.string.dockside_pickup_order_status_ready, order.getReferenceNumber())

        val qrCode = view.findViewById<QuickResponseCodeView>(R.id.qr_code)
        qrCode.setQrCode(order.getOrderId(), activity, QuickResponseCodeView.DEFAULT_SIZE, Color.WHITE,
            activity.resources.getColor(R.color.contractor_color_accent))

        val button = view.findViewById<Button>(R.id.btn_ticket_pickup)
        button.text = activity.resources.getString(R.string.dockside_pickup_order_ready_button,
            order.docksideDetails.ticketNumber)

        button.setOnClickListener { viewModel.showTicketDialog(order.getOrderId(), order.docksideDetails.ticketNumber ?: "") }
    }

    /**
     * The call button reads the branch name at click time, not when the card is built.
     */
    private fun addInactiveCard(order: DocksideCardOrder) {
        val view = inflateCard(order, R.layout.dockside_inactivity_card)

        val button  = view.findViewById<Button>(R.id.btn_call_branch)
        button.setOnClickListener {
            val branch = viewModel.getBranchName()
            viewModel.dialPhone(branch)

        }

        bindCancel(view, order)
    }

    /**
     * A current status replaces the queue position rows. The position rows are filled only when a
     * queue status exists, the order has no current status and its queue position matches neither
     * the FIRST nor the SECOND priority value. Each row is then shown or hidden by
     * `hasPositionOne` and `hasPositionTwo`.
     */
    private fun addStatusCard(order: DocksideCardOrder, queueStatus : QueueStatus?) {
        val view = inflateCard(order, R.layout.dockside_status_card)

        if (order.hasCurrentStatus()) {
            bindQueueStatus(view, order)
        }
        if (queueStatus != null && !order.hasCurrentStatus()
            && !order.matchesQueuePosition(PickupPriority.FIRST.value)
            && !order.matchesQueuePosition(PickupPriority.SECOND.value)) {
            setStatusPosition(view, queueStatus.hasPositionOne(),
                R.id.dockside_status_position_one, R.string.dockside_status_position_one,
                queueStatus.positionOne)

            setStatusPosition(view, queueStatus.hasPositionTwo(),
                R.id.dockside_status_position_two, R.string.dockside_status_position_two,
                queueStatus.positionTwo)
        }

        if (order.isCashDue())
              showPaymentRequired(view)

        bindCancel(view, order)
    }

    /**
     * Shared by the inactive and status cards; tapping the cancel image triggers `checkOrderReady`
     * for that order's id.
     */
    private fun bindCancel(view : View, order: DocksideCardOrder) {
        val cancelImage = view.findViewById<ImageView>(R.id.dockside_status_cancel_image)
        cancelImage.setOnClickListener { viewModel.checkOrderReady(order.getOrderId()) }
    }

    /**
     * Adds the card to the container before filling it, so callers get a view that is already
     * attached. The title falls back to `dockside_status_default`, and the image falls back to
     * `AppConfig.docksideSmallUrl`.
     */
    private fun inflateCard(order: DocksideCardOrder, layout: Int) : View {
        val view = inflater.inflate(layout, null, false)
        cardContainer.addView(view)

        val text1 = view.findViewById<TextView>(R.id.dockside_status_text_one)
        val title = status?.title ?: activity.resources.getString(R.string.dockside_status_default)
        text1.text = activity.resources.getString(R.string.dockside_status, title)
        text1.typeface = RobotoTypefaces.getBold(activity)

        val imgView = view.findViewById<ImageView>(R.id.dockside_status_image)
        val url : String  = status?.imageSmall ?: AppConfig.docksideSmallUrl
        imageLoader.loadUrl(activity, url, imgView)

        val text2 = view.findViewById< TextView>(R.id.dockside_status_text_two)
        // The queue position is turned into a string before the ordinal suffix is added.
        text2.text = activity.resources.getString(R.string.dockside_status_position_in_queue,
            order.getReferenceNumber(),
            ordinalSuffix(order.docksideDetails.positionInQueue.toString()))

        return view
    }

    /**
     * Only ever makes the label visible; each card is freshly inflated, so it starts in its layout
     * default state.
     */
    private fun showPaymentRequired(view : View) {
        val paymentRequired = view.findViewById<TextView>(R.id.dockside_status_payment_required)
        paymentRequired.visibility = View.VISIBLE
        paymentRequired.typeface = RobotoTypefaces.getBold(activity)
    }

    /**
     * Used only when the order has a current status, so the status text takes the place of both
     * position rows.
     */
    private fun bindQueueStatus(view : View, order: DocksideCardOrder) {
      //hide the position views and show the dockside status instead
      val  call = view.findViewById<TextView>(R.id.dockside_status_position_one)
      call.visibility =  View.GONE

      val queue = view.findViewById<TextView>(R.id.dockside_status_position_two)
      queue.visibility = View.GONE

      val status = view.findViewById<TextView>(R.id.dockside_status)
      status.visibility = View.VISIBLE
      status.text = activity.resources.getString(R.string.dockside_status_value, order.docksideDetails.currentStatus)
      status.typeface = RobotoTypefaces.getBold(activity)
    }

    /**
     * When `visible` is false the row is removed from the layout and its text is left untouched.
     */
    private fun setStatusPosition(view: View, visible: Boolean, id: Int, stringId : Int, value : String ) {
        val statusPosition  = view.findViewById<TextView>(id)
        if (visible) {
            statusPosition.visibility = View.VISIBLE
            statusPosition.text = activity.resources.getString(stringId, value)
        } else
            statusPosition.visibility = View.GONE
    }

    /**
     * Compares the string form of the position with the string forms of the FIRST, SECOND and
     * THIRD priority values. Any other text gets "th".
     */
    private fun ordinalSuffix(text: String): String {
        if (text == PickupPriority.FIRST.value.toString())
            return "${text}st"
        if (text == PickupPriority.SECOND.value.toString())
            return "${text}nd"
        if (text == PickupPriority.THIRD.value.toString())
            return "${text}rd"
        return "${text}th"
    }
}
