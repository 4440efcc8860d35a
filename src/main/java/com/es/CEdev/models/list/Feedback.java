/*
 * Holds the fields of one feedback entry, mapped to JSON keys by Gson and passed between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel move all ten fields in
 * one fixed order. clear blanks six of the fields, and isComplete checks the email and the comment
 * length.
 */
package com.es.CEdev.models.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.utils.AppUtils;
import com.google.gson.annotations.SerializedName;

/**
 *
 * Class used to store feedback information
 *
 */
public class Feedback implements Parcelable {

	@SerializedName("email_address")
	public String email;
	
	@SerializedName("phone_num")
	public String phone;
	
	@SerializedName("comment")
	public String comment;
	
	@SerializedName("employee_name")
	public String employeeName;
	
	@SerializedName("is_item_issue")
	public Boolean itemIssue;
	
	@SerializedName("rating")
	public Float rating;

	@SerializedName("branch_num")
	public String branchNum;

	@SerializedName("po_num")
	public String poNum;

	@SerializedName("order_num")
	public String orderNum;

	@SerializedName("order_date")
	public String orderDate;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags){

		// writeValue stores a type tag before each value, so null fields survive the round trip;
		// createFromParcel must read the fields back in exactly this order.
		out.writeValue(email);
		out.writeValue(phone);
		out.writeValue(comment);
		out.writeValue(employeeName);
		out.writeValue(itemIssue);
		out.writeValue(rating);
		out.writeValue(branchNum);
		out.writeValue(poNum);
		out.writeValue(orderNum);
		out.writeValue(orderDate);

	}

	public static final Parcelable.Creator<Feedback> CREATOR = new Parcelable.Creator<Feedback>(){

		@SuppressWarnings({
				"unchecked"
		})
		public Feedback createFromParcel(Parcel in){

			Feedback instance = new Feedback();
			instance.email = ((String) in.readValue((String.class.getClassLoader())));
			instance.phone = ((String) in.readValue((String.class.getClassLoader())));
			instance.comment = ((String) in.readValue((String.class.getClassLoader())));
			instance.employeeName = ((String) in.readValue((String.class.getClassLoader())));
			instance.itemIssue = ((Boolean) in.readValue((String.class.getClassLoader())));
			instance.rating = ((Float) in.readValue((String.class.getClassLoader())));
			instance.branchNum = ((String) in.readValue((String.class.getClassLoader())));
			instance.poNum = ((String) in.readValue((String.class.getClassLoader())));
			instance.orderNum = ((String) in.readValue((String.class.getClassLoader())));
			instance.orderDate = ((String) in.readValue((String.class.getClassLoader())));

			return instance;
		}

		public Feedback[] newArray(int size){
			return(new Feedback[size]);
		}

	};
	
	/**
	 * Sets email, employeeName, comment and phone to empty strings, rating to 0 and itemIssue to
	 * false; branchNum, poNum, orderNum and orderDate keep their values.
	 */
	public void clear(){
		
		this.email = "";
		this.employeeName = "";
		this.comment = "";
		this.phone = "";
		this.rating = 0.0f;
		this.itemIssue = false;
		
	}
	
	public boolean isComplete(){
		
		if(!AppUtils.isValidEmail(email))	return false;
		// A comment needs at least four characters: "Good" (length 4) passes, while "ok!" (length
		// 3) fails.
		if(comment.length() <= 3)	return false;
		
		return true;
	}
}
