package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * start of a journey: local start time (yyyy-MM-dd HH:mm:ss), label, address and location.
 */
@Root(name = "start", strict = false)
public class StartJourneyXml {
    @Element(required = false)
    public String localDateTime;
    @Element(required = false)
    public String label;
    @Element(required = false)
    public String address;
    @Element(name = "location")
    public JourneyLocationXml locationElement = new JourneyLocationXml();
}
