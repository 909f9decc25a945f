package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DangerZonesResponseXML {


    @Element(name = "result",required = false)
    public String result;

    @Element(name = "result_message", required = false)
    public String result_message;

    @Element(name = "customer_id", required = false)
    public String customer_id;

    @ElementArray(name = "danger_zones", required = false)
    public DangerZoneObjectXML[] danger_zones;

}

// <response>
// <result>success/fail</result>
// <result_message>2 dangerzones found</result_message>
// <customer_id></customer_id>
// <danger_zones>
// <dangerzone>
// <id></id>
// <name></name>
// <coords>lat lng,lat lng,...</coords>
// <sensitivity></sensitivity>
// </dangerzone>
// </danger_zones>
// </response>
