package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.AddressName;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * This interface sending request onto google in order to get address from
 * google
 */
@Rest(converters = GsonHttpMessageConverter.class, rootUrl = "http://maps.googleapis.com/maps/api/geocode/")
public interface GetAddressFromGoogle extends RestClientErrorHandling {
    /**
     * Geting address from google by coordinates
     *
     * @param latLng string coords and comma between it
     * @return addres gson
     */
    @Get("json?latlng={latLng}&sensor=true")
    AddressName getAddresses(String latLng);
}
