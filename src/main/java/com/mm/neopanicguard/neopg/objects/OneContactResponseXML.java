package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class OneContactResponseXML {
    @Element(required = false)
    public String id = "";

    @Element(name = "customer_id", required = false)
    public String customer_id = "";

    @Element(required = false)
    public String image = "";

    @Element(required = false)
    public String stamp = "";

    @Element(required = false)
    public String name = "";

    @Element(name = "mobile", required = false)
    public String phone = "";

    @Element(required = false)
    public String email = "";

    @Element(required = false)
    public String address1 = "";

    @ElementArray(name = "group", required = false)
    public OneGroupResponseXML[] groups;

    public OneGroupResponseXML current;
}


// <team>
// <id></id>
// <customer_id></customer_id>
// <image></image>
// <stamp></stamp>
// <name></name>
// <mobile/>
// <email></email>
// <address1></address1>
// <group>
// <id></id>
// <expiry></expiry>
// <status></status>
// <ufgid></ufgid>
// <group_name></group_name>
// <group_desc></group_desc>
// <is_default></is_default>
// </group>
// </team>
