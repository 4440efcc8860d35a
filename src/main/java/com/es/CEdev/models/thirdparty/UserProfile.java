/*
 * Models the user profile parsed by Gson: accounts, name and email, role, permission flags,
 * password state, primary account, account regions and metadata, plus app-side fields with no
 * serialized name. It is Parcelable, and createFromParcel reads back exactly the sequence
 * writeToParcel writes, starting and ending with a list. Fields such as selectedAccount,
 * selectedAccountId, distributorSwitchOn, loading and visible are set by the app, and an instance
 * rebuilt from a parcel starts them from their initializers.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserProfile implements Parcelable {

	@Expose
	@SerializedName("accounts")
	public List<AccountInfo> accounts = new ArrayList<>();

	@Expose
	@SerializedName("email")
	public String email;

	@Expose
	@SerializedName("firstName")
	public String firstName;

	@Expose
	@SerializedName("lastName")
	public String lastName;

	@Expose
	@SerializedName("role")
	public UserRole role;

	/**
	 * The Boolean flags default to false so they read as false when the JSON omits them; an
	 * explicit JSON null still sets them to null.
	 */
	@Expose
	@SerializedName("can_view_price")
	public Boolean canViewPrice = false;

	@Expose
	@SerializedName("requires_approval")
	public String requiresApproval;

	@Expose
	@SerializedName("has_ecommerce_account")
	public Boolean hasEcommerceAccount = false;

	@Expose
	@SerializedName("has_branch_email")
	public Boolean hasBranchEmail = false;

	@Expose
	@SerializedName("has_password_changed")
	public Boolean hasPasswordChanged = false;

	@Expose
	@SerializedName("password_hash")
	public String passwordHash;

	@Expose
	@SerializedName("primary_account")
	public AccountSummary primaryAccount;

	@Expose
	@SerializedName("account_regions")
	public List<Region> accountRegions;

	/**
	 * Null until the app picks an account; it has no serialized name.
	 */
	@Nullable
	public AccountInfo selectedAccount = null;

	@Nullable
	public String selectedAccountId = null;

	@Expose
	@SerializedName("distributor_eligible")
	public boolean distributorEligible;

	/**
	 * App-side switch state kept beside distributorEligible, which comes from the JSON; a new
	 * instance starts with false.
	 */
	public boolean distributorSwitchOn;

	/**
	 * loading starts false and visible starts true on every new instance, including one built by
	 * createFromParcel.
	 */
	public boolean loading = false;

	public boolean visible = true;

	@Expose
	@SerializedName("pp_metadata_data")
	public ThirdPartyUserMetadata ppMetadata;

	public UserProfile() {}

	// Written in the same order as CREATOR reads them back
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeList tags each AccountInfo as a Parcelable, so AccountInfo's own writeToParcel
		// decides what is kept of each account.
		dest.writeList(accounts);
		dest.writeValue(email);
		dest.writeValue(firstName);
		dest.writeValue(lastName);
		dest.writeValue(role);
		dest.writeValue(canViewPrice);
		dest.writeValue(requiresApproval);
		dest.writeValue(hasEcommerceAccount);
		dest.writeValue(hasBranchEmail);
		dest.writeValue(hasPasswordChanged);
		dest.writeValue(passwordHash);
		dest.writeValue(primaryAccount);
		dest.writeList(accountRegions);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
		@Override
		public UserProfile createFromParcel(Parcel in) {
			UserProfile instance = new UserProfile();
			// readList appends into the accounts list the constructor already created empty, so
			// the result holds just the accounts from the parcel.
			in.readList(instance.accounts, (AccountInfo.class.getClassLoader()));
			instance.email = ((String) in.readValue((String.class.getClassLoader())));
			instance.firstName = ((String) in.readValue((String.class.getClassLoader())));
			instance.lastName = ((String) in.readValue((String.class.getClassLoader())));
			instance.role = ((UserRole) in.readValue((UserRole.class.getClassLoader())));
			instance.canViewPrice = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
			instance.requiresApproval = (String)in.readValue((String.class.getClassLoader()));
			instance.hasEcommerceAccount = (Boolean)in.readValue((Boolean.class.getClassLoader()));
			instance.hasBranchEmail = (Boolean)in.readValue((Boolean.class.getClassLoader()));
			instance.hasPasswordChanged = (Boolean)in.readValue((Boolean.class.getClassLoader()));
			instance.passwordHash = (String)in.readValue((String.class.getClassLoader()));
			instance.primaryAccount = (AccountSummary)in.readValue(AccountSummary.class.getClassLoader());
			// accountRegions has no initializer, so a list is created here before readList appends
			// the regions; readList needs a non-null list to fill.
			instance.accountRegions = new ArrayList<>();
			in.readList(instance.accountRegions, Region.class.getClassLoader());
			return instance;
		}

		@Override
		public UserProfile[] newArray(int size) {
			return (new UserProfile[size]);
		}
	};
}
