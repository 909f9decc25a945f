/*
 * Logs each RestClientException handed to this REST error handler at error level, with stack
 * trace; nothing is rethrown or retried.
 */
package com.mm.neopanicguard.neopg.api;

import android.util.Log;

import org.androidannotations.annotations.EBean;
import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.web.client.RestClientException;

@EBean
public class ServerApiErrorHandler implements RestErrorHandler {
	private static String TAG = "PG" + ServerApiErrorHandler.class.getSimpleName();


	@Override
	public void onRestClientExceptionThrown(RestClientException e) {
		Log.e(TAG, "onRestClientExceptionThrown", e);
	}
}
