/*
 * Carries out the geocoding lookup with a Spring RestTemplate. The request URL is the root address
 * plus a template whose {latLng} placeholder is filled by name from a map, and Gson maps the JSON
 * body to AddressName. A RestClientException is rethrown unless a RestErrorHandler has been set;
 * if one has, the handler receives it and null is returned.
 */
package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.AddressName;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public final class GetAddressFromGoogle_
        implements GetAddressFromGoogle {
    private RestTemplate restTemplate;
    private RestErrorHandler restErrorHandler;
    private String rootUrl = ApiRootUrl.of(ApiRootUrl.GOOGLE, "http://maps.googleapis.com/maps/api/geocode/");

    public GetAddressFromGoogle_() {
        restTemplate = new RestTemplate();
        // Adds a Gson converter to the template's converter list so that the JSON body can be read
        // into AddressName.
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
    }

    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        this.restErrorHandler = restErrorHandler;
    }

    public AddressName getAddresses(String latLng) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("latLng", latLng);
        try {
            return restTemplate.exchange(rootUrl + "json?latlng={latLng}&sensor=true", HttpMethod.GET, null, AddressName.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (restErrorHandler == null) {
                throw e;
            } else {
                restErrorHandler.onRestClientExceptionThrown(e);
                return null;
            }
        }
    }

}
