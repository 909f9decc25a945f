package com.mm.neopanicguard.neopg.objects;

import android.content.Context;
import android.content.SharedPreferences;

public class Mandown {

    public static final String SENSITIVITY_FIELD = "sensitivity";
    public static final String NON_MOVEMENT_MINUTES_FIELD = "minutes";

    public int sensetivity;
    public int nonActivityTimeout;

    public Mandown(Context context) {
        SharedPreferences mandownPref = context.getSharedPreferences("pg_mandown_preff", Context.MODE_PRIVATE);
        sensetivity = mandownPref.getInt(SENSITIVITY_FIELD, 1);
        nonActivityTimeout = mandownPref.getInt(NON_MOVEMENT_MINUTES_FIELD, 1);
    }
}
