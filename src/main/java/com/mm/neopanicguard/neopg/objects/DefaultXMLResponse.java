package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class DefaultXMLResponse {
    @Element(name = "result", required = false)
    public String result;
    @Element(name = "result_message", required = false)
    public String result_message;

    public boolean isSuccess() {
        return "success".equalsIgnoreCase(result) || "OK".equalsIgnoreCase(result);
    }
}
