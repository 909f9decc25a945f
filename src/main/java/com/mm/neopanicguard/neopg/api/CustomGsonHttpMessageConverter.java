/*
 * Reads JSON response bodies through Gson as its parent does, but catches any exception raised
 * while reading, logs it under the class's simple name, and returns null instead of failing the
 * request.
 */
package com.mm.neopanicguard.neopg.api;

import android.util.Log;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

public class CustomGsonHttpMessageConverter extends GsonHttpMessageConverter {
    private static final String TAG = CustomGsonHttpMessageConverter.class.getSimpleName();

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) {
        Object obj = null;
        try {
            obj = super.readInternal(clazz, inputMessage);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return obj;
    }
}
