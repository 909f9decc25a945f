/*
 * Maps the finish element of a journey for Simple XML, nesting its coordinates in a
 * JourneyLocationXml.
 */
package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * finish of a journey: label, address and location.
 */
@Root(name = "finish", strict = false)
public class FinishJourneyXml {
    @Element(required = false)
    public String label;
    @Element(required = false)
    public String address;
    /**
     * Unlike the other fields, location keeps the default required setting.
     */
    @Element(name = "location")
    public JourneyLocationXml locationElement = new JourneyLocationXml();
}
