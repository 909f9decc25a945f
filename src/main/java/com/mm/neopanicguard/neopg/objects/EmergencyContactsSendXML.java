package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "document", strict = false)
public class EmergencyContactsSendXML {
    public static final String UPDATE = "update";
    public static final String ADD = "add";
    public static final String ADD_GROUP = "group_add";
    public static final String DELETE = "delete";
    public static final String GET_ALL = "get_all";
    public static final String GROUP_UPDATE = "group_update";
    public static final String GROUP_DELETE = "group_delete";

    @Element(name = "action", required = false)
    public String action = "";

    @Element
    public EmergencyContactsSendingData data = new EmergencyContactsSendingData();
}

// <document>
// <action></action> // add/update/delete/get_all
// <data>
// <id></id>
// <customer_id></customer_id>
// <name></name>
// <mobile></mobile>
// <email></email>
// <group_id></group_id>
// <expiry></expiry>
// </data>
// </document>
