/*
 * Gson envelope holding one Job from the data key. It is parcelled as a single tagged value, so
 * Job's own field order governs the nested contents.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobResponse implements Parcelable {

    @Expose
    @SerializedName("data")
    public Job job;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null job is written as a null marker and read back as null.
        dest.writeValue(job);
    }

    public static final Creator<JobResponse> CREATOR = new Creator() {
        public JobResponse readFromParcel(Parcel in) {
            JobResponse instance = new JobResponse();
            // Job's class loader lets readValue find Job.CREATOR for the nested Parcelable.
            instance.job = ((Job) in.readValue((Job.class.getClassLoader())));
            return instance;
        }

        public JobResponse[] newTypedArray(int size) {
            return new JobResponse[size];
        }

        @Override
        public JobResponse createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTypedArray(size);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

}
