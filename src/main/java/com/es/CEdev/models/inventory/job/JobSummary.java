/*
 * Short job summary of an id, a name and a quantity. Gson fills it, and it crosses Parcels as
 * three tagged values that are written and read in the same order: id, name, qty.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobSummary implements Parcelable {

    @Expose
    @SerializedName("job_id")
    public Integer jobId;

    @Expose
    @SerializedName("job_name")
    public String jobName;

    @Expose
    @SerializedName("qty")
    public Integer qty;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with readFromParcel, which reads by position.
        dest.writeValue(jobId);
        dest.writeValue(jobName);
        dest.writeValue(qty);
    }

    public static final Creator<JobSummary> CREATOR = new Creator() {
        public JobSummary readFromParcel(Parcel in) {
            JobSummary instance = new JobSummary();
            // String's loader is enough here because boxed integers and strings need no class
            // lookup; nulls come back as null.
            instance.jobId = ((Integer) in.readValue((String.class.getClassLoader())));
            instance.jobName = ((String) in.readValue((String.class.getClassLoader())));
            instance.qty = ((Integer) in.readValue((String.class.getClassLoader())));
            return instance;
        }

        public JobSummary[] newTypedArray(int size) {
            return new JobSummary[size];
        }

        @Override
        public JobSummary createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTypedArray(size);
        }

    };

    @Override
    public String toString() {
        // Throws NullPointerException when jobId is null, so callers rely on the id being set.
        return this.jobId.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
