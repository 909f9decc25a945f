/*
 * Simple XML request body: a "document" root with an action and a data child holding customer_id,
 * both empty strings until the caller sets them.
 */
package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Body of the dangerZones request (action get_all for the customer).
 */
@Root(name = "document", strict = false)
public class DangerZonesSendingXML {
    @Element(name = "action", required = false)
    public String action = "";

    @Element
    public Data data = new Data();

    @Root(name = "data", strict = false)
    public static class Data {
        @Element(required = false)
        public String customer_id = "";
    }
}
