package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Categories {

    @Expose
    @SerializedName("iconbaseURL")
    public String iconbaseURL;

    @Expose
    @SerializedName("report")
    public List<Report> report = new ArrayList<Report>();
}
