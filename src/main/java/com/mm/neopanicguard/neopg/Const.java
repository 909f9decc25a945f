package com.mm.neopanicguard.neopg;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Const {

    /**
     * Timestamp of a location report, device local time. Shared by background threads, so
     * formatting is synchronized.
     */
    public static final DateFormat LOCATION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    /** Accuracy sent with a location report, in metres. */
    public static final String LOCATION_ACCURACCY = "50";
}
