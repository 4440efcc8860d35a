/*
 * Gson envelope wrapping a PendingJobList from the data key. That list holds the pending_jobs
 * array in turn, so Gson parses two levels of nesting to reach the JobSummary entries.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PendingJobsResponse implements Parcelable {

    @Expose
    @SerializedName("data")
    public PendingJobList pendingJobList;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as one tagged value; a null list becomes a null marker.
        dest.writeValue(pendingJobList);
    }

    public static final Creator<PendingJobsResponse> CREATOR = new Creator() {
        public PendingJobsResponse readFromParcel(Parcel in) {
            PendingJobsResponse instance = new PendingJobsResponse();
            // PendingJobList's loader lets readValue find its CREATOR, and a null marker leaves
            // the field null.
            instance.pendingJobList = ((PendingJobList) in.readValue((PendingJobList.class.getClassLoader())));
            return instance;
        }

        public PendingJobsResponse[] newTypedArray(int size) {
            return new PendingJobsResponse[size];
        }

        @Override
        public PendingJobsResponse createFromParcel(Parcel source) {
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
