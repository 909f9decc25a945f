package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class EmergencyContactsResponseXML {

    @Element(required = false)
    public String result = "";

    @Element(required = false)
    public String result_message = "";

    @ElementArray(name = "contacts", required = false)
    public OneContactResponseXML[] contacts;

    @ElementArray(name ="groups",required = false)
    public OneGroupResponseXML[] groups;

    public boolean isSucces(){
        return result.equalsIgnoreCase("success");
    }

}

// <response>
// <result>success</result>
// <result_message></result_message>
// <contacts>
// <contact>
// <name></name>
// <mobile></mobile>
// <email></email>
// <group></group>
// <expiry></expiry>
// </contact>
// </contacts>
// </response>
