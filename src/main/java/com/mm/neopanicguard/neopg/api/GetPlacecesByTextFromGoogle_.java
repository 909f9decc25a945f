/*
 * Runs the Places text search through a Spring RestTemplate. The query text and the latLng centre
 * fill the URL template from a name-keyed map, and the reply is read into AdressesGson. A
 * RestClientException goes to the RestErrorHandler if one is set, which makes the call return
 * null; without a handler it is rethrown.
 */
package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.AdressesGson;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public final class GetPlacecesByTextFromGoogle_
        implements GetPlacecesByTextFromGoogle {

    private RestTemplate restTemplate;
    private RestErrorHandler restErrorHandler;
    private String rootUrl = ApiRootUrl.of(ApiRootUrl.GOOGLE, "https://maps.googleapis.com/maps/api/place/textsearch/json?");

    public GetPlacecesByTextFromGoogle_() {
        restTemplate = new RestTemplate();
        // Uses the custom converter instead of the plain Gson one, so a body that cannot be parsed
        // is logged and yields null rather than an exception.
        restTemplate.getMessageConverters().add(new CustomGsonHttpMessageConverter());
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }

    public AdressesGson getAdresses(String text, String latLng) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("text", text);
        urlVariables.put("latLng", latLng);
        try {
            return restTemplate.exchange(rootUrl + "query={text}&sensor=true&location={latLng}&radius=5000&key=YOUR_PLACES_API_KEY", HttpMethod.GET, null, AdressesGson.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (restErrorHandler == null) {
                // Transport or HTTP errors still surface here unless a handler was set.
                throw e;
            } else {
                restErrorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

}
