/*
 * Holds one step of an order's life cycle, with its display text and two flags for being the
 * current step and being completed. Gson fills it from JSON, and it is carried between components
 * as a Parcelable.
 */
package com.es.CEdev.models.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 
 * Object that stores information regarding a step in the order life cycle bar
 * 
 */
public class LifeCycleStep implements Parcelable {

	@SerializedName("display")
	@Expose
	public String displayName;
	
	@SerializedName("current")
	@Expose
	public Boolean current;
	
	@SerializedName("completed")
	@Expose
	public Boolean completed;

	@Override
	public int describeContents(){

		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags){

		out.writeValue(displayName);
		out.writeValue(current);
		out.writeValue(completed);
	}

	public static final Parcelable.Creator<LifeCycleStep> CREATOR = new Parcelable.Creator<LifeCycleStep>(){

		@SuppressWarnings({
				"unchecked"
		})
		public LifeCycleStep createFromParcel(Parcel in){

			// Reads the three values in the order writeToParcel wrote them; a Boolean written as
			// null comes back as null, not false.
			LifeCycleStep instance = new LifeCycleStep();
			instance.displayName = ((String) in.readValue((String.class.getClassLoader())));
			instance.current = ((Boolean) in.readValue((String.class.getClassLoader())));
			instance.completed = ((Boolean) in.readValue((String.class.getClassLoader())));

			return instance;
		}

		public LifeCycleStep[] newArray(int size){
			return(new LifeCycleStep[size]);
		}

	};

}
