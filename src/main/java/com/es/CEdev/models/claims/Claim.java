/*
 * Holds one claim both as a Room table row and as the JSON shape exchanged through Gson, with each
 * @SerializedName giving the wire key. A local primary key is kept apart from the nullable server
 * id. The rest is grouped into detail objects and a parts list, each stored in its column through
 * ClaimConverters. Claim and every detail holder offer clone(), which copies only field
 * references, so a cloned Claim shares its detail objects and parts list with the source.
 */
package com.es.CEdev.models.claims;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.es.CEdev.models.converters.ClaimConverters;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Entity
public class Claim implements Serializable, Cloneable {
    @NonNull
    @PrimaryKey
    public Long idPrimaryKey;

    /**
     * Kept separate from idPrimaryKey; null for a Claim built in code and for JSON without an "id"
     * key.
     */
    @SerializedName("id")
    @Nullable
    public Integer claimId;

    /**
     * Unlike the other groups this one has no initializer, so it stays null until set or parsed,
     * and readers must check it before use.
     */
    @SerializedName("claim_details")
    @TypeConverters(ClaimConverters.class)
    public ClaimDetails claimDetails;

    /**
     * This group and the ones below start as empty instances, so a new Claim can be filled in
     * without null checks; they are inner classes, so each instance is bound to this Claim.
     */
    @SerializedName("service_details")
    @TypeConverters(ClaimConverters.class)
    public ClaimServiceDetails serviceDetails = new ClaimServiceDetails();

    @SerializedName("unit_details")
    @TypeConverters(ClaimConverters.class)
    public ClaimUnitDetails unitDetails = new ClaimUnitDetails();

    @SerializedName("general_details")
    @TypeConverters(ClaimConverters.class)
    public ClaimGeneralDetails generalDetails = new ClaimGeneralDetails();

    @SerializedName("customer_details")
    @TypeConverters(ClaimConverters.class)
    public ClaimCustomerDetails customerDetails = new ClaimCustomerDetails();

    @SerializedName("parts")
    @TypeConverters(ClaimConverters.class)
    public List<ClaimPartsDetails> partsDetailsList = new ArrayList<>();

    @SerializedName("furnace_details")
    @TypeConverters(ClaimConverters.class)
    public ClaimFurnaceDetails furnaceDetails = new ClaimFurnaceDetails();

    /**
     * super.clone() copies every field as-is, so setting generalDetails.comment on the copy also
     * changes the source; clone the nested objects separately when the copy must be independent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Claim claim =(Claim) super.clone();
        return claim;
    }
    /**
     * Static, so a parts row can be created without a Claim, unlike most groups here; quantities
     * and price are boxed and start null, so an unset value is null rather than zero.
     */
    @Entity
    public static class ClaimPartsDetails implements Serializable, Cloneable {

        @SerializedName("failed_item_mpn")
        public String failedItemMpn = "";

        @SerializedName("failed_part_quantity")
        public Integer failedQty;

        @SerializedName("failed_part_install_date")
        public String failedPartInstallDate;

        @SerializedName("failed_part_serial_num")
        public String failedSerialNumber = "";

        @SerializedName("replacement_item_mpn")
        public String replacementPartMpn = "";

        @SerializedName("replacement_part_price")
        public Double replacementPartPrice;

        @SerializedName("replacement_part_quantity")
        public Integer replacementPartQty;

        @SerializedName("replacement_part_invoice_num")
        public String replacementInvoiceNumber = "";

        @SerializedName("replacement_part_serial_num")
        public String replacementSerialNumber = "";

        @SerializedName("is_causal_part")
        public boolean isCausalPart;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Non-static inner class: outside Claim's initializer an instance is made as someClaim.new
     * ClaimGeneralDetails(), and Java serialization of one also writes its enclosing Claim.
     */
    @Entity
    public class ClaimGeneralDetails implements Serializable, Cloneable {
        @SerializedName("warranty_type")
        public String warrantyType = "";

        @SerializedName("state_tax_amount")
        public Double stateTaxAmount;

        @SerializedName("local_tax_amount")
        public Double localTaxAmount;

        @SerializedName("freight_amount")
        public Double freightAmount;

        @SerializedName("customer_complaint")
        public String customerComplaint = "";

        @SerializedName("application_type")
        public String applicationType = "";

        @SerializedName("num_labor_hours")
        public Integer laborHours;

        @SerializedName("comment")
        public String comment = "";

        @SerializedName("authorization_num")
        public String authorizationNumber = "";

        @SerializedName("agreement_no")
        public String agreementNumber = "";

        @SerializedName("refrigerant_weight_lbs")
        public Integer weight;

        @SerializedName("reference_num")
        public String referenceNumber = "";

