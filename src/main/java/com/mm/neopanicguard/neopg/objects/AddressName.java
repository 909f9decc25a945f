package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AddressName {

    @SerializedName("results")
    public ArrayList<Addresses> results;

    public class Addresses {
        @SerializedName("formatted_address")
        public String current_address;
    }

    public String getCurrentAddress() {
        return (results != null && results.size() > 0) ? results.get(0).current_address : "no address";
    }
}
