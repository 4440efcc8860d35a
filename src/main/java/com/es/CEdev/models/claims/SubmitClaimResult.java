/*
 * Parses the server's reply to a claim submission: a "data" object with claim number, status,
 * reject reason, approved amount, validation errors and per-part replacement details. @Expose only
 * affects parsing when Gson is built to exclude unmarked fields, and every field here is marked.
 * Both nested types are non-static inner classes.
 */
package com.es.CEdev.models.claims;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubmitClaimResult {
    @SerializedName("data")
    public SubmitClaimResultData data;

    public class SubmitClaimResultData {
        @SerializedName("claim_num")
        @Expose
        public String claimNumber;
        @SerializedName("claim_status")
        @Expose
        public String claimStatus;
        @SerializedName("reject_reason")
        @Expose
        public String rejectReason;
        @SerializedName("approved_amount")
        @Expose
        public Double approvedAmount;
        @SerializedName("validation_errors")
        @Expose
        public List<String> validationErrors;
        @SerializedName("parts")
        @Expose
        public List<SubmitClaimPartsResult> partsData;

        public class SubmitClaimPartsResult {
            @SerializedName("replacement_item_mpn")
            @Expose
            public String replacementItemMpn;
            @SerializedName("replacement_part_serial_num")
            @Expose
            public String replacementPartSerialNumber;
            @SerializedName("replacement_part_description")
            @Expose
            public String replacementPartDescription;
        }

        /**
         * The claim number line always appears, even as "null"; status, reject reason and approved
         * amount appear only when non-empty or nonzero, errors print via List.toString with no
         * trailing newline, and partsData is never included.
         */
        @Override
        public String toString() {
            String res = "Claim Number: " + claimNumber + "\n";
            if(claimStatus != null && !claimStatus.isEmpty())
                res += "Claim Status: " + claimStatus + "\n";
            if(rejectReason != null && !rejectReason.isEmpty())
                res += "Reject Reason: " + rejectReason + "\n";
            if(approvedAmount != null && approvedAmount != 0)
                res += "Approved Ammount: " + approvedAmount + "\n";
            if(validationErrors != null && !validationErrors.isEmpty()) {
                res += "Validation Errors: " + validationErrors;
            }
            return res;
        }
    }
}
