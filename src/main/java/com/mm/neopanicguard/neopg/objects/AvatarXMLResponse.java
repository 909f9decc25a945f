package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AvatarXMLResponse {

    @Element(name = "result",required = false)
    public String result;

    @Element(name = "result_message", required = false)
    public String result_message;

    @Element(name = "data", required = false)
    public avatarXMLData data = new avatarXMLData();

}
