package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

/**
 * data of an emergencyContact request. Which fields count depends on the action: group_update
 * uses id (group id), group_delete uses group (group name), contacts use groups by name.
 */
@Root(name = "data", strict = false)
public class EmergencyContactsSendingData {
    @Element(required = false)
    public String id = "";
    @Element(required = false)
    public String customer_id = "";
    @Element(required = false)
    public String name = "";
    @Element(required = false)
    public String mobile = "";
    @Element(required = false)
    public String email = "";
    @Element(required = false)
    public String status = "";
    @Element(required = false)
    public String image = "";
    @Element(required = false)
    public String group = "";
    @ElementArray(name = "groups", entry = "group", required = false)
    public GroupsInContactsXML[] groups = new GroupsInContactsXML[0];

    public void reInitGroups(int count) {
        groups = new GroupsInContactsXML[count];
    }
}
