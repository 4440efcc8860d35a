package com.es.CEdev.controller;

import android.content.Context;

import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.utils.AppServiceLocator;
import com.urbanairship.UAirship;

/**
 * Wraps the UAirship singleton. Registers channelListener once per instance in the constructor so
 * unread count changes reach unreadCountSubject.
 */
public class AirshipController {
    public rx.subjects.BehaviorSubject<Object> unreadCountSubject;

    private Logger logger;
    public UAirship airship;
    private Context context;

    private com.urbanairship.richpush.RichPushInbox.Listener channelListener = new com.urbanairship.richpush.RichPushInbox.Listener() {
        @Override
        public void a() {
            // Pushes the same value that getUnreadCount returns.
            int count = UAirship.a().r().g();
            unreadCountSubject.onNext(count);
        }
    };

    public AirshipController(Context context) {
        this.context = context;
        this.unreadCountSubject = rx.subjects.BehaviorSubject.f();
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);

        UAirship.a().r().a(this.channelListener);
    }

    public int getUnreadCount() {
        return UAirship.a().r().g();
    }

    /**
     * airship is a public field that the owner must assign. Until it is set, setNamedUser, addTag2
     * and removeTag2 do nothing, and the getters below throw NullPointerException.
     */
    private void setNamedUser(String user) {
        if ( airship != null && user != null  && !user.equals("")) {
            airship.p().a(user);
            logger.log("UAShipController",'v', user);
        }
    }

    /**
     * Goes through UAirship.a() rather than the airship field, so it runs even when airship is
     * null. Values are not checked for null or empty.
     */
    private void setAttribute(String tag, String val) {
        UAirship.a().q().y().a(tag, val).a();
        logger.log("UAShipController", 'v', "setTag(" + tag + ", " + val + ")");
    }

    public void addTag2(String tag){
        if ( airship != null && tag != null  && !tag.equals("") ) {
            airship.q().z().a(tag).a();
            logger.log("UAShipController",'v', "addTag("+tag+")");
        }
    }

    public void removeTag2(String tag){
        if ( airship != null && tag != null  && !tag.equals("") ) {
            airship.q().z().b(tag).a();
            logger.log("UAShipController",'v', "removeTag("+tag+")");
        }
    }

    /**
     * These tags are only applied once airship has been assigned.
     */
    public void setDefaultNotificationTags() {
        addTag2("allow_promotions");
        addTag2("allow_news");
        addTag2("allow_miscellaneous");
        addTag2("allow_rewards");
        addTag2("allow_training");
    }

    public void syncUserTags() {
        UserController controller = AppServiceLocator.getInstance().getTokenService(context);

        // The app id must be non-null and non-empty, because the a_b_tag line takes its last
        // character. For example, "ab12" gives "2", while an empty id makes substring(-1, 0)
        // throw.
        setNamedUser(controller.getAppId());
        setAttribute("region", controller.getRegionCode(false));
        // last character of the app id
        setAttribute("a_b_tag", controller.getAppId().substring(controller.getAppId().length() -1 , controller.getAppId().length()));
        setAttribute("user_type", controller.getUserType().name());
        setAttribute("job_role", controller.getJobRole());
        setAttribute("preferred_branch", AppServiceLocator.getInstance().getCartService(context).getPreferredBranch());

        UserProfile userProfile = AppServiceLocator.getInstance().getSessionManager().getUserProfile(context);
        // Sent as "false" when there is no user profile.
        setAttribute("branch_staff", userProfile != null && userProfile.hasBranchEmail ? "true" : "false");
    }

    public String getChannelId() {
        return airship.p().e();
    }

    public String getUserId() {
        return airship.q().A();
    }

    public String getAddress() {
        return airship.q().E();
    }
}
