package com.es.CEdev.models.auth;

/**
 * A signed-up account: where its confirmation code went, whether it is already confirmed, and
 * its user name.
 */
public class AccountResult {
    public String destination;
    public String deliveryMedium;
    public String attributeName;
    public boolean confirmed;
    public String accountName;

    public AccountResult(String destination, String deliveryMedium, String attributeName,
                         boolean confirmed, String accountName) {
        this.destination = destination;
        this.deliveryMedium = deliveryMedium;
        this.attributeName = attributeName;
        this.confirmed = confirmed;
        this.accountName = accountName;
    }
}
