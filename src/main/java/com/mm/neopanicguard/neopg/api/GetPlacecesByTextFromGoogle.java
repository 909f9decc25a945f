/*
 * Declares a Places text search: the query text and a latLng centre fill the URL template, results
 * are limited to a 5000 metre radius, and the custom converter reads the JSON.
 */
package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.AdressesGson;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;

@Rest(converters = CustomGsonHttpMessageConverter.class, rootUrl = "https://maps.googleapis.com/maps/api/place/textsearch/json?")
public interface GetPlacecesByTextFromGoogle extends RestClientErrorHandling {

    @Get("query={text}&sensor=true&location={latLng}&radius=5000&key=YOUR_PLACES_API_KEY")
    AdressesGson getAdresses(String text, String latLng);
}
