/*
 * Bridges the app to the Airship push SDK: it republishes the inbox unread count as an Rx stream
 * and pushes the signed-in user's identity, tags and attributes to the SDK. The constructor
 * subscribes to inbox updates through UAirship.shared(), so the SDK must already be set up when
 * this object is built. Tag and named-user calls go through the public airship field, while
 * attributes and the unread count go through UAirship.shared(). syncUserTags pulls its values from
 * the token, cart and session services found through AppServiceLocator.
 */
package com.es.CEdev.controller;

import android.content.Context;

import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.utils.AppServiceLocator;
import com.urbanairship.UAirship;

public class AirshipController {
    /**
     * BehaviorSubject hands each new subscriber the latest count, but it holds nothing until the
     * first inbox update, so a subscriber that needs a value at once should also call
     * getUnreadCount.
     */
    public rx.subjects.BehaviorSubject<Object> unreadCountSubject;

    private Logger logger;
    public UAirship airship;
    private Context context;

    /**
     * Reads the count from UAirship.shared() and not from the airship field, so it runs even while
     * that field is still null.
     */
    private com.urbanairship.richpush.RichPushInbox.Listener channelListener = new com.urbanairship.richpush.RichPushInbox.Listener() {
        @Override
        public void onInboxUpdated() {
            int count = UAirship.shared().getInbox().getUnreadCount();
            unreadCountSubject.onNext(count);
        }
    };

    public AirshipController(Context context) {
        this.context = context;
        this.unreadCountSubject = rx.subjects.BehaviorSubject.create();
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);

        // Registering in the constructor means every instance adds its own listener, and each
        // listener feeds that instance's subject.
        UAirship.shared().getInbox().addListener(this.channelListener);
    }

    /**
     * Asks the SDK on each call and does not read the subject.
     */
    public int getUnreadCount() {
        return UAirship.shared().getInbox().getUnreadCount();
    }

    /**
     * airship is a public field that the owner must assign. Until it is set, setNamedUser, addTag
     * and removeTag do nothing, and the getters below throw NullPointerException.
     */
    private void setNamedUser(String user) {
        if ( airship != null && user != null  && !user.equals("")) {
            airship.getNamedUser().setId(user);
            logger.log("UAShipController",'v', user);
        }
    }

    /**
     * Goes through UAirship.shared() rather than the airship field, so it runs even when airship is
     * null. Values are not checked for null or empty.
     */
    private void setAttribute(String tag, String val) {
        UAirship.shared().getPushManager().editAttributes().setAttribute(tag, val).apply();
        logger.log("UAShipController", 'v', "setTag(" + tag + ", " + val + ")");
    }

    public void addTag(String tag){
        if ( airship != null && tag != null  && !tag.equals("") ) {
            airship.getPushManager().editTags().addTag(tag).apply();
            logger.log("UAShipController",'v', "addTag("+tag+")");
        }
    }

    public void removeTag(String tag){
        if ( airship != null && tag != null  && !tag.equals("") ) {
            airship.getPushManager().editTags().removeTag(tag).apply();
            logger.log("UAShipController",'v', "removeTag("+tag+")");
        }
    }

    /**
     * Each addTag call is skipped while airship is null, so calling this before the field is
     * assigned adds no tags.
     */
    public void setDefaultNotificationTags() {
        addTag("allow_promotions");
        addTag("allow_news");
        addTag("allow_miscellaneous");
        addTag("allow_rewards");
        addTag("allow_training");
    }

    /**
     * getAppId must return a non-empty string here: the substring for a_b_tag throws on an empty
     * or null id, even though setNamedUser would skip them. For example, the id "abc7" gives
     * a_b_tag "7".
     */
    public void syncUserTags() {
        UserController controller = AppServiceLocator.getInstance().getTokenService(context);

        setNamedUser(controller.getAppId());
        // getRegionCode is called with false; what the flag selects is decided in UserController.
        setAttribute("region", controller.getRegionCode(false));
        // last character of the app id
        setAttribute("a_b_tag", controller.getAppId().substring(controller.getAppId().length() -1 , controller.getAppId().length()));
        setAttribute("user_type", controller.getUserType().name());
        setAttribute("job_role", controller.getJobRole());
        setAttribute("preferred_branch", AppServiceLocator.getInstance().getCartService(context).getSavedBranchId());

        UserProfile userProfile = AppServiceLocator.getInstance().getSessionManager().getCustomerInfo(context);
        // Sends the string "false" when there is no profile as well as when hasBranchEmail is
        // false.
        setAttribute("branch_staff", userProfile != null && userProfile.hasBranchEmail ? "true" : "false");
    }

    /**
     * Returns the named-user id that setNamedUser stores.
     */
    public String getChannelId() {
        return airship.getNamedUser().getId();
    }

    /**
     * Returns the push channel id.
     */
    public String getUserId() {
        return airship.getPushManager().getChannelId();
    }

    /**
     * Returns the push registration token.
     */
    public String getAddress() {
        return airship.getPushManager().getRegistrationToken();
    }
}
