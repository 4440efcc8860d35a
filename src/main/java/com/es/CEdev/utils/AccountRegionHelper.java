/*
 * Shows and changes the account, ship-to and region that the signed-in user works under, using the
 * UserProfile cached by UserController. setAccountText and setDisplayName only fill TextViews from
 * a profile. switchRegion builds a single-choice dialog from buildAccountOptions and buildGreeting
 * and writes the pick back into the cached profile. Picking a region runs resolveRegion, which
 * reloads customer info for that region code and reacts to the first result or error on
 * UserController's subjects, calling hide on the menu service once that reply has been handled.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.models.common.AccountLabel;
import com.es.CEdev.models.thirdparty.AccountInfo;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.models.thirdparty.Region;
import com.es.CEdev.models.thirdparty.UserResponse;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.Subscription;

public class AccountRegionHelper {
    /**
     * Hold the handles from the latest resolveRegion call and are overwritten by each call; the
     * handlers themselves unsubscribe through their local array.
     */
    private static Subscription accountSubscription;
    private static Subscription regionSubscription;

    /**
     * With no real choice (exactly one account with at most one ship-to) it shows "Acct: " plus
     * the number, e.g. "Acct: 1234", and an empty account list shows the web-only string. Two or
     * more accounts, or one account with two or more ship-tos, first store resolveAccountId's
     * result in UserController and then show formatAccountLabel of selectedAccount, or of the
     * first account when none is selected.
     */
    public static void setAccountText(TextView accountText, UserProfile profile, Context context) {
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        boolean account_exists = false;
        boolean shipTo_exists = false;
        if (profile.accounts != null && profile.accounts.size() > 1) {
            account_exists = true;
        }
        if (profile.accounts != null) {
            if (profile.accounts.size() == 1) {
                if (profile.accounts.get(0).shipToIds.size() > 1) {
                    shipTo_exists = true;
                }
            }
        }

        if (!account_exists && !shipTo_exists) {
            accountText.setText(profile.accounts.size() > 0 ? "Acct: " + profile.accounts.get(0).accountNum : context.getResources().getString(R.string.user_information_web_only));
            accountText.setVisibility(View.VISIBLE);
        } else {
            userController.setAccountNumber(resolveAccountId(userController, context));
            accountText.setText(AppUtils.formatAccountLabel(context, (profile.selectedAccount != null ? profile.selectedAccount : profile.accounts.get(0))));
            accountText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a cancelable dialog with no item preselected (-1), listing the options from
     * buildAccountOptions under the title from buildGreeting; with no options nothing is shown.
     * The callback captures the same list, so the clicked position indexes the labels that were
     * displayed.
     */
    public static void switchRegion(final Activity activity, final UserController userController, final TextView accountText, final TextView regionText) {
        final List<AccountLabel> labels = buildAccountOptions(activity, userController);

        if (labels.size() > 0)
            new MaterialDialog.Builder(activity)
                    .title(buildGreeting(activity, userController))
                    .items(labels)
                    .cancelable(true)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            // Every pick first copies the label's account and ship-to into the
                            // cached profile and saves it, region picks included, before the
                            // branch below decides what else happens.
                            AccountLabel label = labels.get(position);
                            UserProfile profile = userController.getCachedCustomerInfo();
                            profile.selectedAccount = label.account;
                            profile.selectedAccountId = label.shipLabel;
                            userController.setCustomerInfo(profile);
                            // shipment is the Region that a region option carries; picking it
                            // calls show on the menu service and hands over to resolveRegion,
                            // which calls hide when its reply arrives.
                            if (label.shipment != null) {
                                AppServiceLocator.getInstance().getMenuService(activity).show(activity);
                                resolveRegion(activity, label.shipment, userController, accountText, regionText);
                            } else if (label.account != null) {
                                // An account pick updates the stored account number, puts the
                                // formatted account into regionText (not accountText) and emits
                                // true on tokenEvents.
                                userController.setAccountNumber(label.account.accountNum);
                                regionText.setText(AppUtils.formatAccountLabel(activity, label.account));
                                userController.tokenEvents.onNext(true);
                            }
                            return true;
                        }
                    })
                    .show();
    }

    /**
     * Region options come first, then account options. Regions are listed only when there are at
     * least two, leaving out the one whose name matches the session's current region ignoring
     * case. Accounts are listed under the same conditions setAccountText uses; each ship-to
     * becomes its own label with shipLabel set, and an account without ship-tos gets one label.
     * Example: regions [East, West] with West current and one account with ship-tos [s1, s2] give
     * [East, account/s1, account/s2].
     */
    private static List<AccountLabel> buildAccountOptions(Activity activity, UserController userController) {
        UserProfile profile = userController.getCachedCustomerInfo();
        boolean authMulti = false;
        boolean authSingle = false;
        boolean regionOptions = false;

        if (profile.accounts != null && profile.accounts.size() > 1)
            authMulti = true;
        if (profile.accounts != null && profile.accounts.size() == 1 && profile.accounts.get(0).shipToIds.size() > 1)
            authSingle = true;
        if (profile.accountRegions != null && profile.accountRegions.size() > 1)
            regionOptions = true;

        List<AccountLabel> labels = new ArrayList<>();
        if (regionOptions) {
            Region currentRegion = AppServiceLocator.getInstance().getSessionManager().getAccountRegion(activity);
            for (Region region : profile.accountRegions) {
                if (currentRegion == null || !region.regionName.equalsIgnoreCase(currentRegion.regionName))
                    labels.add(new AccountLabel(region));
            }
        }

        if (authMulti || authSingle) {
            for (AccountInfo account : profile.accounts) {
                if (account.shipToIds.size() > 0) {
                    for (String shipTo : account.shipToIds) {
                        AccountLabel label = new AccountLabel(account);
                        label.shipLabel = shipTo;
                        labels.add(label);
                    }
                } else labels.add(new AccountLabel(account));
            }
        }
        return labels;
    }

    /**
     * Prefers the company name of the selected account, else of the first account; when that name
     * is missing or empty it shows the session's region name, and hides the view when that is
     * missing too. A null profile or context leaves the view untouched.
     */
    public static void setDisplayName(TextView regionText, UserProfile profile, Context activity) {
        if (profile != null && activity != null) {
            AccountInfo account = null;
            if (profile.selectedAccount != null)
                account = profile.selectedAccount;
            else if (profile.accounts.size() > 0)
                account = profile.accounts.get(0);
            if (account != null && account.accountCompany != null && !account.accountCompany.isEmpty()) {
                regionText.setText(account.accountCompany);
                regionText.setVisibility(View.VISIBLE);
            } else {
                Region region = AppServiceLocator.getInstance().getSessionManager().getAccountRegion(activity);
                if (region != null && region.regionName != null) {
                    regionText.setText(region.regionName);
                    regionText.setVisibility(View.VISIBLE);
                } else regionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same three tests as buildAccountOptions so that the title fits the list. Several
     * accounts with several regions get the account-or-region text; no account choice gets the
     * region text, or an empty title when there are no regions either; every other case, such as
     * one account with several ship-tos, gets the account text.
     */
    private static String buildGreeting(Activity activity, UserController userController) {
        UserProfile profile = userController.getCachedCustomerInfo();
        boolean authMulti = false;
        boolean authSingle = false;
        boolean regionOptions = false;


        if (profile.accounts != null && profile.accounts.size() > 1)
            authMulti = true;
        if (profile.accounts != null && profile.accounts.size() == 1 && profile.accounts.get(0).shipToIds.size() > 1)
            authSingle = true;
        if (profile.accountRegions != null && profile.accountRegions.size() > 1)
            regionOptions = true;

        if (authMulti && regionOptions) {
            return activity.getResources().getString(R.string.greeting_pop_up_acct_or_reg);
        } else if (!authMulti && !authSingle) {
            if (regionOptions) {
                return activity.getResources().getString(R.string.greeting_pop_up_region);
            } else {
                return "";
            }
        } else {
            return activity.getResources().getString(R.string.greeting_pop_up_account);
        }
    }

    /**
     * Requests customer info for region.regionCode and reacts on the customerInfoLoaded and
     * customerInfoErrors subjects; every reply path ends with hide on the menu service, and for
     * region code CH10 only after the branch lookup below answers.
     */
    public static void resolveRegion(final Activity activity, final Region region, final UserController userController, final TextView accountText, final TextView regionText) {
        // Both handlers are attached before getCustomerInfo is called. The first emission of
        // either one unsubscribes both, so only a single load is handled.
        final Subscription[] customerSubscriptions = new Subscription[2];
        accountSubscription = customerSubscriptions[0] = userController.customerInfoLoaded.subscribe(new Action1<Object>() {
            @Override
            public void call(Object obj) {
                unsubscribeAll(customerSubscriptions);
                UserResponse response = (UserResponse) obj;
                UserProfile profile = response.data;
                // A changed password signs the user out. A profile with neither branch email nor
                // ecommerce account also signs out and shows the sign-in failure message through
                // the gift service. Only otherwise is the new profile stored, and the region check
                // below runs in all three cases.
                if (profile.hasPasswordChanged) {
                    userController.signOut("CALLED AFTER ECOMMERCE CUSTOMER CALL SWITCH REGION. PASSWORD CHANGED.");
                } else if (!profile.hasBranchEmail && !profile.hasEcommerceAccount) {
                    userController.signOut("CALLED AFTER ECOMMERCE CUSTOMER CALL SWITCH REGION. CUSTOMER INFORMATION WITH NO BRANCH EMAIL AND NO ECOMMERCE ACCOUNT.");
                    AppServiceLocator.getInstance().getGiftService(activity).showMessage(activity.getString(R.string.greeting_sign_in_failure));
                } else userController.setCustomerInfo(response.data);
                // The code match ignores case. For this one region a fixed branch id is requested
                // with the same two-handler pattern as the customer call, and only a success
                // stores the returned Branch.
                if (region != null && region.regionCode.equalsIgnoreCase("CH10")) {
                    final BranchInformationController branchController = AppServiceLocator.getInstance().getCartService(activity);
                    final Subscription[] branchSubscriptions = new Subscription[2];
                    branchSubscriptions[0] = branchController.branchDetailsSubject.subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object obj) {
                            unsubscribeAll(branchSubscriptions);
                            branchController.storeBranch((Branch) obj);
                            AppServiceLocator.getInstance().getMenuService(activity).hide();
                        }
                    });
                    branchSubscriptions[1] = branchController.branchDetailsErrorSubject.subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object obj) {
                            unsubscribeAll(branchSubscriptions);
                            AppServiceLocator.getInstance().getMenuService(activity).hide();
                        }
                    });
                    branchController.requestBranchDetails("5801");
                } else AppServiceLocator.getInstance().getMenuService(activity).hide();
            }
        });

        regionSubscription = customerSubscriptions[1] = userController.customerInfoErrors.subscribe(new Action1<Object>() {
            @Override
            public void call(Object error) {
                // The cast assumes the error subject emits Throwables; the message is logged under
                // "switchSelectedRegion" at level 'e'.
                unsubscribeAll(customerSubscriptions);
                AppServiceLocator.getInstance().getMenuService(activity).hide();
                AppServiceLocator.getInstance().getAnalyticsService(activity).log("switchSelectedRegion", 'e', ((Throwable) error).getMessage());
            }
        });
        userController.getCustomerInfo(false, region.regionCode);
    }

    /**
     * Null slots are skipped, so this can run while the array is only partly filled.
     */
    private static void unsubscribeAll(Subscription[] subscriptions) {
        for (Subscription subscription : subscriptions) {
            if (subscription != null)
                subscription.unsubscribe();
        }
    }

    /**
     * Preference order is the selected account, then the primary account, then the first account;
     * -1 means the profile is null or none of them exists. The two fallbacks also seed
     * selectedAccountId with that account's first ship-to through storeFirstItem.
     */
    private static int resolveAccountId(UserController userController, Context context) {
        int accountId = -1;
        UserProfile profile = userController.getCachedCustomerInfo();
        if (profile != null) {
            if (profile.selectedAccount != null)
                accountId = profile.selectedAccount.accountNum;
            else if (profile.primaryAccount != null) {
                storeFirstItem(profile.primaryAccount.shipToIds, context);
                accountId = profile.primaryAccount.accountNum;
            } else if (profile.accounts.size() > 0) {
                storeFirstItem(profile.accounts.get(0).shipToIds, context);
                accountId = profile.accounts.get(0).accountNum;
            }
        }
        return accountId;
    }

    /**
     * Writes only when selectedAccountId is null or empty, so an earlier choice survives; an empty
     * shipments list stores null. The profile is read again from the token service and saved back
     * with setCustomerInfo.
     */
    private static void storeFirstItem(List<String> shipments, Context context) {
        String primaryShipment = shipments.size() > 0 ? shipments.get(0) : null;
        UserProfile profile = AppServiceLocator.getInstance().getTokenService(context).getCachedCustomerInfo();
        if (profile.selectedAccountId == null || profile.selectedAccountId.isEmpty()) {
            profile.selectedAccountId = primaryShipment;
            AppServiceLocator.getInstance().getTokenService(context).setCustomerInfo(profile);
        }
    }
}
