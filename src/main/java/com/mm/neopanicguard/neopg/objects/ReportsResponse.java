package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReportsResponse {

    @Expose
    @SerializedName("categories")
    public Categories categories;
}
