package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * location element of a journey's start or finish.
 */
@Root(name = "location", strict = false)
public class JourneyLocationXml {
    @Element(required = false)
    public String latitude;
    @Element(required = false)
    public String longitude;
}
