package com.mm.neopanicguard.neopg.api;

import org.springframework.http.MediaType;
import org.springframework.http.converter.xml.SimpleXmlHttpMessageConverter;

import java.util.Arrays;

/**
 * Simple XML converter for the gateway: reads its XML answers into the objects/ beans and writes
 * only @Root request beans. Besides the XML types it also accepts XML sent as text/html or
 * text/plain; it never claims JSON, and multipart maps are left to FormHttpMessageConverter.
 */
public class CustomXmlHttpMessageConverter extends SimpleXmlHttpMessageConverter {

    public CustomXmlHttpMessageConverter() {
        setSupportedMediaTypes(Arrays.asList(MediaType.APPLICATION_XML, MediaType.TEXT_XML,
                MediaType.APPLICATION_WILDCARD_XML, MediaType.TEXT_HTML, MediaType.TEXT_PLAIN));
    }
}
