/*
 * Asks the directions service for a walking route with a Spring RestTemplate and lets Gson read
 * the JSON reply into DirectionGson. Both coordinate strings go into a name-keyed map that fills
 * the URL template. A RestClientException is rethrown when no RestErrorHandler is set; otherwise
 * the handler gets it and the call returns null.
 */
package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.DirectionGson;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public final class GetDirectionsFromGoogle_
        implements GetDirectionsFromGoogle {

    private RestTemplate restTemplate;
    private RestErrorHandler restErrorHandler;
    private String rootUrl = ApiRootUrl.of(ApiRootUrl.GOOGLE, "http://maps.googleapis.com/maps/api/directions/json?");

    public GetDirectionsFromGoogle_() {
        restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }

    public DirectionGson getDerections(String origin, String destination) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("origin", origin);
        urlVariables.put("destination", destination);
        try {
            // Origin and destination fill their placeholders by name. The mode is always walking,
            // and getBody yields the parsed DirectionGson, or null when the reply has no body.
            return restTemplate.exchange(rootUrl + "origin={origin}&destination={destination}&sensor=true&mode=walking", HttpMethod.GET, null, DirectionGson.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (restErrorHandler == null) {
                // Without a handler the caller sees the exception. With one, null is returned, so
                // callers must check for null.
                throw e;
            } else {
                restErrorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

}
