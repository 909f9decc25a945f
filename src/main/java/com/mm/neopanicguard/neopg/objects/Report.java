/*
 * Carries a report category that Gson parses, and passes it between Android components as a
 * Parcel.
 */
package com.mm.neopanicguard.neopg.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A report category: id is sent as report_reason_id, icon is a file under Categories.iconbaseURL.
 */
public class Report implements Parcelable {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("icon")
    public String icon;

    public Report() {
    }

    /**
     * Reads id, title and icon in the same order that writeToParcel writes them; changing one
     * order without the other mixes up the fields.
     */
    protected Report(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.icon = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.icon);
    }

    /**
     * Android looks up this static CREATOR field to rebuild Report objects and arrays from a
     * Parcel.
     */
    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel source) {
            return new Report(source);
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };
}
