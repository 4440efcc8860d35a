/*
 * Runs the dockside pickup screen. On creation it sets up the toolbar and drawer, puts the pickup
 * fragment in the body frame, and builds one order request from the cached customer, the stored
 * nearest branch and the saved date. It passes that request to a view model through a private
 * factory, then asks the view model to load orders. After the parent builds the options menu, the
 * cart entry is hidden and two help entries are shown. Each resume asks for this screen's popup.
 */
package com.es.CEdev.docksidepickup.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.es.Baker.R
import com.es.CEdev.activities.FeedbackActivity
import com.es.CEdev.api.ResponseListener
import com.es.CEdev.docksidepickup.model.DocksidePickUpGetRequest
import com.es.CEdev.docksidepickup.presentation.dockside.DocksidePickupFragment
import com.es.CEdev.docksidepickup.presentation.viewmodel.DocksidePickupViewModel
import com.es.CEdev.enums.Region
import com.es.CEdev.fragments3.MainActivity
import com.es.CEdev.models.branch.Branch
import com.es.CEdev.utils.AppConfig
import com.es.CEdev.utils.AppServiceLocator
import com.es.CEdev.utils.AppUtils
import java.util.Calendar

class DocksidePickupActivity: MainActivity(), ResponseListener {

    private lateinit var docksidePageViewModel: DocksidePickupViewModel
    private lateinit var docksidePickupFragment: DocksidePickupFragment

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Sets the parent's activity and toolbar fields before initToolbar and setupDrawer use the
        // toolbar.
        activity = this
        toolbar2 = findViewById(toolbarResId)

        initToolbar(toolbar2)
        setupDrawer(true)
        val serviceLocator = AppServiceLocator.getInstance()
        val sessionManager = serviceLocator.sessionManager
        val docksideTitle = sessionManager.getDocksideTitle(this)
        // Uses a fixed title when the session has no stored dockside title.
        setToolbarTitle(docksideTitle ?: "Dockside Pickup")
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        docksidePickupFragment = DocksidePickupFragment.newInstance()
        // The fragment is added under the tag "DocksidePickupFragment" in the frame_body
        // container.
        replaceFragment(fragmentTransaction, docksidePickupFragment, true,
            "DocksidePickupFragment", R.id.frame_body)

        //Build get request
        val customer = serviceLocator.getTokenService(this).cachedCustomerInfo
        // With no cached customer, the email becomes an empty string and the account list becomes
        // empty, so the request is still built.
        val emailAddress = customer?.email ?: ""
        val customerIds = serviceLocator.getAccountService(this).toIntegerList(customer?.accounts
            ?: emptyList())
        val branch = sessionManager.getDocksideNearestBranch(this)
        val savedDate = AppUtils.getSavedDate(this)
        // Moves the saved date by -1 on Calendar.MONTH and formats it with a millisecond pattern
        // that ends in a literal Z.
        val formattedDate = AppUtils.formatShiftedDate(savedDate, Calendar.MONTH, -1, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

        // A region code is requested only when the current region name contains the CE region
        // name, ignoring case. Otherwise the request carries null.
        val regionCode = if (AppConfig.currentRegion.contains(Region.CE.toString(), ignoreCase = true))
            serviceLocator.getTokenService(this).getRegionCode(true)
        else null

        // A missing branch gives an empty branch id, and the branch itself goes to the factory as
        // null.
        val getRequest = DocksidePickUpGetRequest(branch?.branchId ?: "",
            emailAddress, customerIds, 20, formattedDate, regionCode)
        val factory = ViewModelFactory(this, getRequest, branch)
        // The factory is used only when this activity has no DocksidePickupViewModel yet.
        // loadOrders still runs on every onCreate, including when an existing view model is
        // reused.
        docksidePageViewModel = ViewModelProviders.of(this, factory).get(DocksidePickupViewModel::class.java)
            docksidePageViewModel.loadOrders()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        super.onCreateOptionsMenu(menu)
        // onDone runs after the parent's menu setup so its changes to the cart and help items are
        // applied last. Returning true keeps the menu shown.
        onDone()
        return true
    }

    fun onDone() {

        showCart = false
        cartItem.isVisible = false

        showFaq = true
        faqItem.isVisible = true
        // The feedback screen is started from baseContext with FLAG_ACTIVITY_NEW_TASK. The
        // listener returns false, so the click is not marked as consumed.
        faqItem.setOnMenuItemClickListener {
            val intent = Intent(baseContext, FeedbackActivity::class.java)
            intent.putExtra("pageComingFromName", "Dockside Pickup")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            return@setOnMenuItemClickListener false
        }

        showDockFaq = true
        dockFaqItem.isVisible = true
        dockFaqItem.setOnMenuItemClickListener {
            // Opens the dockside FAQ page in the branded web view, using the activity field set in
            // onCreate.
            AppUtils.openBrandedWebView(activity, "https://help.example/FAQs/dockside_pickup.html",
                "dockside pickup")
            return@setOnMenuItemClickListener false
        }
    }

    public override fun onResume() {

        super.onResume()
        // Runs on every resume, not only the first, so the popup request repeats each time the
        // screen returns to the foreground.
        AppUtils.presentPopup(this, "dockside pickup")
    }

    override fun getToolbarResId(): Int =
        R.id.default_toolbar

    /**
     * Sign-in changes, colour resolution and response failures are ignored on this screen.
     */
    override fun onSignInStateChanged(signedIn: Boolean?) {}

    override fun resolveColor(skyLanding: String?) {}

    override fun onFailure(msgCde: String?) {}

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, DocksidePickupActivity::class.java)
        }
    }

    /**
     * Lets the view model receive the activity, the prebuilt request and a nullable branch through
     * its constructor.
     */
    private class ViewModelFactory(
        private val activity: MainActivity,
        private val getRequest: DocksidePickUpGetRequest,
        private val branch: Branch?
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * Always builds a DocksidePickupViewModel whatever modelClass asks for. The unchecked cast
         * holds only because this factory is used solely with that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DocksidePickupViewModel(activity,
            getRequest, branch) as T
    }

}
