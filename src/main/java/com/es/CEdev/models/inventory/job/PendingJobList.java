/*
 * Gson model for the pending_jobs array of JobSummary entries. It is parcelled as one list and
 * rebuilt by CREATOR into a fresh instance.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PendingJobList implements Parcelable {

    @SerializedName("pending_jobs")
    public ArrayList<JobSummary> pendingJobs = new ArrayList<JobSummary>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Elements go through JobSummary.writeToParcel, so its id, name, qty order sets the nested
        // layout.
        dest.writeList(pendingJobs);
    }

    public static final Creator<PendingJobList> CREATOR = new Creator() {
        @SuppressWarnings({
                "unchecked"
        })
        public PendingJobList readFromParcel(Parcel in) {
            PendingJobList instance = new PendingJobList();
            // readList appends to the list that already exists, using JobSummary's loader to find
            // its CREATOR; an empty list reads back empty.
            in.readList(instance.pendingJobs, (JobSummary.class.getClassLoader()));
            return instance;
        }

        public PendingJobList[] newTypedArray(int size) {
            return new PendingJobList[size];
        }

        @Override
        public PendingJobList createFromParcel(Parcel source) {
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
