package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "document", strict = false)
public class JourneySendingXML {
    public static final String UPDATE = "update";
    public static final String ADD = "add";
    public static final String DELETE = "delete";
    public static final String GET_ALL = "get_all";

    @Element(name = "action", required = false)
    public String action = "";

    @Element
    public JourneySendingDataXml data = new JourneySendingDataXml();
}

// <document>
// <action></action> // add/update/delete/get_all
// <data>...</data>
// </document>
