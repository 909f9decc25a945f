package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "data", strict = false)
public class JourneySendingDataXml {
    @Element(required = false)
    public String id = "";

    @Element(required = false)
    public String customer_id = "";

    @Element(required = false)
    public String name = "";

    @Element(required = false)
    public String address = "";

    @Element(required = false)
    public String lat = "";

    @Element(required = false)
    public String lng = "";

}

// <data>
// <id></id>
// <customer_id></customer_id>
// <name></name>
// <address></address>
// <lat></lat>
// <lng></lng>
// </data>
