package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A group a contact is sent with, named by the group's name; status "1" = gets alerts.
 */
@Root(name = "group", strict = false)
public class GroupsInContactsXML {
    @Element(required = false)
    public String name;
    @Element(required = false)
    public String status;
}
