package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The signed-in customer in the login response. id is the customer id, userid the login id, DOB
 * is yyyy-MM-dd.
 */
@Root(strict = false)
public class Userdetails {
    @Element(required = false)
    public String id;
    @Element(required = false)
    public String userid;
    @Element(required = false)
    public String firstname;
    @Element(required = false)
    public String lastname;
    @Element(required = false)
    public String mobile;
    @Element(required = false)
    public String avatar;
    @Element(required = false)
    public String DOB;
}
