/*
 * Builds a display label for either an account or a shipment region, chosen by which constructor
 * was used; toString renders it.
 */
package com.es.CEdev.models.common;

public class AccountLabel {

    public com.es.CEdev.models.thirdparty.AccountInfo account = null;
    public com.es.CEdev.models.thirdparty.Region shipment = null;
    public String shipLabel;

    public AccountLabel(com.es.CEdev.models.thirdparty.AccountInfo acct) {
        account = acct;
    }


    public AccountLabel(com.es.CEdev.models.thirdparty.Region shipment) {
        this.shipment = shipment;
    }


    @Override
    public String toString() {
        String result = "";
        // Account wins over shipment, and shipLabel is appended only with an account, e.g. number
        // 42 and label B give "Acct: 42 - Ship: B". With neither set the result is empty.
        if (account != null) {
            result = "Acct: " + String.valueOf(account.accountNum);
            if (shipLabel != null) {
                result += " - Ship: " + shipLabel;
            }
        } else if (shipment != null) {
            result = shipment.regionName;
        }
        return result;
    }
}
