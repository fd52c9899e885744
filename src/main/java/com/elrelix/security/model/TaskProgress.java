/*
 * Holds a task's state, error code and progress value. It is carried through Gson using the JSON
 * keys named in the annotations, and across processes as a Parcelable. writeToParcel and the
 * parcel constructor must keep the same order of three ints: state, error code, then progress.
 * Because all three are ints, a mismatch silently swaps values instead of failing.
 */
package com.elrelix.security.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elrelix.security.service.ServiceCodes;

public class TaskProgress implements Parcelable {
    @SerializedName("state")
    private int state = 1;

    @SerializedName("error_code")
    private int errorCode = ServiceCodes.codeNone;

    @SerializedName("progress")
    private int progress = 0;

    /**
     * Starts at state 1, ServiceCodes.codeNone and progress 0.
     */
    public TaskProgress() {
    }

    /**
     * Stores the values exactly as given, with no range check on state, error code or progress.
     */
    public TaskProgress(int state,int errorCode, int progress) {
        this.state = state;
        this.errorCode = errorCode;
        this.progress = progress;
    }


    public int getErrorCode() {
        return errorCode;
    }

    public int getProgress() {
        return progress;
    }

    public int getState() {
        return state;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(errorCode);
        dest.writeInt(progress);
    }

    /**
     * Reads in the same order as writeToParcel, so the parcel must have been produced by that
     * method.
     */
    public TaskProgress(Parcel in) {
        this.state = in.readInt();
        this.errorCode = in.readInt();
        this.progress = in.readInt();

    }

    /**
     * Parcelable creator. newArray gives an array of nulls of the requested size.
     */
    public static final Creator<TaskProgress> CREATOR = new Creator<TaskProgress>() {
        @Override
        public TaskProgress createFromParcel(Parcel source) {
            return new TaskProgress(source);
        }

        @Override
        public TaskProgress[] newArray(int size) {
            return new TaskProgress[size];
        }
    };
}
