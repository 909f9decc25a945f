/*
 * Spring RestTemplate interceptor that writes one debug log line per request and then passes the
 * request on unchanged.
 */
package com.mm.neopanicguard.neopg.api;

import android.util.Log;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

import java.io.IOException;

/**
 * Logs each gateway request (method, URI with the password hidden, body size) and sends it on.
 */
public class APILoggingInterceptor implements ClientHttpRequestInterceptor {
    private static final String TAG = "PG" + APILoggingInterceptor.class.getSimpleName();

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // The regex replaces the value after passwd= up to the next & or the end, so
        // "?user=a&passwd=xyz&x=1" is logged as "?user=a&passwd=***&x=1". The body is logged only
        // by its length.
        Log.d(TAG, request.getMethod() + " " + request.getURI().toString().replaceAll("passwd=[^&]*", "passwd=***")
                + " (" + body.length + " bytes)");
        return execution.execute(request, body);
    }
}
