/*
 * Job record that Gson fills from snake_case keys and that crosses Android Parcels field by field.
 * writeToParcel writes ten scalar fields as tagged values and then the stock ListItem list.
 * CREATOR reads them back in exactly that order into a Job made by the no-argument constructor.
 * The two sequences must stay aligned: adding or swapping a field on one side only shifts every
 * later read and breaks the casts.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.inventory.stock.ListItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Job implements Parcelable {

    @Expose
    @SerializedName("job_id")
    public Integer jobId;

    @Expose
    @SerializedName("list_id")
    public Integer listId;

    @Expose
    @SerializedName("job_name")
    public String jobName;

    @Expose
    @SerializedName("techs")
    public Integer techs;

    @Expose
    @SerializedName("hours")
    public Integer hours;

    @Expose
    @SerializedName("job_date")
    public String jobDate;

    @Expose
    @SerializedName("job_latitude")
    public String latitude;

    @Expose
    @SerializedName("job_longitude")
    public String longitude;

    @Expose
    @SerializedName("job_address")
    public String jobAddress;

    @Expose
    @SerializedName("notes")
    public String notes;

    @Expose
    @SerializedName("items")
    public List<ListItem> items;

    /**
     * Starts items as an empty list, so a JSON body without an items key, and readFromParcel,
     * which appends into this list, both see a non-null list.
     */
    public Job() {
        super();
        this.items = new ArrayList<>();
    }

    public Job(int jobId) {
        super();
        this.items = new ArrayList<>();
        // Every other field stays null apart from jobId and the empty items list.
        this.jobId = jobId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format; readFromParcel must read in the same sequence.
        dest.writeValue(jobId);
        dest.writeValue(listId);
        dest.writeValue(jobName);
        dest.writeValue(techs);
        dest.writeValue(hours);
        dest.writeValue(jobDate);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(jobAddress);
        dest.writeValue(notes);
        dest.writeList(items);
    }

    public static final Creator<Job> CREATOR = new Creator() {
        @SuppressWarnings({
                "unchecked"
        })
        public Job readFromParcel(Parcel in) {
            Job instance = new Job();
            // The class loader only matters for Parcelable or Serializable values, so String's
            // loader is enough for these boxed integers and strings. A null written by
            // writeToParcel reads back as null.
            instance.jobId = ((Integer) in.readValue((String.class.getClassLoader())));
            instance.listId = ((Integer) in.readValue((String.class.getClassLoader())));
            instance.jobName = ((String) in.readValue((String.class.getClassLoader())));
            instance.techs = ((Integer) in.readValue((String.class.getClassLoader())));
            instance.hours = ((Integer) in.readValue((String.class.getClassLoader())));
            instance.jobDate = ((String) in.readValue((String.class.getClassLoader())));
            instance.latitude = ((String) in.readValue((String.class.getClassLoader())));
            instance.longitude = ((String) in.readValue((String.class.getClassLoader())));
            instance.jobAddress = ((String) in.readValue((String.class.getClassLoader())));
            instance.notes = ((String) in.readValue((String.class.getClassLoader())));
            in.readList(instance.items, (ListItem.class.getClassLoader()));
            return instance;
        }

        public Job[] newTypedArray(int size) {
            return new Job[size];
        }

        @Override
        public Job createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTypedArray(size);
        }

    };

    @Override
    public String toString() {
        // jobId must be non-null here, otherwise this throws NullPointerException.
        return this.jobId.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
