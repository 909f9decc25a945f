package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.DirectionGson;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * This interface sending request onto google in order to get walking directions from
 * google
 */
@Rest(converters = GsonHttpMessageConverter.class, rootUrl = "http://maps.googleapis.com/maps/api/directions/json?")
public interface GetDirectionsFromGoogle extends RestClientErrorHandling {
    /**
     * Get derections to new place from current location
     *
     * @param origin      coordinates of current location
     * @param destination coordinates of destination place
     * @return Direction gson
     */
    @Get("origin={origin}&destination={destination}&sensor=true&mode=walking")
    DirectionGson getDerections(String origin, String destination);

}