        @SerializedName("hold_b")
        public boolean holdB;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    @Entity
    public class ClaimCustomerDetails implements Serializable, Cloneable {
        @SerializedName("account_username")
        public String accountUsername = "";

        /**
         * The only text field in this group without an empty-string default, so it is null on a
         * new instance.
         */
        @SerializedName("account_num")
        public String accountNumber;

        @SerializedName("first_name")
        public String firstName = "";

        @SerializedName("last_name")
        public String lastName = "";

        @SerializedName("company_name")
        public String companyName = "";

        /**
         * A shallow clone() of ClaimCustomerDetails shares this same address object.
         */
        @SerializedName("address")
        public ClaimCustomerAddress address = new ClaimCustomerAddress();

        @SerializedName("email_address")
        public String email = "";

        @SerializedName("phone_num")
        public String phone = "";

        @SerializedName("is_original_equipment_owner")
        public boolean isOriginalOwner;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    @Entity
    public class ClaimCustomerAddress implements Serializable, Cloneable {
        @SerializedName("address_1")
        public String address1 = "";

        @SerializedName("address_2")
        public String address2 = "";

        @SerializedName("address_3")
        public String address3 = "";

        @SerializedName("city")
        public String city = "";

        @SerializedName("region")
        public String region = "";

        @SerializedName("country")
        public String country = "";

        @SerializedName("postcode")
        public String zipcode = "";

        @SerializedName("phone")
        public String phone = "";

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    @Entity
    public class ClaimUnitDetails implements Serializable, Cloneable {
        @SerializedName("model_num")
        public String modelNumber = "";

        @SerializedName("serial_num")
        public String serialNumber = "";

        /**
         * Dates are plain unparsed strings; null, not empty, marks an unset date, so check for
         * null before formatting.
         */
        @SerializedName("install_date")
        public String installDate = null;

        @SerializedName("competitive_equipment")
        public boolean equipment;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    @Entity
    public class ClaimServiceDetails implements Serializable, Cloneable {
        @SerializedName("paid_with_credit_card")
        public boolean isPaidWithCreditCard;

        /**
         * Starts with a preset value instead of empty, so a Claim built in code carries a repair
         * category even if this is never set.
         */
        @SerializedName("repair_category")
        public String repairCategory = "no_doa_labor"; // Default Value

        @SerializedName("service_materials_amount")
        public Double serviceMaterials;

        @SerializedName("causal_part_defect_code")
        public String causalPartDefectCode = "";

        @SerializedName("num_travel_hours")
        public Integer travelHours;

        @SerializedName("service_request_date")
        public String serviceRequestDate = null;

        @SerializedName("num_diagnostic_hours")
        public Integer diagnosticHours;

        @SerializedName("service_complete_date")
        public String serviceCompleteDate = null;

        @SerializedName("service_explanation")
        public String serviceExplanation = "";

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    @Entity
    public static class ClaimDetails implements Serializable, Cloneable {
        @SerializedName("status")
        public String status = "";

        @SerializedName("reject_reason")
        public String rejectReason = "";

        @SerializedName("claim_num")
        public String claimNum = "";

        @SerializedName("approved_date")
        public String approveDate;

        @SerializedName("claim_date")
        public String claimDate;

        @SerializedName("approved_amount")
        public Double approvedAmount;

        @SerializedName("validation_errors")
        public List<String> validationErrors;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * The claim number line always comes first, printed as "null" when claimNum is null; each
         * later line appears only when its value is present, and approvedAmount is unboxed for the
         * != 0 test, so 0.0 is dropped like null. Example: claimNum "C1", status "open",
         * approvedAmount 0.0, no errors gives "Claim Number: C1\nClaim Status: open\n".
         */
        @Override
        public String toString() {
            String res = "Claim Number: " + claimNum + "\n";
            if(status != null && !status.isEmpty())
                res += "Claim Status: " + status + "\n";
            if(rejectReason != null && !rejectReason.isEmpty())
                res += "Reject Reason: " + rejectReason + "\n";
            if(approvedAmount != null && approvedAmount != 0)
                res += "Approved Amount: " + approvedAmount + "\n";
            if(validationErrors != null && !validationErrors.isEmpty()) {
                // List.toString formats the errors, e.g. "[a, b]", and this last line gets no
                // trailing newline.
                res += "Validation Errors: " + validationErrors;
            }
            return res;
        }
    }

    @Entity
    public class ClaimFurnaceDetails implements Serializable, Cloneable {
        @SerializedName("furnace_location")
        public String furnaceLocation;

        @SerializedName("furnace_orientation")
        public String furnaceOrientation;

        @SerializedName("furnace_fuel_type")
        public String furnaceFuelType;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
